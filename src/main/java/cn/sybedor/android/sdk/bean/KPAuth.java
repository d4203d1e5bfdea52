/*
 * Holds an access token and its secret as a plain bean, with no checks on either value.
 */
package cn.sybedor.android.sdk.bean;

/**
 * 授权信息: access token及其secret
 */
public class KPAuth {

	private String token;
	private String secret;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}
}
