/*
 * Hosts a single WebView that shows the mobile site and bridges it to native code: page script
 * calls the annotated methods, exposed under two interface names, to record a login, log out, pick
 * a photo or dial a number. Login state lives in the "config" preferences, where a key equal to
 * the username holds that user's gesture password beside the "username" and "islogin" keys. Four
 * broadcast receivers, registered in onCreate and unregistered in onDestroy, let other screens
 * wipe cookies and preferences, toggle the phone flag, or close the loading dialog and reload. The
 * WebView clients keep the title, top bar, back arrow and loading dialog in step with each
 * navigation.
 */
package com.dh.bankdoctor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.bankdoctor.R;
import com.dh.bankdoctor.fund.GestureEditActivity;
import com.dh.bankdoctor.view.CustomDialog;
import com.dh.bankdoctor.view.PhoneDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends Activity {

	private final Activity activity = this;
	private WebView webview;
	private SharedPreferences sharedPre;
	private SharedPreferences.Editor editor;
	private String fund_pwd = null;
	// 声明一个全局变量
	static MainActivity m_pinstance;
	private CustomDialog dialog;
	/**
	 * Changed only by the two phone receivers and read in getIntoSuo.
	 */
	boolean isphono = false;

	private String username;
	private ImageView back_img;
	private String url_back;
	private TextView title_tx;
	/**
	 * Last page title reported by the WebView clients; the back arrow and back key branch on it.
	 * It starts empty so its equals checks are safe before the first page arrives.
	 */
	private String title_back = "";
	private View errer_linear;
	private ImageView errer_img;
	private AnimationDrawable errer_anim;
	private RelativeLayout rl_top;
	private TextView textview;
	/**
	 * Time of the last back press on a top-level page. Starting at 0 makes the first press always
	 * show the toast, because the current millis minus 0 is far above 2000.
	 */
	private long firstTime = 0;
	private Cookie cookie1 = null;
	public  static final int TO_SELECT_PHOTO = 1;
	private String url1;
	private String url2;
	private ArrayList<String> loadHistoryUrls = new ArrayList<String>();
	/**
	 * Lets onReceivedTitle open at most one loading dialog until onPageFinished or progress 100
	 * closes it and resets the flag.
	 */
	private boolean isShowDialog = false;
	String isfund="false";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		m_pinstance = this;

		sharedPre = getSharedPreferences("config", MODE_PRIVATE);
		username = sharedPre.getString("username", "");

		editor = sharedPre.edit();
		dialog = new CustomDialog(this);
		// getIntoView must run before the listeners below, because it assigns back_img, textview
		// and the other views they use.
		getIntoView();

		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Without history the arrow does nothing; every title branch ends in goBack.
				if (webview.canGoBack()) {
					Log.i("title_back", title_back);
					if(title_back.equals("消息中心")){
						Log.i("消息中心=============","消息中心");
						webview.goBack();
					}else if (title_back.equals("我的投资")) {
						webview.goBack();
					}else{
						webview.goBack();
					}
					
				}
			}
		});

		textview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Retries the page and hides the error panel and retry text that onReceivedError
				// made visible.
				webview.reload();
				errer_linear.setVisibility(View.GONE);
				textview.setVisibility(View.GONE);
			}
		});
		// Registered only after the views, editor and dialog exist, since the receivers use all
		// three.
		setBroad();

		getIntoSuo();
	}



	private void getIntoSuo() {
		isfund=getIntent().getStringExtra("isfund");

		// 为空说明不是从资金页面跳转过来的，读取保存的手势密码和登录状态
		if (isfund==null) {
			sharedPre = getSharedPreferences("config", MODE_PRIVATE);
			// The stored username is itself the key of the gesture password, so a user saved as u1
			// has the password under key u1.
			fund_pwd = sharedPre.getString(sharedPre.getString("username", ""), "");
			String islogin1 = sharedPre.getString("islogin", "");
			if (fund_pwd!=""&&!isphono) {
				islogin1.equals("true");
			}
		}

	}

	/**
	 * Each filter carries one custom action that other screens broadcast; every registration here
	 * is undone in onDestroy.
	 */
	private void setBroad() {
		IntentFilter clearFilter = new IntentFilter();
		clearFilter.addAction("ACTION_NAME");
		registerReceiver(mClearReceiver, clearFilter);
		IntentFilter resultFilter = new IntentFilter();
		resultFilter.addAction("ACTION_NAME8");
		registerReceiver(mResultReceiver, resultFilter);
		IntentFilter phoneSetFilter = new IntentFilter();
		phoneSetFilter.addAction("ACTION_NAME3");
		registerReceiver(mPhoneSetReceiver, phoneSetFilter);
		IntentFilter phoneClearFilter = new IntentFilter();
		phoneClearFilter.addAction("ACTION_NAME4");
		registerReceiver(mPhoneClearReceiver, phoneClearFilter);
	}
	/**
	 * 收到ACTION_NAME3时设置isphono
	 */
	private BroadcastReceiver mPhoneSetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ACTION_NAME3")) {
				isphono = true;
			}
		}
	};

	/**
	 * 收到ACTION_NAME4时清除isphono
	 */
	private BroadcastReceiver mPhoneClearReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ACTION_NAME4")) {
				isphono = false;
			}
		}
	};

	/**
	 * 清除webView的cookie和之前保存的配置
	 */
	private BroadcastReceiver mClearReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ACTION_NAME")) {
				WebSettings set = webview.getSettings();
				set.setSavePassword(false);
				set.setSaveFormData(false);
				// The sync manager is created before CookieManager is used, as older WebView
				// versions require.
				CookieSyncManager.createInstance(context);
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();

				// clear drops every key, including all per-user gesture passwords, unlike
				// stopFunction, which keeps them.
				editor.clear();
				editor.commit();

			}
		}
	};
	/**
	 * 关闭对话框，刷新页面并提示结果
	 */
	private BroadcastReceiver mResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ACTION_NAME8")) {
				Log.i("============", "调用了");
				// The sender puts the message to show in the result extra; the dialog is closed
				// and the page reloaded before the toast appears.
				String result = intent.getStringExtra("result");
				dialog.close();
				webview.reload();
				Toast.makeText(MainActivity.this, result, Toast.LENGTH_LONG).show();
			}
		}
	};

	private void getIntoView() {
		rl_top = (RelativeLayout) findViewById(R.id.rl_top);
		errer_linear = findViewById(R.id.errer_linear);
		errer_img = (ImageView) findViewById(R.id.errer_img);
		back_img = (ImageView) findViewById(R.id.back_img);
		title_tx = (TextView) findViewById(R.id.title);
		webview = (WebView) findViewById(R.id.webview);
		// The same object is registered under two names, so page script reaches the
		// @JavascriptInterface methods through either one.
		webview.addJavascriptInterface(this, "wst");
		webview.addJavascriptInterface(this, "appVersion");
		webview.getSettings().setJavaScriptEnabled(true);
		// Every page is fetched from the network, never from the HTTP cache.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.getSettings().setAllowFileAccess(true);
		webview.getSettings().setAppCacheEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setDatabaseEnabled(true);
		textview = (TextView) findViewById(R.id.textview);
		setWebViewClient();

		// Loaded only after setWebViewClient, so even the first page passes through the clients.
		webview.loadUrl("https://www.app-site.example/mobile");
	}

	/**
	 * Called from page script on a WebView background thread, hence the hop to the UI thread. It
	 * marks the user logged in and, if no gesture password is stored under that name, opens the
	 * gesture setup screen.
	 */
	@JavascriptInterface
	public void startFunction(final String name) {

		// 使用这个方法是在这个方法里面直接写上要执行的代码即可
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				username = name;
				editor.putString("islogin", "true");
				editor.putString("username", name);
				editor.commit();
				//如果没保存手势密码需要进到保存手势密码页面
				if ("".equals(sharedPre.getString(username, ""))) {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, GestureEditActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	@JavascriptInterface
	public void stopFunction() {
		// 使用这个方法是在这个方法里面直接写上要执行的代码即可
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.i("boss", "退出================退出");
				WebSettings set = webview.getSettings();
				set.setSavePassword(false);
				set.setSaveFormData(false);
				CookieSyncManager.createInstance(MainActivity.this);
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();

				// The gesture password is read before "username" is removed and then written back
				// under the same key, so it survives logout.
				fund_pwd = sharedPre.getString(username, "");
				editor.remove("username");
				editor.commit();

				editor.putString("islogin", "false");
				editor.putString(username, fund_pwd);
				Log.i("boss", "username===" + sharedPre.getString(username, ""));
				editor.commit();
			}
		});
	}
	/**
	 * 选择图片
	 */
	@JavascriptInterface
	public void uploadPhoto() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(MainActivity.this, SelectPhotoActivity.class);
				// The chosen photo comes back through onActivityResult with request code
				// TO_SELECT_PHOTO, which is 1.
				startActivityForResult(intent, TO_SELECT_PHOTO);
			}
		});
	}

	/**
	 * 点击拨打人工服务
	 * 
	 */
	@JavascriptInterface
	public void toCustomerService(final String phone) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The phone number serves as both title and message. The positive button only
				// dismisses; the negative one dials.
				PhoneDialog.Builder phonedialog = new PhoneDialog.Builder(MainActivity.this);
				phonedialog.setMessage(phone);
				phonedialog.setTitle(phone);
				phonedialog.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				phonedialog.setNegativeButton("呼叫", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						// 拨号：激活系统的拨号组件
						intent.setAction(Intent.ACTION_CALL); // 设置动作
						intent.setData(Uri.parse("tel:" + phone)); // 设置数据
						startActivity(intent);
						dialog.dismiss();

					}
				});
				phonedialog.create().show();
			}
		});
	}

	private void setWebViewClient() {
		webview.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so the WebView shows no selection or
				// context menu.
				return true;
			}
		});
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("url=====", url);
				// Links to any other host open in an outside app; URLs with no host stay in this
				// WebView.
				String host = Uri.parse(url).getHost();
				if (host != null && !host.equals("www.app-site.example")) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
				// While the current page has the purchase title, the next in-site URL is also kept
				// in url2.
				if (title_back.equals("立即购买")) {
					url2 = url;
				}
				url1 = url;
				loadHistoryUrls.add(url);
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (view.getTitle() != null) {
					title_tx.setText(view.getTitle());
					title_back = view.getTitle();
					// Pages whose title is in this list get no top bar, and the next check hides
					// the back arrow for the top-level pages.
					if (view.getTitle().equals("金融博士") | view.getTitle().equals("金融博士登录") | view.getTitle().equals("首页") |
							view.getTitle().equals("个人中心") | view.getTitle().equals("金融博士注册")) {
						rl_top.setVisibility(View.GONE);

					} else {
						rl_top.setVisibility(View.VISIBLE);
					}
					if (view.getTitle().equals("金融博士") | view.getTitle().equals("发现") | view.getTitle().equals("首页") |
							view.getTitle().equals("博士广场")) {
						back_img.setVisibility(View.GONE);
					} else {
						back_img.setVisibility(View.VISIBLE);
					}
				}
				// Closes the loading dialog after every page load, whether or not the flag was
				// set, and resets the flag so the next title can show a new dialog.
				if (dialog != null) {
					dialog.close();
					isShowDialog = false;
					Log.i("aaa", "web加载完成显示对话框！！！！！！！！！！！！！！！onPageFinished");
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				title_tx.setText("加载失败");
				textview.setVisibility(View.VISIBLE);
				// The error image's background must be an AnimationDrawable, or this cast throws.
				errer_anim = (AnimationDrawable) errer_img.getBackground();
				errer_anim.start();
				errer_linear.setVisibility(View.VISIBLE);
				Toast.makeText(MainActivity.this, "请检查网络连接！", Toast.LENGTH_LONG).show();
			}

		});
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				activity.setTitle("loading...");
				// Progress runs from 0 to 100; only at 100, and only if a dialog is showing, is it
				// closed here.
				if (progress == 100) {

					if (isShowDialog) {
						dialog.close();
						isShowDialog = false;
					}

					Log.i("aaa", "web加载完成显示对话框！！！！！！！！！！！！！！！onProgressChanged");
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// The first title of a load opens the dialog; later titles leave it alone until
				// the flag is reset.
				if(!isShowDialog){
					dialog.createLoadingDialog().show();
					isShowDialog = true;
					Log.i("aaa", "web加载完成显示对话框！！！！！！！！！！！！！！！show");
				}

				url_back = webview.getUrl();
				Log.i("webview.getUrl()", webview.getUrl());

				title_tx.setText(title);
				title_back = title;
				// These title lists differ a little from those in onPageFinished, so whichever
				// callback runs last sets what stays visible.
				if (view.getTitle().equals("金融博士") | view.getTitle().equals("金融博士登录") | view.getTitle().equals("个人中心") | view.getTitle().equals("金融博士注册")) {
					rl_top.setVisibility(View.GONE);
				} else {
					rl_top.setVisibility(View.VISIBLE);
				}
				if (title.equals("金融博士") | title.equals("发现") | view.getTitle().equals("首页")) {
					back_img.setVisibility(View.GONE);
				} else {
					back_img.setVisibility(View.VISIBLE);
				}
			}
		});
		webview.setLongClickable(true);

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}


	@Override
	protected void onResume() {
		super.onResume();
		Log.i("onResume()", "onResume()+++++++++++++++++++++++++++++++++");

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each receiver was registered once in setBroad, so each is unregistered once here.
		unregisterReceiver(mClearReceiver);
		unregisterReceiver(mResultReceiver);
		unregisterReceiver(mPhoneSetReceiver);
		unregisterReceiver(mPhoneClearReceiver);
	}

	/**
	 * Posts the stored username as a UTF-8 form and keeps the client's cookie store in the static
	 * field for the next call, which clears it first. On a 200 reply the body is read and then
	 * dropped, and a JSESSIONID cookie is kept in cookie1. Any failure is only logged. The call
	 * blocks on the network, so it cannot run on the main thread.
	 */
	protected void getLogin() throws ClientProtocolException, IOException {

		HttpPost httpRequest = new HttpPost("https://www.app-site.example/wapVisitor/updateSession.htm");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userName", sharedPre.getString("username", "")));
		Log.i("boss", "session=name:" + sharedPre.getString("username", ""));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			DefaultHttpClient httpClient = new DefaultHttpClient();

			if (cookieStore != null) {
				// 清除原先的cookie
				cookieStore.clear();
				httpClient.setCookieStore(cookieStore);

			}

			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				StringBuilder builder = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
				for (String s = reader.readLine(); s != null; s = reader.readLine()) {
					builder.append(s);
				}
				// 然后取cookies
				cookieStore = httpClient.getCookieStore();

				List<Cookie> cookies = cookieStore.getCookies();
				Log.i("boss", "cookieString====" + cookies.size());
				if (!cookies.isEmpty()) {
					// The list is scanned from the end, each match overwriting cookie1, so the
					// lowest-index JSESSIONID wins: matches at 2 and 0 leave cookie 0.
					for (int i = cookies.size(); i > 0; i--) {
						Cookie cookie = cookies.get(i - 1);
						if (cookie.getName().equalsIgnoreCase("JSESSIONID")) {
							cookie1 = cookie;

						}

					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.i("boss", "获取cookie异常" + e.toString());
		}

	}

	/**
	 * 返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event with history is handled here; the rest go to the default
		// handling, which closes the activity.
		if (webview.canGoBack() && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (title_back.equals("首页") | (title_back.equals("发现") | (title_back.equals("个人中心")))) {
				// Example: a press at 10000 ms with firstTime 0 differs by 10000 > 2000, so it
				// toasts and stores 10000. A press at 11500 differs by 1500, so the app goes home
				// and the process exits.
				long secondTime = System.currentTimeMillis();
				if (secondTime - firstTime > 2000) {// 如果两次按键时间间隔大于2秒，则不退出
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
					firstTime = secondTime;// 更新firstTime
				} else {// 两次按键小于2秒时，退出应用
					Intent startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(startMain);
					System.exit(0);
				}
			} else if (title_back.equals("我的投资")) {
				webview.goBack();
			} else if (title_back.equals("消息中心")) {
				webview.goBack();
			} else {
				webview.goBack();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		// Consumes the back press so the activity stays open.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Static, so the cookie store is shared by all instances for the life of the process.
	 */
	private static CookieStore cookieStore = null;

	Cookie appCookie;

	public static MainActivity getInstance() {
		return m_pinstance;
	}

	/**
	 * Wipes cookies and every saved preference, loads the given URL, then leaves only islogin set
	 * to false, so the user is logged out locally.
	 */
	public void webLoder(String url) {
		System.out.println("123 " + url);
		WebSettings set = webview.getSettings();
		set.setSavePassword(false);
		set.setSaveFormData(false);
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

		webview.loadUrl(url);
		editor.clear();
		editor.commit();

		editor.putString("islogin", "false");
		editor.commit();
	}
}
