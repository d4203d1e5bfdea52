/*
 * Stand-in server (stubs/): a small local replacement for the service's servers, which can't be
 * had here, for the tests and the README example. It answers the OpenAPI and the web's api.php
 * over HTTPS (with the localhost certificate in stubs/server/localhost.jks) and the file-system
 * calls over HTTP, on free local ports. Not the project's own code.
 */
package stub.server;

import cn.sybedor.android.kss.appmaster.OpenApiMaster;
import cn.sybedor.android.kss.appmaster.SybeDorMaster;
import cn.sybedor.client.SybedorAPI;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Serves the SDK's sign-in calls from one shared instance, which get() builds once and then, on
 * every call, repoints the SDK's static server addresses at. The constructor loads the key store
 * named by the trust-store system properties, or the default path and password if they are unset.
 * It binds both servers to port 0 so free ports are picked, and registers every handler before
 * starting them. Each path is served on both HTTPS and HTTP. A thrown Fail becomes a JSON msg
 * reply with its code, and any other exception becomes a bare 500.
 */
public class StandInServer {

	public interface Handler {
		void handle(Call c) throws Exception;
	}

	private static StandInServer instance;

	public final Accounts accounts = new Accounts();

	public final FileStore files = new FileStore();

	/** The key that signs the SDK's QQ sign-in posts (LoginHelper's PKEY). */
	public String qqSignKey = "YOUR_QQ_LOGIN_SIGN_KEY";

	public final String httpsBase;

	public final String httpBase;

	private final HttpsServer https;

	private final HttpServer http;

	/**
	 * Starts the server once and points the SDK's address settings at it.
	 */
	public static synchronized StandInServer get() throws Exception {
		if (instance == null) {
			instance = new StandInServer();
		}
		OpenApiMaster.ServerUrlForOpenApi = instance.httpsBase.substring("https://".length()) + "/open";
		SybedorAPI.ServerUrlForWeb = instance.httpsBase + "/api.php";
		SybeDorMaster.ServerURL = instance.httpsBase.substring("https://".length()) + "/xsvr";
		return instance;
	}

	private StandInServer() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
		KeyStore store = KeyStore.getInstance("JKS");
		FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore",
				"stubs/server/localhost.jks"));
		store.load(in, password);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		httpsBase = "https://localhost:" + https.getAddress().getPort();
		httpBase = "http://localhost:" + http.getAddress().getPort();
		signIn();
		FileEndpoints.register(this);
		KssEndpoints.register(this);
		https.setExecutor(Executors.newCachedThreadPool());
		http.setExecutor(Executors.newCachedThreadPool());
		https.start();
		http.start();
	}

	/**
	 * Registers the handler for paths under the prefix, on both servers.
	 */
	public void handle(String prefix, final Handler h) {
		HttpHandler handler = new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					Call c = new Call(ex, StandInServer.this);
					try {
						h.handle(c);
					} catch (Fail f) {
						c.send(f.code, "application/json",
								new JSONObject().put("msg", f.getMessage()).toString().getBytes("UTF-8"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					try {
						ex.sendResponseHeaders(500, -1);
					} catch (Exception ignored) {
					}
				} finally {
					ex.close();
				}
			}
		};
		https.createContext(prefix, handler);
		http.createContext(prefix, handler);
	}

	private static JSONObject token(Accounts.Tok tok) throws Exception {
		return new JSONObject().put("oauth_token", tok.key).put("oauth_token_secret", tok.secret);
	}

	private void signIn() {
		handle("/open/requestToken", new Handler() {
			public void handle(Call c) throws Exception {
				accounts.check(c, false);
				c.json(token(accounts.issue(null, false)));
			}
		});
		handle("/open/accessToken", new Handler() {
			public void handle(Call c) throws Exception {
				Accounts.Tok tok = accounts.check(c, false);
				if ("client_auth".equals(c.params.get("x_auth_mode"))) {
					String user = c.param("x_auth_username");
					if (!accounts.passwordMatches(user, c.param("x_auth_password"))) {
						throw new Fail(403, "login fail");
					}
					c.json(token(accounts.issue(user, true)));
				} else if (tok == null) {
					throw new Fail(400, "bad request");
				} else {
					c.json(token(accounts.swap(tok)));
				}
			}
		});
		handle("/open/verifyCode", new Handler() {
			public void handle(Call c) throws Exception {
				accounts.check(c, false);
				String id = accounts.newCode();
				c.json(new JSONObject().put("authId", id)
						.put("url", httpsBase + "/open/verifyImage?authId=" + id));
			}
		});
		handle("/open/verifyImage", new Handler() {
			public void handle(Call c) throws Exception {
				String code = accounts.code(c.param("authId"));
				if (code == null) {
					throw new Fail(404, "file not exist");
				}
				BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, 80, 30);
				g.setColor(Color.BLACK);
				g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
				g.drawString(code, 10, 22);
				g.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(image, "png", out);
				c.send(200, "image/png", out.toByteArray());
			}
		});
		handle("/open/register", new Handler() {
			public void handle(Call c) throws Exception {
				accounts.check(c, false);
				String user = c.param("username");
				if (!accounts.useCode(c.param("authId"), c.param("verCode"))) {
					throw new Fail(400, "wrong verification code");
				}
				if (!accounts.addUser(user, c.param("password"))) {
					throw new Fail(403, "login fail");
				}
				c.json(token(accounts.issue(user, true)));
			}
		});
		handle("/api.php", new Handler() {
			public void handle(Call c) throws Exception {
				if ("mobilegettoken".equals(c.params.get("act"))) {
					String values = "access_token=" + c.param("access_token") + "&openid=" + c.param("openid")
							+ "&clientVersion=" + c.param("clientVersion") + "&clientName=" + c.param("clientName")
							+ "&deviceId=" + c.param("deviceId");
					// The signature is the HMAC, under qqSignKey, of the five parameters joined in
					// this fixed order. The sign parameter is URL-decoded before it is compared.
					if (!Accounts.hmac(qqSignKey, values).equals(URLDecoder.decode(c.param("sign"), "UTF-8"))) {
						throw new Fail(403, "bad signature");
					}
					if (c.param("openid").length() == 0) {
						throw new Fail(403, "bad openid");
					}
					c.json(new JSONObject().put("xLive",
							new JSONObject().put("token", accounts.qqSignIn(c.param("openid")))));
				} else if ("qqauthorisecheck".equals(c.params.get("op"))) {
					accounts.authorise(c.param("oauth_token"), c.param("token"));
					c.json(new JSONObject().put("msg", "ok"));
				} else {
					throw new Fail(404, "no such api implemented");
				}
			}
		});
	}
}
