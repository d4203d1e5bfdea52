/*
 * Part of the stand-in server (stubs/): a small local replacement for the service's servers,
 * for tests and the README example. Not the project's own code.
 */
package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

/**
 * One request: its parameters (query and form) and body.
 */
public class Call {

	public final HttpExchange ex;

	public final Map<String, String> params = new HashMap<String, String>();

	/** The raw body, when it is not a form. */
	public byte[] body;

	private final StandInServer server;

	Call(HttpExchange ex, StandInServer server) throws Exception {
		this.ex = ex;
		this.server = server;
		parse(ex.getRequestURI().getRawQuery());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		body = out.toByteArray();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			form();
		}
	}

	/**
	 * Reads the body as a form, whatever its content type says.
	 */
	void form() throws Exception {
		parse(new String(body, "UTF-8"));
	}

	private void parse(String text) throws Exception {
		if (text == null || text.length() == 0) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	/**
	 * The parameter's value; a missing one is a bad request.
	 */
	public String param(String name) throws Fail {
		String value = params.get(name);
		if (value == null) {
			throw new Fail(400, "bad parameters");
		}
		return value;
	}

	public boolean secure() {
		return ex instanceof HttpsExchange;
	}

	/**
	 * Checks the OAuth signature with an access token and returns the token's user.
	 */
	public String user() throws Fail {
		return server.accounts.check(this, true).user;
	}

	public void json(JSONObject o) throws Exception {
		send(200, "application/json", o.toString().getBytes("UTF-8"));
	}

	public void send(int code, String contentType, byte[] data) throws Exception {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
