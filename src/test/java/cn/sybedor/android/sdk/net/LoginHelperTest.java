/*
 * Checks LoginHelper's blocking sign-in and registration calls against StandInServer. Tokens are
 * mapped back to users with accounts.userOfToken. A wrong password, a wrong verification code and
 * a second registration of the same address must each throw KPException with a specific NetError.
 */
package cn.sybedor.android.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.graphics.drawable.Drawable;

import cn.sybedor.TestSupport;
import cn.sybedor.android.sdk.KPManager;
import cn.sybedor.android.sdk.bean.KPAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginHelperTest {

	@Test
	public void passwordSignInGivesTheIssuedTokenAndRefusesAWrongPassword() throws Exception {
		StandInServer server = TestSupport.server();
		String user = TestSupport.newUser();
		// The issued token must belong to the user on the server, and a secret must also be
		// returned.
		KPAuth auth = KPManager.getLoginHelper().xAccessToken(user, TestSupport.PASSWORD);
		assertEquals(user, server.accounts.userOfToken(auth.getToken()));
		assertNotNull(auth.getSecret());
		try {
			KPManager.getLoginHelper().xAccessToken(user, "wrong-password");
			fail();
		} catch (KPException e) {
			assertEquals(KPException.NetError.login_fail, e.getError());
		}
	}

	@Test
	public void registerChecksTheCodeAndTheAddress() throws Exception {
		StandInServer server = TestSupport.server();
		LoginHelper helper = KPManager.getLoginHelper();
		final Drawable[] image = new Drawable[1];
		// The image is asserted right after load(), so the test expects the listener to be called
		// before load returns.
		new ImgLoader(helper.verCode(), new ImgLoader.ImgLoadListener() {
			public void onSuccess(Drawable img) {
				image[0] = img;
			}

			public void onFail(Exception e) {
				throw new AssertionError(e);
			}
		}).load();
		assertNotNull(image[0]);
		String user = "new" + System.nanoTime() + "@test.cn";
		assertEquals(KPException.NetError.wrong_verification_code, registerFails(helper, user, "0000"));

		// The code is read from the server for the auth id in a new verCode URL.
		KPAuth auth = helper.register(user, TestSupport.PASSWORD, TestSupport.verificationCode(helper.verCode()));
		assertEquals(user, server.accounts.userOfToken(auth.getToken()));
		// Registering the same address again with a valid code must fail with reg_fail.
		assertEquals(KPException.NetError.reg_fail, registerFails(helper, user, TestSupport.verificationCode(helper.verCode())));
	}

	/**
	 * Returns the NetError of the expected failure, or throws AssertionError if registration
	 * succeeded.
	 */
	private static KPException.NetError registerFails(LoginHelper helper, String user, String code) {
		try {
			helper.register(user, TestSupport.PASSWORD, code);
		} catch (KPException e) {
			return e.getError();
		}
		throw new AssertionError("registered");
	}

	@Test
	public void qqSignInSwapsTheQqTokenForAnAccessToken() throws Exception {
		StandInServer server = TestSupport.server();
		KPAuth auth = KPManager.getLoginHelper().loginByQQ("qq-access-token", "openid1");
		// The server names QQ users qq_ followed by the openid.
		assertEquals("qq_openid1", server.accounts.userOfToken(auth.getToken()));
	}
}
