/*
 * Shows an email and password form that switches between login and register modes, checks the
 * input, then calls KPManager's login helper on an AsyncTask background thread. On success it
 * broadcasts the returned KPAuth with Util.broadcastAuth and finishes. Register mode also shows a
 * verification-code image that is fetched through ImgLoader. Email autocomplete suggestions are
 * rewritten in place as the user types. The QQ button hands off to QQLoginHelpler, which stores
 * its receiver in kpReceiver so onDestroy can unregister it; failed requests go through reset and
 * showMsg.
 */
package cn.sybedor.android.sdk.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sybedor.android.sdk.KPConstants;
import cn.sybedor.android.sdk.KPManager;
import cn.sybedor.android.sdk.bean.KPAuth;
import cn.sybedor.android.sdk.net.ImgLoader;
import cn.sybedor.android.sdk.net.ImgLoader.ImgLoadListener;
import cn.sybedor.android.sdk.net.KPException;
import cn.sybedor.android.sdk.util.Util;
import cn.sybedor.android.sdk.util.Util.ResType;

import java.util.ArrayList;

/**
 * 用于快盘登录或注册的Activity
 *
 */
public class KPLoginView extends Activity implements OnClickListener {
	/**
	 * 广播快盘认证信息的Intent Action
	 */
	public static final String ACTION_KP_AUTH = KPConstants.ACTION_KP_AUTH;
	
	/**
	 * 表示登录界面
	 */
	public static final int MODE_LOGIN = 240;
	/**
	 * 表示注册界面
	 */
	public static final int MODE_REGISTER = 255;
	
	/**
	 * Holds MODE_LOGIN or MODE_REGISTER; onClick, checkInput and reset branch on it.
	 */
	private int mode;
	/**
	 * True while the register form is shown; the title button flips it together with mode, so the
	 * two must always change as a pair.
	 */
	private boolean isLogin = false;
	
	private Button okBtn;
	private Button notRegBtn;
    private AutoCompleteTextView usernameView;
    private TextView pwdView;
    private TextView titleView;
    private TextView verView;
    private ImageView verImg;
    private TextView legalView;
    private View verLine;
    private View qqBtn;
    
    
    private View qqLayout;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Every resource is resolved by name through Util.getResourceID, so layouts, ids and
    	// strings must exist under exactly these names.
    	setContentView(Util.getResourceID(this, "kp_activity_login", ResType.layout));
    	
    	init();
    }
    
    private void init(){
    	//登录或注册选项卡
    	notRegBtn = (Button) findViewById(Util.getResourceID(this, "kp_login_title_register", ResType.id));
    	
    	qqBtn = findViewById(Util.getResourceID(this, "activity_select_login_qqlogin", ResType.id));
    	qqLayout = findViewById(Util.getResourceID(this, "activity_select_login_layout", ResType.id));
    	
    	//title
        titleView = (TextView) findViewById(Util.getResourceID(this, "activity_login_register_id_title", ResType.id));
        usernameView = (AutoCompleteTextView) findViewById(Util.getResourceID(this, "edittext_username", ResType.id));
        pwdView = (TextView) findViewById(Util.getResourceID(this, "edittext_password", ResType.id));
        okBtn = (Button) findViewById(Util.getResourceID(this, "button_login", ResType.id));
        legalView = (TextView) findViewById(Util.getResourceID(this, "activity_login_register_id_legal", ResType.id));
        verView = (TextView) findViewById(Util.getResourceID(this, "verText", ResType.id));
        verImg = (ImageView) findViewById(Util.getResourceID(this, "verImg", ResType.id));
        verLine = findViewById(Util.getResourceID(this, "relativelayout_verCode", ResType.id));
        // Must come after usernameView is found, because it attaches the adapter and the text
        // watcher to that view.
        initAutoComplete();
        
        // Always starts in login mode, so the branch below sets the login texts and hides the
        // verification row.
        mode = MODE_LOGIN;
        //默认为登录
        if (mode == MODE_LOGIN) {
			titleView.setText("");
			legalView.setText("");
			okBtn.setText(Util.getResourceID(this, "login", ResType.string));
			verLine.setVisibility(View.GONE);
			setTitle(Util.getResourceID(this, "title_login", ResType.string));
		}

        //添加至用户点击事件
        okBtn.setOnClickListener(this);
        notRegBtn.setOnClickListener(this);
        qqBtn.setOnClickListener(this);
    }
    
    /**
     * 邮箱补全的List
     */
    private ArrayList<StringBuilder> supportMailList = new ArrayList<StringBuilder>();
    /**
     * The adapter is backed by the same mutable StringBuilder list that textWatcher edits in
     * place, so suggestions follow the typed prefix without rebuilding the adapter.
     */
    private void initAutoComplete(){
    	initSupportMailArray();
    	ArrayAdapter<StringBuilder> adapter = new ArrayAdapter<StringBuilder>(
    			this,
    			Util.getResourceID(this, "kp_dropdown_item_1line", ResType.layout),
    			supportMailList);
    	usernameView.setAdapter(adapter);
    	adapter.notifyDataSetChanged();
    	usernameView.addTextChangedListener(textWatcher);
    }
    
    TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String userinput = s.toString();

			// Only the text before the first '@' is kept, so a partly typed domain is dropped and
			// each suggestion keeps its own domain.
			int nFind = userinput.indexOf("@");
			if (-1 != nFind)
				userinput = userinput.substring(0, nFind);

			int nCount = supportMailList.size();
			for (int i = 0; i < nCount; i++) {
				StringBuilder string = supportMailList.get(i);
				int nPos = string.indexOf("@");
				// Each entry holds exactly one '@', because the inserted prefix never contains
				// one, so deleting up to it leaves "@domain" before the new prefix is inserted.
				string.delete(0, nPos);
				string.insert(0, userinput);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
    
    private void initSupportMailArray(){
    	String mailarray[]= getResources().getStringArray(Util.getResourceID(this, "array_suppotedmail", ResType.array));
		for(int i = 0; i < mailarray.length;i++)
		{
			// Entries start as "@" plus a domain, which onTextChanged relies on to find where to
			// split.
			supportMailList.add(new StringBuilder("@").append(mailarray[i]));
		}
    }
    
    /**
     * Requests the code image URL off the UI thread, and ImgLoader's callback posts the drawable
     * to verImg on the UI thread. Request errors are toasted, while image load errors are only
     * printed.
     */
    private void doSetImg(){
    	new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String url = KPManager.getLoginHelper().verCode();
					new ImgLoader(url, new ImgLoadListener(){
						@Override
						public void onSuccess(final Drawable img) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									verImg.setImageDrawable(img);
								}
							});
						}
						@Override
						public void onFail(Exception e) {
							e.printStackTrace();
						}
					}).load();
				} catch (KPException e) {
					showMsg(e.getErrorInfo());
				}

				return null;
			}
		}.execute();
    }
    
    /**
     * 清除密码和验证码
     */
    private void reset(){
    	// Posted to the UI thread because the AsyncTask catch blocks call it. In register mode it
    	// also loads a new code image and clears the typed code.
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pwdView.setText("");
				
		        if (mode == MODE_REGISTER) {
		        	doSetImg();
		            verView.setText("");
				}
			}
		});
    }

	@Override
	public void onClick(View v) {
		// Ids are resolved by name on each click and compared with the clicked view's id.
		int button_login_id = Util.getResourceID(this, "button_login", ResType.id);
		int button_register_id = Util.getResourceID(this, "kp_login_title_register", ResType.id);
		int qq_login_id = Util.getResourceID(this, "activity_select_login_qqlogin", ResType.id);
		if (v.getId() == button_login_id) {
			//登录按钮或者注册按钮
			final String username = usernameView.getText().toString().trim();
			final String pwd = pwdView.getText().toString().trim();
			final String verCode = verView.getText().toString().trim();
			
			// checkInput reads the fields again itself; the trimmed values captured above are the
			// ones sent.
			if (checkInput()) {
				if (mode == MODE_LOGIN) {
					doLogin(username, pwd);
				} else {
					doRegister(username, pwd, verCode);
				}
			}
		} else if (v.getId() == button_register_id) {
			// When the register form is showing, this restores the login texts, hides the
			// verification row and shows the QQ layout. Otherwise it switches to register, with
			// link-enabled legal text, a visible code row, a first image load and the QQ layout
			// hidden.
			if (isLogin) {
				titleView.setText("");
				legalView.setText("");
				notRegBtn.setText(Util.getResourceID(this, "register", ResType.string));
				okBtn.setText(Util.getResourceID(this, "login", ResType.string));
				verLine.setVisibility(View.GONE);
				setTitle(Util.getResourceID(this, "title_login", ResType.string));
				qqLayout.setVisibility(View.VISIBLE);
				mode = MODE_LOGIN;
				isLogin = false;
			} else {
				notRegBtn.setText( Util.getResourceID(this, "login", ResType.string));
				titleView.setText(Util.getResourceID(this, "register_only_email", ResType.string));
				legalView.setMovementMethod(LinkMovementMethod.getInstance());
				legalView.setText(Html.fromHtml(getString(Util.getResourceID(
						this, "press_register_agree_legal", ResType.string))));
				okBtn.setText(Util.getResourceID(this, "register", ResType.string));
				verLine.setVisibility(View.VISIBLE);
				setTitle(Util.getResourceID(this, "title_register", ResType.string));
				
	            doSetImg();
				qqLayout.setVisibility(View.GONE);
				// Tapping the image fetches a new code. The listener is set again each time
				// register mode is entered, replacing the previous one.
				verImg.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View view) {
						doSetImg();
					}
				});
				mode = MODE_REGISTER;
				isLogin = true;
			}
		} else if(v.getId() == qq_login_id){
			// Passes this activity because the helper casts its context to KPLoginView to register
			// its receiver.
			new QQLoginHelpler(this).doLogin();
		}
	}
	
	private boolean checkInput(){
		String username = usernameView.getText().toString().trim();
		String pwd = pwdView.getText().toString().trim();
		String verCode = verView.getText().toString().trim();
		
		String regex = "([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}";
		if (!username.matches(regex)) {
			showMsg("账号格式不符合邮箱格式!");
			return false;
		}
		
		// Uses the trimmed length; 6 and 32 are both accepted, so "abcde" with 5 characters is
		// rejected.
		if (pwd.length() > 32 || pwd.length() < 6) {
			showMsg("密码长度必须在6-32位之间!");
			return false;
		}
		
		if(mode == MODE_REGISTER){
			// Only register mode needs the code: exactly 4 characters after trimming, with no
			// check on the content.
			if(verCode.length()!=4){
				showMsg("验证码不正确!");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * On success it broadcasts the auth and closes the activity; on KPException it clears the
	 * password, reloads the code image and toasts the error so the user can retry.
	 */
	private void doRegister(final String username, final String pwd, final String verCode){
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				try {
					KPAuth auth = KPManager.getLoginHelper().register(username, pwd, verCode);
					Util.broadcastAuth(KPLoginView.this, auth);
					finish();
				} catch (KPException e) {
					reset();
					showMsg(e.getErrorInfo());
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * Posts the toast to the UI thread so the background tasks can call it directly.
	 */
	private void showMsg(final String msg){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(KPLoginView.this, msg, Toast.LENGTH_SHORT).show();
				}
			});
	}
	
	private void doLogin(final String username,final String pwd){
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Swaps the email and password for a KPAuth; the failure path below is the
					// same as in doRegister.
					KPAuth auth = KPManager.getLoginHelper().xAccessToken(username, pwd);
					Util.broadcastAuth(KPLoginView.this, auth);
					finish();
				} catch (KPException e) {
					reset();
					showMsg(e.getErrorInfo());
				}
				return null;
			}
		}.execute();
	}

	
	/**
	 * Set by QQLoginHelpler after it registers its receiver; it stays null if QQ login never
	 * started.
	 */
	public BroadcastReceiver kpReceiver;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws for a null or unregistered receiver, and that exception is
			// caught here.
			unregisterReceiver(kpReceiver);
		} catch (Exception e) {
			//阻止在registerReceiver前抛出异常
		}
	}
}
