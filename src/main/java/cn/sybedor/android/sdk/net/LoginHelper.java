/*
 * Runs login and registration against the server and returns a KPAuth holding the session token's
 * key and secret. loginByQQ signs its parameters, POSTs them through doPost and passes the
 * returned token to swapToken. swapToken takes a request token from the api, authorises it with
 * that token, then calls accessToken. verCode must run before register on the same instance,
 * because it stores the verification id that register sends. Server errors become KPExceptions
 * parsed from the message, and any other failure becomes net_error.
 */
package cn.sybedor.android.sdk.net;

import android.util.Base64;
import android.util.Log;

import cn.sybedor.android.sdk.KPConstants;
import cn.sybedor.android.sdk.bean.KPAuth;
import cn.sybedor.android.sdk.util.HMACSHA1;
import cn.sybedor.client.SybedorAPI;
import cn.sybedor.client.exception.SybedorServerException;
import cn.sybedor.client.session.OauthSession;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class LoginHelper {

	private SybedorAPI api;
	
	public LoginHelper(OauthSession session){
		api = new SybedorAPI(session);
	}
	
	public KPAuth loginByQQ(String access_token, String openID)
			throws KPException {
		String strURL = SybedorAPI.ServerUrlForWeb + "?ac=oauth&op=tencent&act=mobilegettoken&f=android";

		final String PKEY = "YOUR_QQ_LOGIN_SIGN_KEY";
		// The signature covers this fixed-order string. The params map below carries the same
		// values but in no set order.
		String values = "access_token=" + access_token 
						+ "&openid=" + openID 
						+ "&clientVersion=1"
						+ "&clientName=" + KPConstants.KP_CLIENT_NAME
						+ "&deviceId=" + KPConstants.KP_DEVICE_ID ;

		// 签名: 对参数串做 HMAC-SHA1 后 Base64 编码再 URL 编码
		String sign = URLEncoder.encode(new String(Base64.encode(HMACSHA1
				.getHmacSHA1(values, PKEY), Base64.DEFAULT)).trim());

		Map<String, String> params = new HashMap<String, String>();
		params.put("sign", sign);
		params.put("access_token", access_token);
		params.put("openid", openID);
		params.put("clientName", KPConstants.KP_CLIENT_NAME);
		params.put("clientVersion", "1");
		params.put("deviceId", KPConstants.KP_DEVICE_ID);
		
		try {
			KPResponse res = doPost(strURL, params);
			// A non-200 reply makes this throw a KPException, which the catch below rethrows
			// unchanged.
			String token = res.getValueOrThrowNetException("xLive.token");

			return swapToken(token);
		} catch(SybedorServerException e){
			e.printStackTrace();
			throw KPException.parse(e.msg);
		}catch (KPException e) {
			throw e;
		}catch (Exception e) {
			// Any other exception, including I/O failures and malformed URLs, is reported only as
			// net_error.
			throw new KPException(KPException.NetError.net_error);
		}
	}
	
	public KPAuth swapToken(String kpToken) throws KPException{
		try {
			// Strips the authorise-URL prefix from requestToken's result to leave the bare token.
			// If the result is shorter than that prefix, substring throws and the call ends as
			// net_error.
			String temp_oauth_token = api.requestToken().substring((SybedorAPI.ServerUrlForWeb + "?ac=open&op=authorise&oauth_token=").length());
			
			String url = SybedorAPI.ServerUrlForWeb + "?ac=open&op=qqauthorisecheck";
			Map<String,String> params = new HashMap<String,String>();
			params.put("oauth_token", temp_oauth_token);
			params.put("token", kpToken);
			params.put("isajax", "1");
			
			// The reply is only logged, not checked. The session token is read after the
			// accessToken call that follows.
			KPResponse res = doPost(url, params);
			
			Log.i("KpApi,swapToken:",res.getContentString());
			
			api.accessToken();
			
			KPAuth auth = new KPAuth();
			auth.setToken(api.getSession().token.key);
			auth.setSecret( api.getSession().token.secret);

			return auth;
		} catch (SybedorServerException e) {
			throw KPException.parse(e.msg);
		}catch (Exception e) {
			throw new KPException("QQ登录换快盘授权过程出错",KPException.NetError.net_error);
		}
	}

	public KPAuth xAccessToken(String username, String userpwd)
			throws KPException {
		try {
			
			api.xAccessToken(username, userpwd);
			KPAuth auth = new KPAuth();
			auth.setToken(api.getSession().token.key);
			auth.setSecret( api.getSession().token.secret);
			
			return auth;
		} catch (SybedorServerException e) {

			throw KPException.parse(e.msg);

		} catch (Exception e) {
			throw new KPException(KPException.NetError.net_error);
		}
	}

	/**
	 * This stays empty until verCode succeeds. register sends whatever value it holds at the time.
	 */
	private String verAuthID = "";

	public String verCode() throws KPException {
		try {
			String[] result = api.verificationURL();
			verAuthID = result[1];
			// The first element goes to the caller, and the second is kept for register.
			return result[0];
			
		} catch (SybedorServerException e) {
			throw KPException.parse(e.msg);
		} catch (Exception e) {
			throw new KPException(
					KPException.NetError.net_error);
		}
	}

	public KPAuth register(String username, String userpwd, String verCode)
			throws KPException {
		try {
			api.register(username, userpwd, verCode, verAuthID, KPConstants.KP_DEVICE_ID);

			KPAuth auth = new KPAuth();
			auth.setToken(api.getSession().token.key);
			auth.setSecret(api.getSession().token.secret);
			
			return auth;
		} catch (SybedorServerException e) {
			KPException kpe = KPException.parse(e.msg);

			// login_fail is reported as reg_fail; every other parsed error passes through
			// unchanged.
			if (kpe.getError() == KPException.NetError.login_fail) {
				kpe = new KPException(KPException.NetError.reg_fail);
			}

			throw kpe;
		} catch (Exception e) {
			throw new KPException(KPException.NetError.net_error);
		}
	}

	/**
	 * Builds a form body with keys and values encoded in the platform's default charset, sending
	 * null values as empty strings. It writes the body and returns without reading the reply,
	 * which KPResponse reads when asked.
	 */
	private KPResponse doPost(String url, Map<String, String> params)
			throws Exception {

		// 设置 URL.
		URL postUrl = new URL(url);

		// 打开联接.
		HttpURLConnection con = (HttpURLConnection) postUrl
				.openConnection();

		// 允许写请求体
		con.setDoOutput(true);

		// 设置请求方法为post
		con.setRequestMethod("POST");

		// 写表单内容
		StringBuffer sb = new StringBuffer();

		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append("&");
			}

			String value = entry.getValue();

			if (value == null)
				value = "";

			sb.append(URLEncoder.encode(entry.getKey())).append("=")
					.append(URLEncoder.encode(value));
		}

		OutputStream out = con.getOutputStream();
		out.write(sb.toString().getBytes());
		out.close();

		return new KPResponse(con);
	}
	

}
