/*
 * Shared string constants: the QQ client id to set for each app, a client name, a per-process
 * device id, and names for an auth action and its token and secret values.
 */
package cn.sybedor.android.sdk;

import java.util.UUID;

public class KPConstants {
	
	//请配置自己的KEY
	public static final String KP_QQ_CLIENT_ID = "YOUR_QQ_CLIENT_ID";
	
	public static final String KP_CLIENT_NAME = "SybedorAndroid";
	
	/**
	 * Built once when the class loads, so the id stays fixed within one process but differs after
	 * every restart.
	 */
	public static final String KP_DEVICE_ID = "sdk-lsa-" + UUID.randomUUID().toString();
	
	public static final String ACTION_KP_AUTH = "action_kp_auth"; 
	
	public static final String KP_BROADCAST_TOKEN = "kp_access_token"; 
	
	public static final String KP_BROADCAST_SECRET = "kp_access_secret"; 

}
