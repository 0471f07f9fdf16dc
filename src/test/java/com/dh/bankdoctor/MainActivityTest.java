/*
 * Robolectric tests of MainActivity, the screen that hosts the WebView, checked through shadows of
 * the WebView, dialogs, toasts and started intents. launch seeds the shared "config" preferences
 * before building the activity, and start relaunches with such saved pairs. The tests play the
 * WebView's callbacks by hand (titles, page finish, errors, link loads) and call the bridge object
 * registered as "wst" directly. They pin which titles hide the top bar and the back arrow, how
 * back navigation and load errors behave, how login and logout change config and cookies, and how
 * the two broadcasts are handled.
 */
package com.dh.bankdoctor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dh.bankdoctor.activity.MainActivity;
import com.dh.bankdoctor.fund.GestureEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static final String HOME = "https://www.app-site.example/mobile";
	MainActivity activity;
	WebView webview;
	ShadowWebView web;
	SharedPreferences config;

	/** Starts the app with the config that an earlier run left. */
	static MainActivity launch(String... config) {
		SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit();
		// Arguments are key, value pairs; an odd count throws on the last key.
		for (int i = 0; i < config.length; i += 2) {
			editor.putString(config[i], config[i + 1]);
		}
		editor.commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The page behind the JavaScript bridge "wst". */
	static MainActivity wst(MainActivity activity) {
		// Reads back whatever object the WebView has registered as "wst" and casts it to
		// MainActivity.
		return (MainActivity) shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("wst");
	}

	@Before
	public void setUp() {
		start();
	}

	void start(String... saved) {
		activity = launch(saved);
		webview = (WebView) activity.findViewById(R.id.webview);
		web = shadowOf(webview);
		config = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/** The page gets a title and finishes loading, as the WebView tells it. */
	void showPage(String title) {
		// As in a real load, the history entry exists before the title and finish callbacks fire.
		web.pushEntryToHistory(title);
		web.getWebChromeClient().onReceivedTitle(webview, title);
		web.getWebViewClient().onPageFinished(webview, title);
	}

	boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	String title() {
		return ((TextView) activity.findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void launchLoadsTheSiteWithBothBridges() {
		assertEquals(HOME, web.getLastLoadedUrl());
		assertSame(activity, web.getJavascriptInterface("wst"));
		assertSame(activity, web.getJavascriptInterface("appVersion"));
		assertFalse(shown(R.id.errer_linear));
		assertFalse(shown(R.id.textview));
	}

	@Test
	public void titleShowsLoadingDialogUntilThePageFinishes() {
		web.pushEntryToHistory("我的投资");
		web.getWebChromeClient().onReceivedTitle(webview, "我的投资");
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// The R.id.iv view ties the shown dialog to the layout CustomDialog inflates.
		assertNotNull(loading.findViewById(R.id.iv));
		assertEquals("我的投资", title());
		web.getWebViewClient().onPageFinished(webview, HOME);
		assertFalse(loading.isShowing());

		web.getWebChromeClient().onReceivedTitle(webview, "我的投资");
		loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// Progress reaching 100 closes the dialog too, with no onPageFinished call.
		web.getWebChromeClient().onProgressChanged(webview, 100);
		assertFalse(loading.isShowing());
	}

	@Test
	public void titlesHideTheTopBarAndTheBackArrow() {
		String[] titles = { "金融博士", "首页", "发现", "个人中心", "博士广场", "我的投资" };
		boolean[] topBar = { false, false, true, false, true, true };
		// Read by column: "发现" shows the top bar without the back arrow, while "我的投资" shows both.
		boolean[] backArrow = { false, false, false, true, false, true };
		for (int i = 0; i < titles.length; i++) {
			showPage(titles[i]);
			assertEquals(titles[i], title());
			// The title is the assertion message, so a failure names the page.
			assertEquals(titles[i], topBar[i], shown(R.id.rl_top));
			assertEquals(titles[i], backArrow[i], shown(R.id.back_img));
		}
	}

	@Test
	public void linkLoadsInTheSameWebViewAndAnotherSitesInTheBrowser() {
		// a redirect before the first title
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webview, HOME + "/index"));
		assertEquals(HOME + "/index", web.getLastLoadedUrl());
		showPage("我的投资");
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webview, HOME + "/buy"));
		assertEquals(HOME + "/buy", web.getLastLoadedUrl());
		// No activity was started, so same-site links never go to the browser.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// another site never gets the bridges
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webview, "https://other.example/"));
		// The last loaded URL is unchanged, so the other site opens only through an ACTION_VIEW
		// intent.
		assertEquals(HOME + "/buy", web.getLastLoadedUrl());
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://other.example/", browser.getDataString());
	}

	@Test
	public void backArrowGoesBackInTheHistory() {
		showPage("我的投资");
		web.setCanGoBack(true);
		activity.findViewById(R.id.back_img).performClick();
		assertEquals(1, web.getGoBackInvocations());
	}

	@Test
	public void backKeyGoesBackOrAsksForASecondPressOnTheMainPages() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		showPage("消息中心");
		web.setCanGoBack(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, web.getGoBackInvocations());

		showPage("发现");
		// On "发现" back does not step back even though canGoBack is still true; it shows the
		// press-again toast and keeps the activity open.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, web.getGoBackInvocations());
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backKeyWithNoHistoryLeavesTheScreen() {
		showPage("首页");
		web.setCanGoBack(false);
		// Sent as a full down and up pair through dispatchKeyEvent; whichever handler acts, the
		// screen must be finishing with no WebView back step.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals(0, web.getGoBackInvocations());
	}

	@Test
	public void loadErrorShowsTheErrorPanelUntilReload() {
		web.getWebViewClient().onReceivedError(webview, -2, "offline", HOME);
		assertEquals("加载失败", title());
		assertTrue(shown(R.id.errer_linear));
		assertTrue(shown(R.id.textview));
		assertTrue(((AnimationDrawable) activity.findViewById(R.id.errer_img).getBackground()).isRunning());
		assertEquals("请检查网络连接！", ShadowToast.getTextOfLatestToast());

		// Tapping the reload text reloads once and hides both error views again.
		activity.findViewById(R.id.textview).performClick();
		assertEquals(1, web.getReloadInvocations());
		assertFalse(shown(R.id.errer_linear));
		assertFalse(shown(R.id.textview));
	}

	@Test
	public void loginOpensGestureSetUpOnlyWithoutAGesturePassword() {
		// startFunction records islogin and username, and with no pattern stored under that name
		// it opens gesture set-up.
		wst(activity).startFunction("alice");
		assertEquals("true", config.getString("islogin", ""));
		assertEquals("alice", config.getString("username", ""));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(GestureEditActivity.class.getName(), next.getComponent().getClassName());

		// Once "bob" has a stored pattern, logging in as bob starts nothing.
		config.edit().putString("bob", "159").commit();
		wst(activity).startFunction("bob");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void logoutClearsLoginAndCookiesButKeepsTheGesturePassword() {
		// User alice, her gesture password "123", and a logged-in flag, as an earlier run would
		// leave them.
		start("username", "alice", "alice", "123", "islogin", "true");
		CookieManager.getInstance().setCookie(HOME, "JSESSIONID=1");
		wst(activity).stopFunction();
		assertFalse(CookieManager.getInstance().hasCookies());
		assertEquals("false", config.getString("islogin", ""));
		assertFalse(config.contains("username"));
		assertEquals("123", config.getString("alice", ""));

		// a user who logs in and saves a gesture password in this run keeps it too
		wst(activity).startFunction("bob");
		// Saved during this run, as GestureEditActivity would, to check that stopFunction keeps
		// gesture keys not present at launch.
		config.edit().putString("bob", "159").commit();
		wst(activity).stopFunction();
		assertEquals("159", config.getString("bob", ""));
		assertEquals("123", config.getString("alice", ""));
	}

	@Test
	public void broadcastActionNameClearsCookiesAndConfig() {
		start("username", "alice", "islogin", "true");
		CookieManager.getInstance().setCookie(HOME, "JSESSIONID=1");
		activity.sendBroadcast(new Intent("ACTION_NAME"));
		// Broadcast receivers run on the main looper, so it is idled before asserting.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(CookieManager.getInstance().hasCookies());
		// Unlike logout, the whole config is emptied, islogin included, instead of islogin being
		// set to "false".
		assertTrue(config.getAll().isEmpty());
	}

	@Test
	public void broadcastActionName8ClosesTheDialogReloadsAndToasts() {
		web.pushEntryToHistory("我的投资");
		web.getWebChromeClient().onReceivedTitle(webview, "我的投资");
		// The result extra becomes the toast text.
		activity.sendBroadcast(new Intent("ACTION_NAME8").putExtra("result", "支付成功"));
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog is the loading dialog the title callback opened.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, web.getReloadInvocations());
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionsMenuHasSettings() {
		// PopupMenu supplies a real Menu for onCreateOptionsMenu to inflate into.
		Menu menu = new PopupMenu(activity, webview).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("设置", menu.findItem(R.id.action_settings).getTitle());
	}

	@Test
	public void webLoderLoadsTheUrlWithCookiesAndConfigCleared() {
		start("username", "alice", "islogin", "true");
		CookieManager.getInstance().setCookie(HOME, "JSESSIONID=1");
		// Reached through the static getInstance, which must refer to the activity just started.
		MainActivity.getInstance().webLoder(HOME + "/news");
		assertEquals(HOME + "/news", web.getLastLoadedUrl());
		assertFalse(CookieManager.getInstance().hasCookies());
		assertFalse(config.contains("username"));
	}
}
