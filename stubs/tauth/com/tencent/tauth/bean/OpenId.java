// Stand-in for the QQ sign-in SDK (a sign-in service outside this project), not the project's own code.
package com.tencent.tauth.bean;

public class OpenId {

	private String openId;

	public OpenId(String openId) {
		this.openId = openId;
	}

	public String getOpenId() {
		return openId;
	}
}
