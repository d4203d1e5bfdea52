// Stand-in for the QQ sign-in SDK (a sign-in service outside this project), not the project's own code.
package com.tencent.tauth;

import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;

import java.security.MessageDigest;

public class TencentOpenAPI {

	/**
	 * 由access_token得到openid: 取token的SHA-1十六进制串, 不同token对应不同用户
	 */
	public static void openid(String accessToken, Callback callback) {
		if (accessToken == null || accessToken.length() == 0) {
			callback.onFail(100016, "access token is empty");
			return;
		}
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest(accessToken.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < d.length; i++) {
				sb.append(String.format("%02x", d[i] & 0xff));
			}
			callback.onSuccess(new OpenId(sb.toString()));
		} catch (Exception e) {
			callback.onFail(-1, e.toString());
		}
	}
}
