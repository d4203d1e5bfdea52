/*
 * Exercises each KPOpenAPI call against StandInServer, with a new user signed in before every test
 * so that no files are shared. The helpers turn the asynchronous callbacks into blocking calls
 * through TestSupport.Result. Get fails the test on onFail, and error fails it on success, so each
 * assertion reads a settled answer.
 */
package cn.sybedor.android.sdk.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;

import cn.sybedor.TestSupport;
import cn.sybedor.android.kss.appmaster.OpenApiMaster;
import cn.sybedor.android.sdk.KPManager;
import cn.sybedor.client.SybedorAPI;
import cn.sybedor.client.model.SybedorFile;
import cn.sybedor.client.model.SybedorHistory;
import cn.sybedor.client.model.SybedorPublicLink;
import cn.sybedor.client.model.SybedorUser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.FileStore;

@RunWith(RobolectricTestRunner.class)
public class KPOpenAPITest {

	private KPOpenAPI api;

	@Before
	public void signIn() throws Exception {
		api = TestSupport.signIn();
	}

	/**
	 * Returns the Result, not the value, so callers can check how many progress calls the upload
	 * made.
	 */
	private TestSupport.Result upload(String path, byte[] data, boolean overwrite) throws Exception {
		TestSupport.Result r = new TestSupport.Result();
		api.uploadSmallFile(path, new ByteArrayInputStream(data), data.length, overwrite, r);
		r.get();
		return r;
	}

	private SybedorFile metadata(String path, boolean list) throws Exception {
		TestSupport.Result r = new TestSupport.Result();
		api.metadata(path, list, r);
		return (SybedorFile) r.get();
	}

	@Test
	public void accountInfo() throws Exception {
		TestSupport.Result r = new TestSupport.Result();
		api.accountInfo(r);
		SybedorUser user = (SybedorUser) r.get();
		assertEquals(TestSupport.user, user.getUserName());
		assertEquals(FileStore.DEFAULT_QUOTA, user.getQuotaTotal());
	}

	@Test
	public void uploadThenDownloadReportsProgress() throws Exception {
		byte[] data = "some content".getBytes("UTF-8");
		assertTrue(upload("/a.txt", data, false).progress > 0);
		TestSupport.Result r = new TestSupport.Result();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		api.downloadSmallFile("/a.txt", out, r);
		r.get();
		assertArrayEquals(data, out.toByteArray());
		assertTrue(r.progress > 0);
	}

	@Test
	public void metadataOfAFileAndListingOfAFolder() throws Exception {
		TestSupport.Result r = new TestSupport.Result();
		// A name with a space, * and ~, and a file name in Chinese, check that paths are encoded
		// and decoded both ways.
		api.createFolder("/my docs*~", r);
		assertEquals("folder", ((SybedorFile) r.get()).getType());
		upload("/my docs*~/文件.txt", new byte[5], false);
		SybedorFile file = metadata("/my docs*~/文件.txt", false);
		assertEquals("文件.txt", file.getName());
		assertEquals(5, file.getSize());
		assertNotNull(file.getFileId());
		assertNotNull(file.getModifyTime());
		SybedorFile folder = metadata("/my docs*~", true);
		assertEquals(1, folder.getFiles().size());
		assertEquals("/my docs*~/文件.txt", folder.getFiles().get(0).getPath());
	}

	@Test
	public void shareLink() throws Exception {
		upload("/c.txt", new byte[1], false);
		TestSupport.Result r = new TestSupport.Result();
		api.shares("/c.txt", "c", "1234", r);
		SybedorPublicLink link = (SybedorPublicLink) r.get();
		assertTrue(link.getUrl().startsWith("https://"));
		assertEquals("1234", link.getAccessCode());
	}

	@Test
	public void moveCopyAndDelete() throws Exception {
		upload("/d.txt", new byte[3], false);
		TestSupport.Result r = new TestSupport.Result();
		// Each call gets a fresh Result, because a Result's latch counts down only once.
		api.move("/d.txt", "/e.txt", r);
		r.get();
		r = new TestSupport.Result();
		api.copy("/e.txt", "/f.txt", r);
		assertEquals("/f.txt", ((SybedorFile) r.get()).getPath());
		assertEquals(3, metadata("/e.txt", false).getSize());
		r = new TestSupport.Result();
		api.delete("/e.txt", r);
		r.get();
		r = new TestSupport.Result();
		api.metadata("/e.txt", false, r);
		// After the delete, the copy must survive and the original must report file_not_exist with
		// HTTP 404.
		assertEquals(KPException.NetError.file_not_exist, r.error());
		assertEquals(404, r.code);
		assertEquals(3, metadata("/f.txt", false).getSize());
	}

	@Test
	public void thumbnailIsScaledToFit() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 40x20 image fitted into a 10x10 box keeps its 2:1 shape: the width limit 10 gives a
		// height of 20 * 10 / 40 = 5.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		upload("/p.png", png.toByteArray(), false);
		TestSupport.Result r = new TestSupport.Result();
		api.thumbnail(10, 10, "/p.png", r);
		Drawable img = (Drawable) r.get();
		assertEquals(10, img.getIntrinsicWidth());
		assertEquals(5, img.getIntrinsicHeight());
	}

	@Test
	public void documentViewAsHtmlAndAsZip() throws Exception {
		upload("/t.txt", "a < b".getBytes("UTF-8"), false);
		TestSupport.Result r = new TestSupport.Result();
		api.documentView(SybedorAPI.ConvType.TXT, SybedorAPI.ConvView.NORMAL, false, "/t.txt", r);
		// HTML view: the < in the text must come back escaped.
		assertTrue(r.get().toString().contains("a &lt; b"));
		r = new TestSupport.Result();
		// With the zip flag the answer is a ByteArrayOutputStream holding a zip whose first entry
		// is the file name plus .html.
		api.documentView(SybedorAPI.ConvType.TXT, SybedorAPI.ConvView.ANDROID, true, "/t.txt", r);
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(((ByteArrayOutputStream) r.get()).toByteArray()));
		assertEquals("t.txt.html", zip.getNextEntry().getName());
	}

	@Test
	public void historyAfterAnOverwrite() throws Exception {
		upload("/h.txt", new byte[1], false);
		// Overwriting the 1-byte file with 2 bytes leaves one earlier version of size 1, while the
		// current file is 2 bytes.
		upload("/h.txt", new byte[2], true);
		TestSupport.Result r = new TestSupport.Result();
		api.history("/h.txt", r);
		SybedorHistory history = (SybedorHistory) r.get();
		assertEquals(1, history.getVersions().size());
		assertEquals(1, history.getVersions().get(0).getSize());
		assertEquals(2, metadata("/h.txt", false).getSize());
	}

	@Test
	public void errorsFromTheServerAndBeforeSignIn() throws Exception {
		TestSupport.Result r = new TestSupport.Result();
		api.createFolder("/g", r);
		r.get();
		r = new TestSupport.Result();
		api.createFolder("/g", r);
		assertEquals(KPException.NetError.file_exist, r.error());

		// Re-initialising drops the sign-in, so a fresh open API must answer client_not_login.
		KPManager.init(TestSupport.APP_KEY, TestSupport.APP_SECRET);
		r = new TestSupport.Result();
		KPManager.getOpenAPI().accountInfo(r);
		assertEquals(KPException.NetError.client_not_login, r.error());

		// The static open API URL now points at a closed port. The api from @Before must then
		// report socket_error, and TestSupport.server() runs again afterwards.
		OpenApiMaster.ServerUrlForOpenApi = TestSupport.closedHost() + "/open";
		r = new TestSupport.Result();
		api.accountInfo(r);
		assertEquals(KPException.NetError.socket_error, r.error());
		TestSupport.server();
	}
}
