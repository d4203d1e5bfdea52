/*
 * Runs the usage example end to end against StandInServer. It registers an app and a user,
 * initialises the SDK and signs in. It then asks for the account info and waits for the callback.
 */
package cn.sybedor;

import static org.junit.Assert.assertTrue;

import cn.sybedor.android.sdk.KPManager;
import cn.sybedor.android.sdk.net.KPCallbackAdapter;
import cn.sybedor.client.model.SybedorUser;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.StandInServer;

/**
 * Runs the README's example as it stands there.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExampleTest {

	@Test
	public void example() throws Exception {
		StandInServer server = StandInServer.get();
		server.accounts.addApp("myAppKey", "myAppSecret");
		server.accounts.addUser("me@example.com", "myPassword");

		KPManager.init("myAppKey", "myAppSecret");
		// This sign-in blocks and returns before accountInfo is called, so the request already
		// carries the token.
		KPManager.getLoginHelper().xAccessToken("me@example.com", "myPassword");
		final CountDownLatch done = new CountDownLatch(1);
		// Only onSuccess counts the latch down. A failure or a missing answer therefore shows up
		// as the timeout at the await below, not as its own error.
		KPManager.getOpenAPI().accountInfo(new KPCallbackAdapter() {
			@Override
			public void onSuccess(Object obj) {
				SybedorUser user = (SybedorUser) obj;
				System.out.println(user.getUserName() + ": " + user.getQuotaUsed() + " bytes used");
				done.countDown();
			}
		});

		assertTrue(done.await(20, TimeUnit.SECONDS));
	}
}
