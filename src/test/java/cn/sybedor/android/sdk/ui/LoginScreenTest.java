/*
 * Runs the real login screen against StandInServer with background requests allowed to finish.
 * TestSupport.until idles the main looper while waiting. Success is observed through the screen
 * finishing and its action_kp_auth broadcast. Failure is observed through the latest toast and the
 * cleared password field.
 */
package cn.sybedor.android.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sybedor.TestSupport;
import cn.sybedor.android.sdk.KPManager;
import cn.sybedor.android.sdk.R;
import cn.sybedor.android.sdk.net.KPException;

import com.tencent.tauth.TAuthView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stub.server.StandInServer;

/**
 * 登录界面端到端: 输入, 点击, 等后台请求对替代服务器完成
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

	private StandInServer server;
	private KPLoginView ui;

	@Before
	public void setUp() throws Exception {
		// The server and SDK are set up before the activity is built, so the screen's requests
		// reach StandInServer.
		server = TestSupport.server();
		ui = Robolectric.buildActivity(KPLoginView.class).setup().get();
	}

	private void type(int id, String s) {
		((TextView) ui.findViewById(id)).setText(s);
	}

	private void submit(String user, String pwd) {
		type(R.id.edittext_username, user);
		type(R.id.edittext_password, pwd);
		ui.findViewById(R.id.button_login).performClick();
	}

	/** Waits for the screen to finish and returns the user of the token it broadcast. */
	private String authorisedUser() throws Exception {
		TestSupport.until(new Callable<Boolean>() {
			public Boolean call() {
				return ui.isFinishing();
			}
		});
		// The first action_kp_auth broadcast must be limited to this app's package and carry a
		// secret. Its token is mapped back to a user on the server.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("action_kp_auth".equals(i.getAction())) {
				assertEquals(ui.getPackageName(), i.getPackage());
				assertNotNull(i.getStringExtra("kp_access_secret"));
				return server.accounts.userOfToken(i.getStringExtra("kp_access_token"));
			}
		}
		throw new AssertionError("no auth broadcast");
	}

	@Test
	public void wrongPasswordIsToldAndClearedThenTheRightOneSignsIn() throws Exception {
		String user = TestSupport.newUser();
		submit(user, "wrong-password");
		TestSupport.until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		// The failure toast uses login_fail's message and the password field is emptied, while the
		// same screen stays usable for the next submit.
		assertEquals(KPException.parse(KPException.NetError.login_fail).getErrorInfo(), ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) ui.findViewById(R.id.edittext_password)).getText().toString());

		submit(user, TestSupport.PASSWORD);
		assertEquals(user, authorisedUser());
	}

	@Test
	public void registersWithTheVerificationCode() throws Exception {
		ui.findViewById(R.id.kp_login_title_register).performClick();
		final ImageView img = (ImageView) ui.findViewById(R.id.verImg);
		// The verification image request must finish before a code is typed.
		TestSupport.until(new Callable<Boolean>() {
			public Boolean call() {
				return img.getDrawable() != null;
			}
		});
		// 取新验证码: 界面所取的auth id无从得知, 新的替换助手中的那个
		type(R.id.verText, TestSupport.verificationCode(KPManager.getLoginHelper().verCode()));
		// nanoTime makes the address new on each run, so registration cannot hit reg_fail.
		String user = "new" + System.nanoTime() + "@test.cn";
		submit(user, TestSupport.PASSWORD);
		assertEquals(user, authorisedUser());
	}

	@Test
	public void qqSignInEndsInTheAuthBroadcast() throws Exception {
		ui.findViewById(R.id.activity_select_login_qqlogin).performClick();
		// Building TAuthView from the intent the screen started completes the QQ step, which must
		// end in the auth broadcast for a qq_ user.
		Robolectric.buildActivity(TAuthView.class, shadowOf(ui).getNextStartedActivity()).setup();
		assertTrue(authorisedUser().startsWith("qq_"));
	}

	@Test
	public void failedQQOpenidIsTold() throws Exception {
		ui.findViewById(R.id.activity_select_login_qqlogin).performClick();
		// An empty access_token must produce a net_error toast and leave the screen open.
		ui.sendBroadcast(new Intent("com.tencent.auth.BROWSER").setPackage(ui.getPackageName()).putExtra("access_token", ""));
		TestSupport.until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals(KPException.parse(KPException.NetError.net_error).getErrorInfo(), ShadowToast.getTextOfLatestToast());
		assertFalse(ui.isFinishing());
	}
}
