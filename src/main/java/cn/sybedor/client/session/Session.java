package cn.sybedor.client.session;

/**
 * 会话: 应用的 consumer key/secret, 登录后的 token, 以及访问的根目录。
 */
public class Session {

	public enum Root {
		APP_FOLDER
	}

	/**
	 * A key and its secret, for the consumer as for the token.
	 */
	public static class Token {
		public String key;
		public String secret;

		public Token(String key, String secret) {
			this.key = key;
			this.secret = secret;
		}
	}

	public Token consumer;

	/**
	 * Null until a sign-in call stores the token that the server issued.
	 */
	public Token token;

	/**
	 * The root sent with each call, e.g. "app_folder".
	 */
	public String root;

	public Session(String appKey, String appSecret, Root root) {
		this.consumer = new Token(appKey, appSecret);
		this.root = root.name().toLowerCase();
	}
}
