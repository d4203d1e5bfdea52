/*
 * Client for the open API, covering sign-in, file operations and large-file block transfer. Plain
 * calls go through open, which signs the sorted parameters together with root, the consumer key,
 * the session token if any, a nonce and a timestamp. It then sends them as a form body or in the
 * query string, and check and read turn the reply into text or an exception. The token calls write
 * their result into the shared session, so later calls sign with it. Block transfers instead build
 * a fresh HttpClient per transfer, hand it to the block helpers and close it when done.
 */
package cn.sybedor.client;

import cn.sybedor.android.kss.KssDef;
import cn.sybedor.android.kss.KssDownload;
import cn.sybedor.android.kss.appmaster.OpenApiMaster;
import cn.sybedor.client.exception.SybedorAuthExpiredException;
import cn.sybedor.client.exception.SybedorServerException;
import cn.sybedor.client.http.ProgressListener;
import cn.sybedor.client.model.SybedorFile;
import cn.sybedor.client.model.SybedorHistory;
import cn.sybedor.client.model.SybedorPublicLink;
import cn.sybedor.client.model.SybedorUser;
import cn.sybedor.client.session.OauthSession;
import cn.sybedor.client.session.Session;
import cn.sybedor.client.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

/**
 * 开放平台 API: 登录授权和文件操作。每个调用都用会话的 token 签名, 发往 OpenApiMaster.ServerUrlForOpenApi;
 * 服务器的错误以 SybedorServerException 抛出。
 */
public class SybedorAPI {

	/**
	 * 网站地址, 授权页和 QQ 登录接口都在这里。
	 */
	public static String ServerUrlForWeb = "https://www.sybedor.cn/api.php";

	/**
	 * Sent as its lowercase name in documentView's type parameter.
	 */
	public enum ConvType {
		TXT
	}

	/**
	 * Sent as its lowercase name in documentView's view parameter.
	 */
	public enum ConvView {
		NORMAL, ANDROID
	}

	/**
	 * Shared with the caller; the token calls replace session.token in place.
	 */
	private OauthSession session;

	public SybedorAPI(OauthSession session) {
		this.session = session;
	}

	public OauthSession getSession() {
		return session;
	}

	/**
	 * Stores a temporary token in the session and returns the page that authorises it.
	 */
	public String requestToken() throws Exception {
		// Clearing the token first makes open send no oauth_token and sign with an empty token
		// secret.
		session.token = null;
		readToken(call("requestToken"));
		// The key is appended as is, without percent-encoding.
		return ServerUrlForWeb + "?ac=open&op=authorise&oauth_token=" + session.token.key;
	}

	/**
	 * Swaps the authorised temporary token in the session for an access token.
	 */
	public void accessToken() throws Exception {
		// The temporary token is kept, so this exchange is signed with it and its secret.
		readToken(call("accessToken"));
	}

	/**
	 * Direct sign-in by user name and password, signed with the consumer alone; the reply becomes
	 * the session token.
	 */
	public void xAccessToken(String username, String password) throws Exception {
		session.token = null;
		readToken(call("accessToken", "x_auth_mode", "client_auth",
				"x_auth_username", username, "x_auth_password", password));
	}

	/**
	 * @return {验证码图片地址, 验证码的 auth id}
	 */
	public String[] verificationURL() throws Exception {
		String json = call("verifyCode");
		return new String[] { StringUtil.getStringFromJson("url", json),
				StringUtil.getStringFromJson("authId", json) };
	}

	/**
	 * Registers the user and signs the new user in.
	 */
	public void register(String username, String password, String verCode,
			String verAuthId, String deviceId) throws Exception {
		session.token = null;
		readToken(call("register", "username", username, "password", password,
				"verCode", verCode, "authId", verAuthId, "deviceId", deviceId));
	}

	public SybedorUser accountInfo() throws Exception {
		return (SybedorUser) StringUtil.getObjectFromJson("", call("accountInfo"), SybedorUser.class);
	}

	public SybedorFile metadata(String path, Boolean list) throws Exception {
		// list goes as the text true or false; a null list is sent as the text null.
		return readFile(call("metadata", "path", path, "list", String.valueOf(list)));
	}

	/**
	 * A null name or access_code is left out of the request by open.
	 */
	public SybedorPublicLink shares(String path, String name, String access_code) throws Exception {
		return (SybedorPublicLink) StringUtil.getObjectFromJson("",
				call("shares", "path", path, "name", name, "access_code", access_code),
				SybedorPublicLink.class);
	}

	public SybedorFile createFolder(String path) throws Exception {
		return readFile(call("createFolder", "path", path));
	}

	public void move(String from_path, String to_path) throws Exception {
		// The reply text is read and dropped; only a non-200 status has an effect.
		call("move", "from_path", from_path, "to_path", to_path);
	}

	public SybedorFile copyFromPath(String from_path, String to_path) throws Exception {
		return readFile(call("copy", "from_path", from_path, "to_path", to_path));
	}

	public void delete(String path) throws Exception {
		call("delete", "path", path);
	}

	@SuppressWarnings("unchecked")
	public SybedorHistory history(String path) throws Exception {
		SybedorHistory history = new SybedorHistory();
		history.setVersions((List<SybedorFile>) StringUtil.getObjectFromJson(
				"versions", call("history", "path", path), SybedorFile.class));
		return history;
	}

	/**
	 * Writes the file's image scaled to fit width x height.
	 */
	public void thumbnail(int width, int height, String path, OutputStream os,
			ProgressListener listener) throws Exception {
		get("thumbnail", os, listener, "path", path, "width", String.valueOf(width),
				"height", String.valueOf(height));
	}

	/**
	 * Writes the document converted to an HTML view, zipped when isZip.
	 */
	public void documentView(ConvType type, ConvView view, boolean isZip,
			String path, OutputStream os, ProgressListener listener) throws Exception {
		get("documentView", os, listener, "path", path, "type", type.name().toLowerCase(),
				"view", view.name().toLowerCase(), "zip", String.valueOf(isZip));
	}

	public void downloadFile(String path, OutputStream os, ProgressListener listener) throws Exception {
		get("download", os, listener, "path", path);
	}

	public SybedorFile uploadFile(String path, InputStream is, long size,
			boolean overwrite, ProgressListener listener) throws Exception {
		// The stream is the body, so parameters travel in the query string and open sets the
		// octet-stream type.
		HttpURLConnection con = open("POST", "upload", true, "path", path,
				"overwrite", String.valueOf(overwrite));
		// The body streams without being buffered; copy reads is to its end, so is must hold
		// exactly size bytes or the request fails.
		con.setFixedLengthStreamingMode(size);
		OutputStream os = con.getOutputStream();
		copy(is, os, size, listener);
		os.close();
		return readFile(read(con));
	}

	/**
	 * 大文件上传: 申请上传, 上传服务器缺少的块, 再提交。服务器已有此内容时不传块也不提交。
	 */
	public KssDef.KssAPIResult uploadKSS(File file, KssDef.OnUpDownload listener, String path) throws Exception {
		// One client per upload, closed in finally on every path, including exceptions.
		CloseableHttpClient client = newClient();
		try {
			OpenApiMaster.RequestUploadResultPack request = OpenApiMaster
					.requestUploadForOpenApi(client, file, session, false, path);
			if (request == null) {
				return KssDef.KssAPIResult.Error;
			}
			OpenApiMaster.UploadResultPack upload = OpenApiMaster.uploadData(client,
					file, request.RequestInfo, listener);
			// An upload that did not end OK returns its own result, including Cancel; with no Stub
			// there is nothing to commit.
			if (upload.KssResult != KssDef.KssAPIResult.OK || request.Stub == null) {
				return upload.KssResult;
			}
			OpenApiMaster.KPMasterResult commit = OpenApiMaster.uploadCommitForOpenApi(
					file, client, session, request.Stub, upload.UploadInfo);
			if (commit == OpenApiMaster.KPMasterResult.OK) {
				return KssDef.KssAPIResult.OK;
			}
			// Any commit result other than OK or SpaceError becomes Error.
			return commit == OpenApiMaster.KPMasterResult.SpaceError
					? KssDef.KssAPIResult.SpaceError : KssDef.KssAPIResult.Error;
		} finally {
			client.close();
		}
	}

	/**
	 * 大文件下载到 file; append 时从文件现有长度继续。
	 */
	public KssDef.KssAPIResult downloadKSS(File file, String path, boolean append,
			KssDef.OnUpDownload listener) throws Exception {
		CloseableHttpClient client = newClient();
		try {
			KssDownload.RequestDownloadInfo info = OpenApiMaster
					.requestDownloadForOpenApi(client, session, path);
			if (info == null) {
				return KssDef.KssAPIResult.Error;
			}
			KssDownload download = new KssDownload(client);
			download.init(info, listener, KssDef.NetState.MN3G);
			// Blocks until the download ends; the client stays open for it and is closed after.
			return download.download(file, append);
		} finally {
			client.close();
		}
	}

	/**
	 * TLS over the platform's default socket factory, with the host name checked. httpclient's
	 * own SSL factory can't load on Android, whose older org.apache.http.conn.ssl classes stand
	 * before it.
	 */
	private static class Tls implements LayeredConnectionSocketFactory {

		/**
		 * An unconnected plain socket; TLS is layered on only after connectSocket connects it.
		 */
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
				InetSocketAddress remote, InetSocketAddress local, HttpContext context) throws IOException {
			if (local != null) {
				socket.bind(local);
			}
			socket.connect(remote, connectTimeout);
			// The host name, not the resolved address, is passed so the certificate can be matched
			// against it.
			return createLayeredSocket(socket, host.getHostName(), remote.getPort(), context);
		}

		public Socket createLayeredSocket(Socket socket, String target, int port,
				HttpContext context) throws IOException {
			// autoClose is true: closing the TLS socket also closes the wrapped plain socket.
			SSLSocket ssl = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory()
					.createSocket(socket, target, port, true);
			SSLParameters params = ssl.getSSLParameters();
			// HTTPS endpoint identification makes the handshake fail when the certificate does not
			// match target; SSLSocket checks no host name by default.
			params.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(params);
			// Handshaking now makes certificate and host errors surface at connect time.
			ssl.startHandshake();
			return ssl;
		}
	}

	private static CloseableHttpClient newClient() {
		return HttpClients.custom().setSSLSocketFactory(new Tls()).build();
	}

	private void readToken(String json) {
		session.token = new Session.Token(StringUtil.getStringFromJson("oauth_token", json),
				StringUtil.getStringFromJson("oauth_token_secret", json));
	}

	@SuppressWarnings("unchecked")
	private SybedorFile readFile(String json) {
		SybedorFile file = (SybedorFile) StringUtil.getObjectFromJson("", json, SybedorFile.class);
		// The same JSON is read twice, once for the entry and once for its files array.
		file.setFiles((List<SybedorFile>) StringUtil.getObjectFromJson("files", json, SybedorFile.class));
		return file;
	}

	/**
	 * POSTs the signed parameters as a form and returns the answer's text.
	 */
	private String call(String name, String... params) throws Exception {
		return read(open("POST", name, false, params));
	}

	private void get(String name, OutputStream os, ProgressListener listener,
			String... params) throws Exception {
		HttpURLConnection con = open("GET", name, true, params);
		// check runs first, so an error status throws before any byte reaches os.
		check(con);
		InputStream in = con.getInputStream();
		try {
			// getContentLength is -1 when the server gives no length, and the listener then sees
			// -1 as total.
			copy(in, os, con.getContentLength(), listener);
		} finally {
			// Only the response stream is closed; os stays open for the caller.
			in.close();
		}
	}

	/**
	 * Signs the parameters (with root and the OAuth ones) and opens the call. inQuery puts them
	 * into the URL; otherwise a POST sends them as its form body.
	 */
	private HttpURLConnection open(String method, String name, boolean inQuery,
			String... params) throws Exception {
		// Sorted keys give the form and the query string a stable order that matches the signature
		// base.
		TreeMap<String, String> map = new TreeMap<String, String>();
		// params are name, value pairs; a null value drops its pair and an odd trailing name is
		// ignored. Example: path, /a, name, null sends only path.
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] != null) {
				map.put(params[i], params[i + 1]);
			}
		}
		// The fixed fields go in after the caller's pairs, so they overwrite any caller value with
		// the same key.
		map.put("root", session.root);
		map.put("oauth_consumer_key", session.consumer.key);
		if (session.token != null) {
			map.put("oauth_token", session.token.key);
		}
		map.put("oauth_signature_method", "HMAC-SHA1");
		map.put("oauth_nonce", OauthUtility.generateNonce());
		map.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
		map.put("oauth_version", "1.0");
		String path = "/" + name;
		// The signature covers every entry put so far and is then added itself; host has no
		// scheme, and https is true to match the URL built below.
		map.put("oauth_signature", OauthUtility.generateSignature(method,
				OpenApiMaster.ServerUrlForOpenApi, path, map, session.consumer, session.token, true));
		String form = OauthUtility.encodeParameters(map);

		URL url = new URL("https://" + OpenApiMaster.ServerUrlForOpenApi + path
				+ (inQuery ? "?" + form : ""));
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod(method);
		// A form POST writes its body here, before any response is read.
		if (!inQuery) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.getOutputStream().write(form.getBytes("UTF-8"));
		} else if ("POST".equals(method)) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/octet-stream");
		}
		return con;
	}

	private String read(HttpURLConnection con) throws Exception {
		check(con);
		return StringUtil.getStringFromStream(con.getInputStream());
	}

	/**
	 * Throws the server's message for any status but 200; 401 means the token is unknown or has
	 * expired.
	 */
	private void check(HttpURLConnection con) throws Exception {
		// getResponseCode sends the request if it has not gone yet.
		int code = con.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			String msg = String.valueOf(StringUtil.getObjectFromJson("msg",
					StringUtil.getStringFromStream(con.getErrorStream()), null));
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new SybedorAuthExpiredException(code, msg);
			}
			throw new SybedorServerException(code, msg);
		}
	}

	/**
	 * Copies in to out, telling the listener (which may be null) of the bytes done no more often
	 * than its update interval.
	 */
	private void copy(InputStream in, OutputStream out, long total,
			ProgressListener listener) throws Exception {
		if (listener != null) {
			listener.started();
		}
		byte[] buffer = new byte[8192];
		long done = 0;
		// With last at 0, the first chunk is reported at once.
		long last = 0;
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			done += n;
			long now = System.currentTimeMillis();
			// Example: with a 500 ms interval and 100 ms per chunk, about one chunk in five is
			// reported; the last bytes may go unreported before completed.
			if (listener != null && now - last >= listener.getUpdateInterval()) {
				listener.processing(done, total);
				last = now;
			}
		}
		if (listener != null) {
			listener.completed();
		}
	}
}
