/*
 * Part of the stand-in server (stubs/): a small local replacement for the service's servers,
 * for tests and the README example. Not the project's own code.
 */
package stub.server;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Apps, users and the tokens issued to them, and the OAuth 1.0 (HMAC-SHA1) check of each call.
 */
public class Accounts {

	/** An issued token: a temporary one until it is swapped, then an access token. */
	public static class Tok {
		public String key;
		public String secret;
		/** Null while a temporary token is not yet authorised. */
		public String user;
		public boolean access;
	}

	private final SecureRandom random = new SecureRandom();

	/** consumer key -> consumer secret */
	private final Map<String, String> apps = new HashMap<String, String>();

	/** user name -> password */
	private final Map<String, String> users = new HashMap<String, String>();

	private final Map<String, Long> userIds = new HashMap<String, Long>();

	private final Map<String, Tok> tokens = new HashMap<String, Tok>();

	/** verification auth id -> code */
	private final Map<String, String> codes = new HashMap<String, String>();

	/** one-time web token of a QQ sign-in -> user */
	private final Map<String, String> webTokens = new HashMap<String, String>();

	public synchronized void addApp(String key, String secret) {
		apps.put(key, secret);
	}

	/**
	 * Adds the user; false when the name is taken.
	 */
	public synchronized boolean addUser(String name, String password) {
		if (users.containsKey(name)) {
			return false;
		}
		users.put(name, password);
		userIds.put(name, Long.valueOf(userIds.size() + 1));
		return true;
	}

	public synchronized long userId(String name) {
		return userIds.get(name).longValue();
	}

	public synchronized boolean passwordMatches(String name, String password) {
		return password != null && password.equals(users.get(name));
	}

	public synchronized String userOfToken(String accessToken) {
		Tok tok = tokens.get(accessToken);
		return tok != null && tok.access ? tok.user : null;
	}

	public synchronized Tok issue(String user, boolean access) {
		Tok tok = new Tok();
		tok.key = randomText(16);
		tok.secret = randomText(16);
		tok.user = user;
		tok.access = access;
		tokens.put(tok.key, tok);
		return tok;
	}

	/**
	 * Swaps an authorised temporary token for an access token.
	 */
	public synchronized Tok swap(Tok temporary) throws Fail {
		if (temporary.access || temporary.user == null) {
			throw new Fail(403, "authorization failed");
		}
		tokens.remove(temporary.key);
		return issue(temporary.user, true);
	}

	/**
	 * Authorises a temporary token for the user of a one-time web token.
	 */
	public synchronized void authorise(String temporary, String webToken) throws Fail {
		Tok tok = tokens.get(temporary);
		String user = webTokens.remove(webToken);
		if (tok == null || tok.access || user == null) {
			throw new Fail(403, "authorization failed");
		}
		tok.user = user;
	}

	/**
	 * The user that stands for a QQ openid, made at its first sign-in; returns a one-time web
	 * token for that user.
	 */
	public synchronized String qqSignIn(String openid) {
		String user = "qq_" + openid;
		addUser(user, randomText(16));
		String webToken = randomText(16);
		webTokens.put(webToken, user);
		return webToken;
	}

	/**
	 * A new verification code of 4 characters; returns its auth id.
	 */
	public synchronized String newCode() {
		String id = randomText(8);
		codes.put(id, randomText(2).toUpperCase());
		return id;
	}

	/**
	 * The code that the verification image shows, or null.
	 */
	public synchronized String code(String authId) {
		return codes.get(authId);
	}

	/**
	 * Checks a code once: the auth id is used up either way.
	 */
	public synchronized boolean useCode(String authId, String code) {
		String expected = codes.remove(authId);
		return expected != null && expected.equalsIgnoreCase(code);
	}

	/**
	 * Checks the call's consumer, token and signature. With access, the token must be an access
	 * token; without it, the token (if any) is a temporary one.
	 */
	public synchronized Tok check(Call call, boolean access) throws Fail {
		String secret = apps.get(call.params.get("oauth_consumer_key"));
		if (secret == null) {
			throw new Fail(403, "bad consumer key");
		}
		String key = call.params.get("oauth_token");
		Tok tok = key == null ? null : tokens.get(key);
		if (access ? tok == null || !tok.access : key != null && tok == null) {
			throw new Fail(401, "authorization expired");
		}
		TreeMap<String, String> signed = new TreeMap<String, String>(call.params);
		String signature = signed.remove("oauth_signature");
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : signed.entrySet()) {
			text.append(text.length() > 0 ? "&" : "").append(encode(e.getKey())).append('=').append(encode(e.getValue()));
		}
		String url = (call.secure() ? "https://" : "http://")
				+ call.ex.getRequestHeaders().getFirst("Host") + call.ex.getRequestURI().getPath();
		String base = call.ex.getRequestMethod() + "&" + encode(url) + "&" + encode(text.toString());
		String expected = hmac(encode(secret) + "&" + encode(tok == null ? "" : tok.secret), base);
		if (!expected.equals(signature)) {
			throw new Fail(403, "bad signature");
		}
		return tok;
	}

	public static String hmac(String key, String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String randomText(int bytes) {
		StringBuilder sb = new StringBuilder();
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}
}
