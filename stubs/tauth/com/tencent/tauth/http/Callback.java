// Stand-in for the QQ sign-in SDK (a sign-in service outside this project), not the project's own code.
package com.tencent.tauth.http;

public interface Callback {

	public void onSuccess(Object obj);

	public void onFail(int code, String msg);
}
