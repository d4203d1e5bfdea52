/*
 * Checks the login screen's local behaviour without any network. Every AsyncTask the screen starts
 * is captured in tasks instead of being run. Tests read texts, visibility and toasts after clicks,
 * and use the task count to tell whether a request was started. One test runs a captured task by
 * hand to see how the screen reports a failed verification image.
 */
package cn.sybedor.android.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.sybedor.TestSupport;
import cn.sybedor.android.kss.appmaster.OpenApiMaster;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class KPLoginViewTest {

	/** AsyncTasks the screen starts (requests); kept, never run. */
	private final List<Runnable> tasks = new ArrayList<Runnable>();
	private KPLoginView ui;

	@Before
	public void setUp() {
		// Must be installed before the activity is built, otherwise tasks started during setup
		// would run.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				tasks.add(r);
			}
		});
		ui = Robolectric.buildActivity(KPLoginView.class).setup().get();
	}

	private String text(int id) {
		return ((TextView) ui.findViewById(id)).getText().toString();
	}

	private void type(int id, String s) {
		((TextView) ui.findViewById(id)).setText(s);
	}

	private int visibility(int id) {
		return ui.findViewById(id).getVisibility();
	}

	private void click(int id) {
		ui.findViewById(id).performClick();
	}

	@Test
	public void opensInLoginMode() {
		int[] ids = {R.id.kp_login_title_register, R.id.activity_select_login_layout, R.id.activity_select_login_qqlogin,
				R.id.activity_login_register_id_title, R.id.edittext_username, R.id.edittext_password, R.id.button_login,
				R.id.activity_login_register_id_legal, R.id.relativelayout_verCode, R.id.verText, R.id.verImg};
		for (int id : ids) {
			assertNotNull(ui.findViewById(id));
		}
		assertEquals("登录", text(R.id.button_login));
		assertEquals("注册", text(R.id.kp_login_title_register));
		assertEquals("登录帐号", ui.getTitle().toString());
		assertEquals(View.GONE, visibility(R.id.relativelayout_verCode));
		assertEquals(View.VISIBLE, visibility(R.id.activity_select_login_layout));
	}

	/**
	 * An unchanged task count proves that local validation stopped the request. The latest toast
	 * must carry the expected message.
	 */
	private void assertRejected(String user, String pwd, String msg) {
		int n = tasks.size();
		type(R.id.edittext_username, user);
		type(R.id.edittext_password, pwd);
		click(R.id.button_login);
		assertEquals(msg, ShadowToast.getTextOfLatestToast());
		assertEquals(n, tasks.size());
	}

	@Test
	public void badInputShowsMessageAndSendsNothing() {
		assertRejected("abc", "123456", "账号格式不符合邮箱格式!");
		assertRejected("abc@qq.com", "12345", "密码长度必须在6-32位之间!");
		// 33 characters, one over the upper limit of 32, mirroring the 5-character case below the
		// limit of 6.
		assertRejected("abc@qq.com", "123456789012345678901234567890123", "密码长度必须在6-32位之间!");
		// In register mode the image request is already queued before assertRejected records n, so
		// the unchanged count still holds for the code check.
		click(R.id.kp_login_title_register);
		type(R.id.verText, "123");
		assertRejected("abc@qq.com", "123456", "验证码不正确!");
	}

	@Test
	public void switchesToRegisterAndBack() {
		click(R.id.kp_login_title_register);
		assertEquals("登录", text(R.id.kp_login_title_register));
		assertEquals("注册", text(R.id.button_login));
		assertEquals("仅支持邮箱注册", text(R.id.activity_login_register_id_title));
		assertTrue(text(R.id.activity_login_register_id_legal).contains("用户协议"));
		assertEquals("注册帐号", ui.getTitle().toString());
		assertEquals(View.VISIBLE, visibility(R.id.relativelayout_verCode));
		assertEquals(View.GONE, visibility(R.id.activity_select_login_layout));
		// The only task queued is the request for the verification image, started by the switch.
		assertEquals(1, tasks.size()); // 验证码图片的请求

		click(R.id.kp_login_title_register);
		assertEquals("注册", text(R.id.kp_login_title_register));
		assertEquals("登录", text(R.id.button_login));
		// Switching back empties the register-only texts instead of leaving them visible.
		assertEquals("", text(R.id.activity_login_register_id_title));
		assertEquals("", text(R.id.activity_login_register_id_legal));
		assertEquals("登录帐号", ui.getTitle().toString());
		assertEquals(View.GONE, visibility(R.id.relativelayout_verCode));
		assertEquals(View.VISIBLE, visibility(R.id.activity_select_login_layout));
	}

	@Test
	public void failedVerificationImageIsToldAndNotFetchedAgain() throws Exception {
		click(R.id.kp_login_title_register);
		// The captured task is run on the test thread against a closed port. The finally restores
		// the static URL so later tests are unaffected.
		KPManager.init(TestSupport.APP_KEY, TestSupport.APP_SECRET);
		String url = OpenApiMaster.ServerUrlForOpenApi;
		OpenApiMaster.ServerUrlForOpenApi = TestSupport.closedHost() + "/open";
		try {
			tasks.get(0).run();
		} finally {
			OpenApiMaster.ServerUrlForOpenApi = url;
		}
		assertEquals(KPException.parse(KPException.NetError.net_error).getErrorInfo(), ShadowToast.getTextOfLatestToast());
		// The failure shows a net_error toast and queues no second image request.
		assertEquals(1, tasks.size());
	}

	@Test
	public void suggestsMailAddresses() {
		// Typing a bare name fills the adapter with name@domain for each domain in the configured
		// array, in the same order.
		type(R.id.edittext_username, "abc");
		String[] domains = ui.getResources().getStringArray(R.array.array_suppotedmail);
		ListAdapter adapter = ((AutoCompleteTextView) ui.findViewById(R.id.edittext_username)).getAdapter();
		assertEquals(domains.length, adapter.getCount());
		for (int i = 0; i < domains.length; i++) {
			assertEquals("abc@" + domains[i], adapter.getItem(i).toString());
		}
	}

	@Test
	public void qqButtonStartsQQSignIn() {
		click(R.id.activity_select_login_qqlogin);
		Intent started = shadowOf(ui).getNextStartedActivity();
		// The QQ button starts TAuthView with the client_id and target extras the screen supplies.
		assertEquals(TAuthView.class.getName(), started.getComponent().getClassName());
		assertEquals("YOUR_QQ_CLIENT_ID", started.getStringExtra("client_id"));
		assertEquals("_self", started.getStringExtra("target"));
		assertNotNull(ui.kpReceiver);
		// A receiver for com.tencent.auth.BROWSER must be registered so that the QQ result can
		// come back to the screen.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("com.tencent.auth.BROWSER")));
	}
}
