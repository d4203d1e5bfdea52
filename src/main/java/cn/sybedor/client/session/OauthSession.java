/*
 * Session with nothing added; the constructor passes key, secret and root straight through.
 */
package cn.sybedor.client.session;

public class OauthSession extends Session {

	public OauthSession(String appKey, String appSecret, Root root) {
		super(appKey, appSecret, root);
	}
}
