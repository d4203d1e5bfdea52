package cn.sybedor;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.sybedor.android.sdk.KPManager;
import cn.sybedor.android.sdk.net.KPCallback;
import cn.sybedor.android.sdk.net.KPException;
import cn.sybedor.android.sdk.net.KPOpenAPI;

import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.server.StandInServer;

/**
 * The tests' one helper: the stand-in server, a signed-in user and a callback to wait on.
 */
public class TestSupport {

	public static final String APP_KEY = "testAppKey";
	public static final String APP_SECRET = "testAppSecret";
	public static final String PASSWORD = "secret123";

	private static int users;

	/** The user that the last signIn made. */
	public static String user;

	/** Starts the stand-in server, points the SDK at it and registers the test app. */
	public static StandInServer server() throws Exception {
		StandInServer server = StandInServer.get();
		server.accounts.addApp(APP_KEY, APP_SECRET);
		KPManager.init(APP_KEY, APP_SECRET);
		return server;
	}

	/** A new user of the stand-in server, not yet signed in. */
	public static String newUser() throws Exception {
		String name = "user" + (++users) + "@test.cn";
		server().accounts.addUser(name, PASSWORD);
		return name;
	}

	/** Signs a new user in through the SDK and returns the open API. */
	public static KPOpenAPI signIn() throws Exception {
		user = newUser();
		KPManager.getLoginHelper().xAccessToken(user, PASSWORD);
		return KPManager.getOpenAPI();
	}

	/** "localhost:port" of a port that nothing listens on. */
	public static String closedHost() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		return "localhost:" + closed.getLocalPort();
	}

	/** The code that the verification image at url shows. */
	public static String verificationCode(String url) throws Exception {
		return StandInServer.get().accounts.code(url.substring(url.indexOf("authId=") + 7));
	}

	/** Idles the main looper until the condition holds, for at most 20 seconds. */
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** A KPCallback that records what it is told. */
	public static class Result implements KPCallback {
		public Object value;
		public int code;
		public KPException error;
		public int progress;
		private CountDownLatch done = new CountDownLatch(1);

		public void onSuccess(Object obj) {
			value = obj;
			done.countDown();
		}

		public void onFail(int respCode, KPException e, String responseStr) {
			code = respCode;
			error = e;
			done.countDown();
		}

		public void onProgress(long curr, long total) {
			progress++;
		}

		/** Waits for the answer and returns the value; fails on onFail. */
		public Object get() throws Exception {
			await();
			if (error != null) {
				fail(code + " " + error.getError());
			}
			return value;
		}

		/** Waits for the answer and returns the error, failing on success. */
		public KPException.NetError error() throws Exception {
			await();
			if (error == null) {
				fail("no error");
			}
			return error.getError();
		}

		private void await() throws Exception {
			assertTrue("timed out", done.await(20, TimeUnit.SECONDS));
		}
	}
}
