/*
 * Drives the block-storage transfer paths against StandInServer, using files of SIZE bytes, which
 * is just over one block. Some tests go through KPOpenAPI: upload, metadata, download, instant
 * re-upload, resumed download and over-quota. Others call the SybeDorMaster and KssMasterExample
 * helpers directly: request, KssUpload or KssDownload, then commit. Every master call shares the
 * one HttpClient built in the constructor. The last test points the static master URL at a closed
 * port, so the shared TestSupport.server() setup is run again at its end.
 */
package cn.sybedor.android.kss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.sybedor.TestSupport;
import cn.sybedor.android.kss.appmaster.KssMasterExample;
import cn.sybedor.android.kss.appmaster.MasterHelper;
import cn.sybedor.android.kss.appmaster.OpenApiMaster;
import cn.sybedor.android.kss.appmaster.RequestUploadParse;
import cn.sybedor.android.kss.appmaster.SybeDorMaster;
import cn.sybedor.android.kss.implement.HttpClientUpload;
import cn.sybedor.android.sdk.KPManager;
import cn.sybedor.android.sdk.net.KPException;
import cn.sybedor.android.sdk.net.KPOpenAPI;
import cn.sybedor.client.SybedorAPI;
import cn.sybedor.client.model.SybedorFile;
import cn.sybedor.client.session.Session;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.apache.http.client.HttpClient;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class KssTest {

	// 多于一块
	private static final int SIZE = MasterHelper.BLOCK_SIZE + 5000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final HttpClient client;

	// SDK 自己的客户端：android-all 里旧的 org.apache.http.conn.ssl 类使 httpclient 的 SSLConnectionSocketFactory 无法加载
	public KssTest() throws Exception {
		// newClient is looked up by name and invoked with a null target, which works only while it
		// stays a static no-argument method. A rename or signature change fails here at run time,
		// not at compile time.
		Method newClient = SybedorAPI.class.getDeclaredMethod("newClient");
		newClient.setAccessible(true);
		client = (HttpClient) newClient.invoke(null);
	}

	@Test
	public void bigFileGoesUpComesBackAndResumes() throws Exception {
		KPOpenAPI api = TestSupport.signIn();
		byte[] data = bytes();
		TestSupport.Result up = new TestSupport.Result();
		// The file is SIZE = BLOCK_SIZE + 5000 bytes, so it travels as two blocks, and the
		// progress count below must reach at least 2.
		api.uploadBigFile("/big.bin", write(data), up);
		up.get();
		assertTrue(up.progress >= 2);
		TestSupport.Result meta = new TestSupport.Result();
		api.metadata("/big.bin", false, meta);
		assertEquals(SIZE, ((SybedorFile) meta.get()).getSize());

		File down = tmp.newFile();
		TestSupport.Result got = new TestSupport.Result();
		// false means a fresh download into the empty temp file rather than a resume.
		api.downloadBigFile("/big.bin", down, false, got);
		got.get();
		assertTrue(got.progress >= 2);
		assertArrayEquals(data, Files.readAllBytes(down.toPath()));

		// 秒传：不传块，不回调进度
		TestSupport.Result again = new TestSupport.Result();
		api.uploadBigFile("/again.bin", write(data), again);
		again.get();
		assertEquals(0, again.progress);
		assertArrayEquals(data, TestSupport.server().files.get(TestSupport.user, "/again.bin").data);

		// The file starts with the first 3000 correct bytes. With resume set to true, the finished
		// file must equal the full data, so the remaining SIZE - 3000 bytes have to be filled in
		// correctly after them.
		File part = write(Arrays.copyOf(data, 3000));
		TestSupport.Result rest = new TestSupport.Result();
		api.downloadBigFile("/big.bin", part, true, rest);
		rest.get();
		assertArrayEquals(data, Files.readAllBytes(part.toPath()));
	}

	@Test
	public void bigFileOverQuotaOrMissingFails() throws Exception {
		KPOpenAPI api = TestSupport.signIn();
		// A quota of 1000 bytes is far below SIZE, yet the blocks are still accepted, so the
		// failure only appears at commit.
		TestSupport.server().files.setQuota(TestSupport.user, 1000);
		TestSupport.Result up = new TestSupport.Result();
		api.uploadBigFile("/big.bin", write(bytes()), up);
		// 块已传完，提交超出配额
		assertEquals(KPException.NetError.unknown, up.error());
		// At least two progress calls show that the blocks went up before the refusal, and no file
		// may exist on the server afterwards.
		assertTrue(up.progress >= 2);
		assertNull(TestSupport.server().files.get(TestSupport.user, "/big.bin"));

		TestSupport.Result down = new TestSupport.Result();
		api.downloadBigFile("/none.bin", tmp.newFile(), false, down);
		// Only checks that some error arrives for a missing path; the kind of error is not
		// asserted.
		down.error();
	}

	@Test
	public void xmlUploadIntoFolderAndDownloadById() throws Exception {
		StandInServer server = TestSupport.server();
		String user = TestSupport.newUser();
		// This path works with the raw token from KPAuth and a folder id created on the server,
		// not with a path.
		String token = KPManager.getLoginHelper().xAccessToken(user, TestSupport.PASSWORD).getToken();
		String folderId = server.files.mkdir(user, "/docs").id;
		byte[] data = bytes();
		File file = write(data);
		assertEquals(SybeDorMaster.KPMasterResult.OK, xmlUpload(file, folderId, token));
		TestSupport.Result meta = new TestSupport.Result();
		KPManager.getOpenAPI().metadata("/docs", true, meta);
		// The folder holds only this upload, so entry 0 is it, and it carries the temp file's
		// name.
		SybedorFile listed = ((SybedorFile) meta.get()).getFiles().get(0);
		assertEquals(file.getName(), listed.getName());

		KssDownload download = new KssDownload(client);
		download.init(SybeDorMaster.requestDownload(client, token, listed.getFileId()), null, KssDef.NetState.MN3G);
		File down = tmp.newFile();
		assertEquals(KssDef.KssAPIResult.OK, download.download(down, false));
		assertArrayEquals(data, Files.readAllBytes(down.toPath()));

		// The first upload already used SIZE bytes. A quota of SIZE + 10 leaves 10 bytes free, so
		// a second SIZE-byte file must be refused with SpaceError.
		server.files.setQuota(user, SIZE + 10);
		assertEquals(SybeDorMaster.KPMasterResult.SpaceError, xmlUpload(write(bytes()), folderId, token));
	}

	@Test
	public void exampleStoresAndServesBlocks() throws Exception {
		StandInServer server = TestSupport.server();
		byte[] data = bytes();
		RequestUploadParse fromBytes = new RequestUploadParse();
		// The same bytes, given once as an array and once as a stream, must produce the same sha1
		// and two blocks, since SIZE is BLOCK_SIZE + 5000.
		assertTrue(fromBytes.parseRequestUploadInfo(KssMasterExample.request_Upload(client, data)));
		RequestUploadParse info = new RequestUploadParse();
		assertTrue(info.parseRequestUploadInfo(KssMasterExample.request_Upload(client, new ByteArrayInputStream(data))));
		assertEquals(fromBytes.sha1, info.sha1);
		assertEquals(2, info.blocks.size());

		KssUpload upload = new HttpClientUpload(client, null);
		upload.init(info, null, KssDef.NetState.MN3G);
		assertEquals(KssDef.KssAPIResult.OK, upload.upload(new ByteArrayInputStream(data)));
		// The commit answer is JSON whose store_id is the key that request_Download takes.
		String storeId = new JSONObject(KssMasterExample.commite_Upload(client, upload.getCommitInfo())).getString("store_id");
		KssDownload download = new KssDownload(client);
		download.init(KssMasterExample.request_Download(client, storeId), null, KssDef.NetState.MN3G);
		File down = tmp.newFile();
		assertEquals(KssDef.KssAPIResult.OK, download.download(down, false));
		assertArrayEquals(data, Files.readAllBytes(down.toPath()));

		assertEquals(server.httpBase + "/kss",
				new JSONObject(KssMasterExample.getProxies(client)).getJSONArray("proxies").getString(0));
	}

	@Test
	public void failuresBeforeAnAnswerAreReported() throws Exception {
		// 未登录: 请求体无从生成
		Session session = new Session(TestSupport.APP_KEY, TestSupport.APP_SECRET, Session.Root.APP_FOLDER);
		// A Session built without signing in has no token, so these calls return null or Error
		// without any answer from the server.
		assertNull(OpenApiMaster.requestUploadForOpenApi(client, tmp.newFile(), session, false, "/a.bin"));
		assertNull(OpenApiMaster.requestDownloadForOpenApi(client, session, "/a.bin"));
		assertEquals(OpenApiMaster.KPMasterResult.Error,
				OpenApiMaster.uploadCommitForOpenApi(null, client, session, "stub", new KssUpload.UploadResult()));

		// ServerURL is static. From here on, every SybeDorMaster call goes to a port with no
		// listener.
		SybeDorMaster.ServerURL = TestSupport.closedHost() + "/xsvr";
		try {
			KssMasterExample.request_Upload(client, new byte[10]);
			fail();
		} catch (IOException e) {
		}
		try {
			KssMasterExample.request_Upload(client, new ByteArrayInputStream(new byte[10]));
			fail();
		} catch (IOException e) {
		}
		// Shared setup runs again after ServerURL was changed. It is reached only if both calls
		// above threw IOException.
		TestSupport.server();
	}

	/**
	 * Runs the three SybeDorMaster steps in order. requestUpload's Stub ties the commit to that
	 * request, and the upload is asserted OK first, so the returned result reflects the commit
	 * alone.
	 */
	private SybeDorMaster.KPMasterResult xmlUpload(File file, String folderId, String token) throws Exception {
		SybeDorMaster.RequestUploadResultPack request = SybeDorMaster.requestUpload(client, file, folderId, token);
		SybeDorMaster.UploadResultPack up = SybeDorMaster.uploadData(client, file, request.RequestInfo, null);
		assertEquals(KssDef.KssAPIResult.OK, up.KssResult);
		return SybeDorMaster.uploadCommit(client, token, request.Stub, up.UploadInfo);
	}

	// 每次内容不同，免得触发秒传
	private static byte[] bytes() {
		// SIZE bytes, which always spans two blocks.
		byte[] b = new byte[SIZE];
		new Random(System.nanoTime()).nextBytes(b);
		return b;
	}

	private File write(byte[] data) throws Exception {
		// TemporaryFolder deletes the file after the test.
		File f = tmp.newFile();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}
}
