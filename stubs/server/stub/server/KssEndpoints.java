/*
 * Part of the stand-in server (stubs/): a small local replacement for the service's servers,
 * for tests and the README example. Not the project's own code.
 */
package stub.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Block transfer: the block store under /kss, the OpenAPI's kss calls under /open, and the
 * file-system calls under /xsvr (XML, and the JSON ones of KssMasterExample).
 */
public class KssEndpoints {

	static final int BLOCK_SIZE = 4 * 1024 * 1024;

	private final StandInServer s;

	/** sha1 -> block */
	private final Map<String, byte[]> blocks = new HashMap<String, byte[]>();

	/** upload stub -> {user, path, overwrite} */
	private final Map<String, String[]> stubs = new HashMap<String, String[]>();

	/** store id -> content committed through upload_commit */
	private final Map<String, byte[]> objects = new HashMap<String, byte[]>();

	private KssEndpoints(StandInServer s) {
		this.s = s;
	}

	static void register(final StandInServer s) {
		final KssEndpoints k = new KssEndpoints(s);
		s.handle("/kss/block/", new StandInServer.Handler() {
			public void handle(Call c) throws Exception {
				String sha1 = c.ex.getRequestURI().getPath().substring("/kss/block/".length());
				if ("POST".equals(c.ex.getRequestMethod())) {
					if (!sha1.equals(FileStore.sha1(c.body))) {
						throw new Fail(400, "bad parameters");
					}
					k.putBlock(c.body);
					c.json(new JSONObject().put("msg", "ok"));
				} else {
					byte[] data = k.block(sha1);
					if (data == null) {
						throw new Fail(404, "file not exist");
					}
					c.send(200, "application/octet-stream", data);
				}
			}
		});
		s.handle("/open/requestUploadKss", new StandInServer.Handler() {
			public void handle(Call c) throws Exception {
				c.form(); // OpenApiMaster posts its signed form as plain text
				c.json(k.requestUpload(c.user(), c.param("path"), c.param("sha1"), c.param("block_infos"),
						"true".equals(c.params.get("overwrite"))));
			}
		});
		s.handle("/open/commitKss", new StandInServer.Handler() {
			public void handle(Call c) throws Exception {
				c.form();
				c.json(new JSONObject().put("msg", k.commit(c.user(), c.param("stub"), c.param("metas"))));
			}
		});
		s.handle("/open/requestDownloadKss", new StandInServer.Handler() {
			public void handle(Call c) throws Exception {
				c.form();
				byte[] data = s.files.need(c.user(), c.param("path")).data;
				c.json(new JSONObject().put("kss", k.downloadInfo(data).toString()));
			}
		});
		s.handle("/xsvr/requestUploadKssByName", new StandInServer.Handler() {
			public void handle(Call c) throws Exception {
				String user = k.xmlForm(c);
				String path = k.folder(user, c.param("parentId")).path + "/" + c.param("name");
				xml(c, k.requestUpload(user, path, c.param("sha1"), c.param("blockInfos"),
						"true".equals(c.params.get("overWrite"))));
			}
		});
		s.handle("/xsvr/commitKss", new StandInServer.Handler() {
			public void handle(Call c) throws Exception {
				String user = k.xmlForm(c);
				xml(c, new JSONObject().put("msg", k.commit(user, c.param("stub"), c.param("metas"))));
			}
		});
		s.handle("/xsvr/requestDownloadKss", new StandInServer.Handler() {
			public void handle(Call c) throws Exception {
				FileStore.Node n = s.files.byId(k.xmlForm(c), c.param("fileId"));
				if (n == null || n.folder) {
					throw new Fail(404, "file not exist");
				}
				xml(c, new JSONObject().put("msg", "ok").put("kss", k.downloadInfo(n.data).toString()));
			}
		});
		s.handle("/xsvr/request_upload", new StandInServer.Handler() {
			public void handle(Call c) throws Exception {
				c.json(k.uploadInfo(new JSONObject(new String(c.body, "UTF-8"))));
			}
		});
		s.handle("/xsvr/upload_commit", new StandInServer.Handler() {
			public void handle(Call c) throws Exception {
				c.json(new JSONObject().put("store_id", k.storeObject(new JSONObject(new String(c.body, "UTF-8")))));
			}
		});
		s.handle("/xsvr/request_download", new StandInServer.Handler() {
			public void handle(Call c) throws Exception {
				c.json(k.downloadInfo(k.object(c.param("store_id"))));
			}
		});
		s.handle("/xsvr/get_proxies", new StandInServer.Handler() {
			public void handle(Call c) throws Exception {
				c.json(new JSONObject().put("proxies", new JSONArray().put(s.httpBase + "/kss")));
			}
		});
	}

	/** Keeps the block; returns its SHA-1. */
	synchronized String putBlock(byte[] data) {
		String sha1 = FileStore.sha1(data);
		blocks.put(sha1, data);
		return sha1;
	}

	synchronized byte[] block(String sha1) {
		return blocks.get(sha1);
	}

	/**
	 * Stores the file at once when its content is already held, else hands out a stub and the
	 * upload info.
	 */
	synchronized JSONObject requestUpload(String user, String path, String sha1, String blockInfos,
			boolean overwrite) throws Exception {
		byte[] same = s.files.bySha1(sha1);
		if (same != null) {
			s.files.put(user, path, same, overwrite);
			return new JSONObject().put("msg", "autoCommit");
		}
		String stub = s.accounts.randomText(8);
		stubs.put(stub, new String[] {user, path, String.valueOf(overwrite)});
		return new JSONObject().put("msg", "ok").put("s", stub)
				.put("kss", uploadInfo(new JSONObject(blockInfos)).toString());
	}

	/** The request's blocks, each with its address and whether the store holds it. */
	synchronized JSONObject uploadInfo(JSONObject request) throws Exception {
		JSONArray list = request.getJSONArray("blocks");
		for (int i = 0; i < list.length(); i++) {
			JSONObject b = list.getJSONObject(i);
			b.put("url", s.httpBase + "/kss/block/" + b.getString("sha1"))
					.put("exist", blocks.containsKey(b.getString("sha1")));
		}
		return request;
	}

	synchronized String commit(String user, String stub, String metas) throws Exception {
		String[] pending = stubs.get(stub);
		byte[] data = assemble(new JSONObject(metas));
		if (pending == null || !pending[0].equals(user) || data == null) {
			return "commit fail";
		}
		try {
			s.files.put(user, pending[1], data, "true".equals(pending[2]));
		} catch (Fail f) {
			return "over space".equals(f.getMessage()) ? "overSpace" : "commit fail";
		}
		stubs.remove(stub);
		return "ok";
	}

	/** The content of the committed blocks, or null when one is missing or the SHA-1 differs. */
	private byte[] assemble(JSONObject meta) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JSONArray list = meta.getJSONArray("blocks");
		for (int i = 0; i < list.length(); i++) {
			byte[] b = blocks.get(list.getJSONObject(i).getString("sha1"));
			if (b == null) {
				return null;
			}
			out.write(b);
		}
		byte[] data = out.toByteArray();
		return data.length == meta.getLong("size") && FileStore.sha1(data).equals(meta.getString("sha1")) ? data : null;
	}

	synchronized String storeObject(JSONObject meta) throws Exception {
		byte[] data = assemble(meta);
		if (data == null) {
			throw new Fail(400, "commit fail");
		}
		String id = s.accounts.randomText(8);
		objects.put(id, data);
		return id;
	}

	synchronized byte[] object(String id) throws Fail {
		byte[] data = objects.get(id);
		if (data == null) {
			throw new Fail(404, "file not exist");
		}
		return data;
	}

	/** Splits the content into blocks, keeps them in the store and lists their addresses. */
	synchronized JSONObject downloadInfo(byte[] data) throws Exception {
		JSONArray list = new JSONArray();
		for (int off = 0; off < data.length; off += BLOCK_SIZE) {
			byte[] b = new byte[Math.min(BLOCK_SIZE, data.length - off)];
			System.arraycopy(data, off, b, 0, b.length);
			String sha1 = putBlock(b);
			list.put(new JSONObject().put("sha1", sha1).put("size", b.length)
					.put("url", s.httpBase + "/kss/block/" + sha1));
		}
		return new JSONObject().put("sha1", FileStore.sha1(data)).put("size", data.length).put("blocks", list);
	}

	FileStore.Node folder(String user, String id) throws Fail {
		FileStore.Node n = s.files.byId(user, id);
		if (n == null || !n.folder) {
			throw new Fail(404, "file not exist");
		}
		return n;
	}

	/** Reads the XML request's values into the parameters; returns the user of its token. */
	private String xmlForm(Call c) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(c.body)).getDocumentElement();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			c.params.put(n.getNodeName(), n.getTextContent());
		}
		String user = s.accounts.userOfToken(c.param("token"));
		if (user == null) {
			throw new Fail(401, "authorization expired");
		}
		return user;
	}

	/** Answers <response><result>msg</result><stub>s</stub><kss>kss</kss></response>. */
	private static void xml(Call c, JSONObject o) throws Exception {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><result>");
		sb.append(o.getString("msg")).append("</result>");
		if (o.has("s")) {
			sb.append("<stub>").append(o.getString("s")).append("</stub>");
		}
		if (o.has("kss")) {
			sb.append("<kss>").append(o.getString("kss").replace("&", "&amp;").replace("<", "&lt;")).append("</kss>");
		}
		c.send(200, "text/xml", sb.append("</response>").toString().getBytes("UTF-8"));
	}
}
