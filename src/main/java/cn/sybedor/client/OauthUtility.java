package cn.sybedor.client;

import android.util.Base64;

import cn.sybedor.android.sdk.util.HMACSHA1;
import cn.sybedor.client.session.Session;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

/**
 * OAuth 1.0 签名工具 (HMAC-SHA1)。
 */
public class OauthUtility {

	private static SecureRandom random = new SecureRandom();

	public static String generateNonce() {
		return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
	}

	/**
	 * Signs method, URL and the parameters sorted by key. host has no scheme; https picks it.
	 * A null token signs with an empty token secret.
	 */
	public static String generateSignature(String method, String host,
			String path, Map<String, String> params, Session.Token consumer,
			Session.Token token, boolean https)
			throws NoSuchAlgorithmException, InvalidKeyException {
		String url = (https ? "https://" : "http://") + host + path;
		String base = method.toUpperCase() + "&" + encode(url) + "&"
				+ encode(encodeParameters(new TreeMap<String, String>(params)));
		String key = encode(consumer.secret) + "&"
				+ encode(token == null ? "" : token.secret);
		return Base64.encodeToString(HMACSHA1.getHmacSHA1(base, key), Base64.NO_WRAP);
	}

	/**
	 * key=value pairs in the map's order, joined by '&', each part percent-encoded.
	 */
	public static String encodeParameters(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
		}
		return sb.toString();
	}

	/**
	 * RFC 3986 percent-encoding of UTF-8 text; null becomes "".
	 */
	private static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20")
					.replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
