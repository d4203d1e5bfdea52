// Stand-in for the QQ sign-in SDK (a sign-in service outside this project), not the project's own code.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * 替代QQ登录页: 收到client_id和target后立即登录成功, 以广播发出新的access_token并关闭
 */
public class TAuthView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent("com.tencent.auth.BROWSER");
		intent.setPackage(getPackageName());
		intent.putExtra("access_token", UUID.randomUUID().toString().replace("-", ""));
		sendBroadcast(intent);
		finish();
	}
}
