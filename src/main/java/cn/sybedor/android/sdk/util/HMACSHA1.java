/*
 * Computes HMAC-SHA1 of UTF-8 text under a UTF-8 key; any failure, such as a missing algorithm, is
 * rethrown unchecked as a RuntimeException.
 */
package cn.sybedor.android.sdk.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMACSHA1 {

	/**
	 * 以key对value做HMAC-SHA1(均按UTF-8编码), 返回原始字节
	 */
	public static byte[] getHmacSHA1(String value, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			return mac.doFinal(value.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
