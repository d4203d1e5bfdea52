/*
 * Reads values out of JSON text by a dotted key path. The text is parsed by JSONReader, and nested
 * maps are walked one path segment at a time. A resulting map, or the maps in a list, can then be
 * turned into beans through BeanUtils.mapToBean. getStringFromStream gathers a UTF-8 stream into
 * one string.
 */
package cn.sybedor.client.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StringUtil {
    
    public static String getStringFromJson(String key,String json){
        return getObjectFromJson(key, json, null).toString();
    }
    
    @SuppressWarnings("unchecked")
	public static Object getObjectFromJson(String key,String json,Class<?> cls){
        // Null or empty input gives an empty string, not null.
        if(json== null || json.length() == 0)
            return "";
        try {
            JSONReader js = new JSONReader();
            Object result = js.read(json);
            // A path such as "data.user" splits into "data" and then "user"; an empty key skips
            // the loop and returns the whole parsed value.
            String keys[] = key.split("\\.");
            for(int i=0;i<keys.length && key.length()!= 0 ;i++){
                if(result instanceof Map<?,?>)
                    result = ((Map<String, Object>) result).get(keys[i]);
                else {
                    // Reaching a non-map value before the path ends yields null.
                    return null;
                }
            }
            if(cls !=null && result instanceof Map<?,?>){
                return BeanUtils.mapToBean((Map<String,?>)result, cls);
            }else if(cls !=null && result instanceof List<?>){
                List<Object> list = new ArrayList<Object>();
                List<Object> l = (List<Object>)result;
                for(int i=0;i<l.size();i++){
                    // List items that are not maps are kept as they are.
                    if(l.get(i) instanceof Map<?,?>)
                        list.add(BeanUtils.mapToBean((Map<String,?>)l.get(i), cls));
                    else
                        list.add(l.get(i));
                }
                return list;
            }
            return result;
        } catch (Exception e) {
            // Parse and conversion failures surface as IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
    
    public static String getStringFromStream(InputStream in){
        String s;
        String result = "";
        try {
            BufferedReader f = new BufferedReader(
                    new InputStreamReader(in,"utf-8"));
            while ((s = f.readLine()) != null) {
                // Every line, the last one included, gets a trailing newline; on a read error, the
                // text read so far is returned.
                result += s + '\n';
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return result;
    }
}
