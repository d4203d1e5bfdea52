/*
 * Part of the stand-in server (stubs/): a small local replacement for the service's servers,
 * for tests and the README example. Not the project's own code.
 */
package stub.server;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The OpenAPI's file calls under /open, each signed with an access token.
 */
public class FileEndpoints {

	static void register(final StandInServer s) {
		final FileStore files = s.files;
		s.handle("/open/accountInfo", new StandInServer.Handler() {
			public void handle(Call c) throws Exception {
				String user = c.user();
				c.json(new JSONObject().put("userName", user).put("userId", s.accounts.userId(user))
						.put("quotaTotal", files.quota(user)).put("quotaUsed", files.used(user)));
			}
		});
		s.handle("/open/metadata", new StandInServer.Handler() {
			public void handle(Call c) throws Exception {
				c.json(files.need(c.user(), c.param("path")).json("true".equals(c.params.get("list"))));
			}
		});
		s.handle("/open/shares", new StandInServer.Handler() {
			public void handle(Call c) throws Exception {
				FileStore.Node n = files.need(c.user(), c.param("path"));
				String code = c.params.get("access_code");
				c.json(new JSONObject().put("url", s.httpsBase + "/s/" + s.accounts.randomText(8))
						.put("accessCode", code != null ? code : s.accounts.randomText(2)));
			}
		});
		s.handle("/open/createFolder", new StandInServer.Handler() {
			public void handle(Call c) throws Exception {
				c.json(files.mkdir(c.user(), c.param("path")).json(false));
			}
		});
		s.handle("/open/move", new StandInServer.Handler() {
			public void handle(Call c) throws Exception {
				c.json(files.move(c.user(), c.param("from_path"), c.param("to_path"), false).json(false));
			}
		});
		s.handle("/open/copy", new StandInServer.Handler() {
			public void handle(Call c) throws Exception {
				c.json(files.move(c.user(), c.param("from_path"), c.param("to_path"), true).json(false));
			}
		});
		s.handle("/open/delete", new StandInServer.Handler() {
			public void handle(Call c) throws Exception {
				files.delete(c.user(), c.param("path"));
				c.json(new JSONObject().put("msg", "ok"));
			}
		});
		s.handle("/open/history", new StandInServer.Handler() {
			public void handle(Call c) throws Exception {
				JSONArray versions = new JSONArray();
				for (FileStore.Node n : files.need(c.user(), c.param("path")).history) {
					versions.put(n.json(false));
				}
				c.json(new JSONObject().put("versions", versions));
			}
		});
		s.handle("/open/upload", new StandInServer.Handler() {
			public void handle(Call c) throws Exception {
				c.json(files.put(c.user(), c.param("path"), c.body, "true".equals(c.params.get("overwrite"))).json(false));
			}
		});
		s.handle("/open/download", new StandInServer.Handler() {
			public void handle(Call c) throws Exception {
				c.send(200, "application/octet-stream", content(files.need(c.user(), c.param("path"))));
			}
		});
		s.handle("/open/thumbnail", new StandInServer.Handler() {
			public void handle(Call c) throws Exception {
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(content(files.need(c.user(), c.param("path")))));
				if (image == null) {
					throw new Fail(400, "bad parameters");
				}
				double scale = Math.min(Double.parseDouble(c.param("width")) / image.getWidth(),
						Double.parseDouble(c.param("height")) / image.getHeight());
				int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
				int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
				BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				thumb.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(thumb, "png", out);
				c.send(200, "image/png", out.toByteArray());
			}
		});
		s.handle("/open/documentView", new StandInServer.Handler() {
			public void handle(Call c) throws Exception {
				FileStore.Node n = files.need(c.user(), c.param("path"));
				if (!"txt".equals(c.param("type"))) {
					throw new Fail(400, "bad parameters");
				}
				String text = new String(content(n), "UTF-8").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				String meta = "android".equals(c.param("view")) ? "<meta name=\"viewport\" content=\"width=device-width\">" : "";
				byte[] html = ("<html><head><meta charset=\"UTF-8\">" + meta + "</head><body><pre>" + text
						+ "</pre></body></html>").getBytes("UTF-8");
				if ("true".equals(c.param("zip"))) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					ZipOutputStream zip = new ZipOutputStream(out);
					zip.putNextEntry(new ZipEntry(n.name + ".html"));
					zip.write(html);
					zip.close();
					html = out.toByteArray();
				}
				c.send(200, "text/html", html);
			}
		});
	}

	private static byte[] content(FileStore.Node n) throws Fail {
		if (n.folder) {
			throw new Fail(403, "forbidden");
		}
		return n.data;
	}
}
