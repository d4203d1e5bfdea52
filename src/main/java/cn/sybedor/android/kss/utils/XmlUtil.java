/*
 * Builds request XML from a parameter map, one element per entry in the map's iteration order,
 * named by the key and holding the escaped value text.
 */
package cn.sybedor.android.kss.utils;

import java.util.Map;

public class XmlUtil {

	/**
	 * 将参数表转为请求XML：&lt;request&gt;&lt;key&gt;value&lt;/key&gt;...&lt;/request&gt;
	 */
	public static String convert(Map<String, Object> params) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>");
		for (Map.Entry<String, Object> e : params.entrySet()) {
			sb.append('<').append(e.getKey()).append('>');
			// Only values are escaped; a null value becomes the text null.
			sb.append(escape(String.valueOf(e.getValue())));
			sb.append("</").append(e.getKey()).append('>');
		}
		return sb.append("</request>").toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
