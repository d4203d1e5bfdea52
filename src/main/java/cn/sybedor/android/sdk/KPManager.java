/*
 * Static holder that builds one OAuth session for an app key and secret, rooted at the app folder,
 * and shares it with a login helper and an open API client. Call init before either getter;
 * otherwise the getters build their objects around a null session.
 */
package cn.sybedor.android.sdk;

import cn.sybedor.android.sdk.net.KPOpenAPI;
import cn.sybedor.android.sdk.net.LoginHelper;
import cn.sybedor.client.session.OauthSession;
import cn.sybedor.client.session.Session;

public class KPManager {
	
	private static OauthSession session;
	
	private static LoginHelper loginHelper;
	
	private static KPOpenAPI openAPI;
	
	private KPManager(){
	}
	
	/**
	 * Replaces all three fields on every call, so helpers returned before a second init keep the
	 * old session.
	 */
	public static void init(String appKey,String appSecret) {
		session = new OauthSession(appKey, appSecret, Session.Root.APP_FOLDER);
		loginHelper = new LoginHelper(session);
		openAPI = new KPOpenAPI(session);
	}
	
	/**
	 * Creates the helper only when none exists yet, so a helper built before init is never rebuilt
	 * here.
	 */
	public static LoginHelper getLoginHelper() {
		if (loginHelper == null)
			loginHelper = new LoginHelper(session);
		return loginHelper;
	}
	
	public static KPOpenAPI getOpenAPI() {
		if (openAPI == null)
			openAPI = new KPOpenAPI(session);
		return openAPI;
	}
}
