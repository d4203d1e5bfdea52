/*
 * Turns JSON text into plain Java collections by parsing one value with org.json's JSONTokener and
 * then walking the result recursively. For example, '{"a":[1,null]}' becomes a HashMap whose key a
 * maps to a List holding 1 and null. Because a HashMap is used, the order of an object's keys is
 * lost.
 */
package cn.sybedor.client.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads JSON text into Map, List, String, Number and Boolean values; null stands for JSON null.
 */
public class JSONReader {

	public Object read(String json) throws JSONException {
		return convert(new JSONTokener(json).nextValue());
	}

	/**
	 * Recursion depth follows the nesting depth of the input. Values that are neither object,
	 * array nor JSONObject.NULL are returned as org.json produced them.
	 */
	private Object convert(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject obj = (JSONObject) value;
			Map<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, convert(obj.get(key)));
			}
			return map;
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(convert(array.get(i)));
			}
			return list;
		} else if (value == JSONObject.NULL) {
			return null;
		}
		return value;
	}
}
