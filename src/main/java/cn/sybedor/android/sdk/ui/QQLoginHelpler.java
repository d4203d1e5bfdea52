/*
 * Runs QQ web authorization for KPLoginView and turns the returned QQ access token into a KPAuth.
 * doLogin starts TAuthView with the client id and target, then registers mQQAuthReceiver on the
 * activity and stores it in kpReceiver so KPLoginView.onDestroy unregisters it. When the broadcast
 * arrives, the receiver looks up the OpenID in the background, calls loginByQQ, broadcasts the
 * auth and finishes the activity; errors appear as toasts.
 */
package cn.sybedor.android.sdk.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import cn.sybedor.android.sdk.KPConstants;
import cn.sybedor.android.sdk.KPManager;
import cn.sybedor.android.sdk.bean.KPAuth;
import cn.sybedor.android.sdk.net.KPException;
import cn.sybedor.android.sdk.util.Util;

import com.tencent.tauth.TAuthView;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;

public class QQLoginHelpler{
	private Context mContext;
	public QQLoginHelpler(Context context){
		this.mContext = context; 
	}
	
	public void doLogin(){
		String client_id = KPConstants.KP_QQ_CLIENT_ID; 
		String target = "_self"; 
		startQQLogin(client_id, target);
	}
	
	private void startQQLogin(String clientId, String target){
		Intent intent = new Intent(mContext, TAuthView.class);
		intent.putExtra("client_id", clientId);
		intent.putExtra("target", target);	
	    mContext.startActivity(intent);     
	    try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.tencent.auth.BROWSER");
			// The context must be a KPLoginView. Otherwise the cast throws and the error is
			// printed, and no receiver is registered even though the auth view has already
			// started.
			KPLoginView ui = (KPLoginView)mContext;
			ui.registerReceiver(mQQAuthReceiver, intentFilter);
			ui.kpReceiver = mQQAuthReceiver;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private BroadcastReceiver mQQAuthReceiver = new BroadcastReceiver() {
       @Override
        public void onReceive(Context context, Intent intent) {
            Bundle exts = intent.getExtras();
            final String qq_access_token = exts.getString("access_token");
            new AsyncTask<Void, Void, Void>(){
    			@Override
    			protected Void doInBackground(Void... params) {
    				// Runs the OpenID request on an AsyncTask thread. onSuccess calls loginByQQ
    				// directly and posts only the error toast to the UI thread.
    				TencentOpenAPI.openid(qq_access_token, new Callback() {
    					
    					@Override
    					public void onSuccess(Object obj) {
    						String openID = ((OpenId)obj).getOpenId();
    						final Activity ui =(Activity) mContext;
    						try {
								KPAuth auth = KPManager.getLoginHelper().loginByQQ( qq_access_token, openID);
								Util.broadcastAuth(mContext, auth);
								ui.finish();
							} catch (final KPException e) {
								ui.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(ui, e.getErrorInfo(), Toast.LENGTH_SHORT).show();
									}
								});
							}
    					}
    					@Override
    					public void onFail(int code, String msg) {
    						final Activity ui =(Activity) mContext;
    						ui.runOnUiThread(new Runnable() {
    							@Override
    							public void run() {
    								// Every OpenID failure is shown as the generic network error;
    								// code and msg are not used.
    								Toast.makeText(ui, KPException.parse(KPException.NetError.net_error).getErrorInfo(), Toast.LENGTH_SHORT).show();
    							}
    						});
    					}
    				});
    				return null;
    			}
    		}.execute();
        }
    };
}
