/*
 * Part of the stand-in server (stubs/): a small local replacement for the service's servers,
 * for tests and the README example. Not the project's own code.
 */
package stub.server;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each user's files and folders, in memory, with revisions and a quota.
 */
public class FileStore {

	public static final long DEFAULT_QUOTA = 100L * 1024 * 1024;

	public class Node {
		public String id;
		public String name;
		public String path;
		public boolean folder;
		public byte[] data;
		public int rev = 1;
		public Date created = new Date();
		public Date modified = created;
		/** Earlier revisions, oldest first. */
		public List<Node> history = new ArrayList<Node>();
		public Map<String, Node> children = new TreeMap<String, Node>();

		public JSONObject json(boolean list) throws Exception {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			JSONObject o = new JSONObject().put("fileId", id).put("name", name).put("path", path)
					.put("type", folder ? "folder" : "file").put("size", folder ? 0 : data.length)
					.put("rev", String.valueOf(rev)).put("createTime", f.format(created))
					.put("modifyTime", f.format(modified));
			if (list && folder) {
				JSONArray files = new JSONArray();
				for (Node child : children.values()) {
					files.put(child.json(false));
				}
				o.put("files", files);
			}
			return o;
		}
	}

	private final Map<String, Node> roots = new HashMap<String, Node>();

	private final Map<String, Node> ids = new HashMap<String, Node>();

	private final Map<String, Long> quotas = new HashMap<String, Long>();

	private int lastId;

	private Node node(String name, String path, boolean folder) {
		Node n = new Node();
		n.id = String.valueOf(++lastId);
		n.name = name;
		n.path = path;
		n.folder = folder;
		ids.put(n.id, n);
		return n;
	}

	private Node root(String user) {
		Node root = roots.get(user);
		if (root == null) {
			root = node("", "/", true);
			roots.put(user, root);
		}
		return root;
	}

	private static List<String> parts(String path) {
		List<String> parts = new ArrayList<String>();
		for (String p : path.split("/")) {
			if (p.length() > 0) {
				parts.add(p);
			}
		}
		return parts;
	}

	public synchronized Node get(String user, String path) {
		Node n = root(user);
		for (String p : parts(path)) {
			n = n.folder ? n.children.get(p) : null;
			if (n == null) {
				return null;
			}
		}
		return n;
	}

	public synchronized Node need(String user, String path) throws Fail {
		Node n = get(user, path);
		if (n == null) {
			throw new Fail(404, "file not exist");
		}
		return n;
	}

	public synchronized Node byId(String user, String id) {
		Node n = ids.get(id);
		return n != null && n == get(user, n.path) ? n : null;
	}

	/**
	 * The folder that would hold path; a missing one is an error.
	 */
	private Node parent(String user, String path) throws Fail {
		List<String> parts = parts(path);
		if (parts.isEmpty()) {
			throw new Fail(403, "file exist");
		}
		Node parent = get(user, "/" + join(parts.subList(0, parts.size() - 1)));
		if (parent == null || !parent.folder) {
			throw new Fail(404, "file not exist");
		}
		return parent;
	}

	private static String join(List<String> parts) {
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			sb.append(sb.length() > 0 ? "/" : "").append(p);
		}
		return sb.toString();
	}

	private static String last(String path) {
		List<String> parts = parts(path);
		return parts.get(parts.size() - 1);
	}

	/**
	 * Stores the content at path; an overwrite keeps the old content as a revision.
	 */
	public synchronized Node put(String user, String path, byte[] data, boolean overwrite) throws Fail {
		Node parent = parent(user, path);
		Node old = parent.children.get(last(path));
		if (old != null && (old.folder || !overwrite)) {
			throw new Fail(403, "file exist");
		}
		if (used(root(user)) - (old == null ? 0 : old.data.length) + data.length > quota(user)) {
			throw new Fail(403, "over space");
		}
		if (old == null) {
			old = node(last(path), "/" + join(parts(path)), false);
			parent.children.put(old.name, old);
		} else {
			Node earlier = new Node();
			earlier.name = old.name;
			earlier.path = old.path;
			earlier.data = old.data;
			earlier.rev = old.rev++;
			earlier.created = old.created;
			earlier.modified = old.modified;
			old.history.add(0, earlier);
			old.modified = new Date();
		}
		old.data = data;
		return old;
	}

	public synchronized Node mkdir(String user, String path) throws Fail {
		Node parent = parent(user, path);
		if (parent.children.containsKey(last(path))) {
			throw new Fail(403, "file exist");
		}
		Node n = node(last(path), "/" + join(parts(path)), true);
		parent.children.put(n.name, n);
		return n;
	}

	public synchronized void delete(String user, String path) throws Fail {
		Node n = need(user, path);
		parent(user, path).children.remove(n.name);
	}

	/**
	 * Moves, or with copy copies, from to the new path.
	 */
	public synchronized Node move(String user, String from, String to, boolean copy) throws Fail {
		Node n = need(user, from);
		Node parent = parent(user, to);
		if (parent.children.containsKey(last(to))) {
			throw new Fail(403, "file exist");
		}
		if (copy && used(root(user)) + used(n) > quota(user)) {
			throw new Fail(403, "over space");
		}
		if (!copy) {
			parent(user, from).children.remove(n.name);
		}
		Node moved = place(n, last(to), "/" + join(parts(to)), copy);
		parent.children.put(moved.name, moved);
		return moved;
	}

	private Node place(Node n, String name, String path, boolean copy) {
		Node m = copy ? node(name, path, n.folder) : n;
		m.name = name;
		m.path = path;
		m.data = n.data;
		for (Node child : new ArrayList<Node>(n.children.values())) {
			m.children.put(child.name, place(child, child.name, path + "/" + child.name, copy));
		}
		return m;
	}

	/**
	 * Stored content with this SHA-1 (hex), or null.
	 */
	public synchronized byte[] bySha1(String sha1) {
		for (Node n : ids.values()) {
			if (!n.folder && sha1.equalsIgnoreCase(sha1(n.data))) {
				return n.data;
			}
		}
		return null;
	}

	public static String sha1(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public synchronized long used(String user) {
		return used(root(user));
	}

	private long used(Node n) {
		long sum = n.folder ? 0 : n.data.length;
		for (Node child : n.children.values()) {
			sum += used(child);
		}
		return sum;
	}

	public synchronized long quota(String user) {
		Long q = quotas.get(user);
		return q == null ? DEFAULT_QUOTA : q.longValue();
	}

	public synchronized void setQuota(String user, long quota) {
		quotas.put(user, Long.valueOf(quota));
	}
}
