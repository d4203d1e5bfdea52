/*
 * SHA-1 helpers returning lowercase hex: one streams a file in 8192-byte reads, the other hashes
 * the first len bytes of an array.
 */
package cn.sybedor.android.kss.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class ApiUtil {

	/**
	 * 计算文件的SHA-1，返回小写十六进制串
	 */
	public static String calSha1(File file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
		} finally {
			KssUtility.closeInputStream(in);
		}
		return toHex(md.digest());
	}

	/**
	 * 计算data前len个字节的SHA-1
	 */
	public static String calSha1(byte[] data, int len) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(data, 0, len);
		return toHex(md.digest());
	}

	public static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// OR-ing with 0x100 always gives three hex digits, and dropping the first keeps a
			// leading zero: byte 0x0a becomes 10a, then 0a.
			sb.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
		}
		return sb.toString();
	}
}
