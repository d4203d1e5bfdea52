/*
 * Stream helpers for reading an HTTP body as UTF-8 text, closing a stream while ignoring errors,
 * and filling a buffer completely.
 */
package cn.sybedor.android.kss.utils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class KssUtility {

	/**
	 * 以UTF-8读出响应体，失败时返回null
	 */
	public static String getResponseStringBody(HttpResponse response) {
		try {
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public static void closeInputStream(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 读满buf的前len个字节，流结束时可能少于len，返回实际读到的字节数
	 */
	public static int readBlock(InputStream in, byte[] buf, int len) throws IOException {
		int total = 0;
		// A single read may return fewer bytes than asked, so this loops; a result below len means
		// the stream ended.
		while (total < len) {
			int n = in.read(buf, total, len - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		return total;
	}
}
