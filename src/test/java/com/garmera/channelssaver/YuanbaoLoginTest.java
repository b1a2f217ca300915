/*
 * Opens the login activity through MainActivity's connect button and then plays the WebView's part
 * by calling its WebViewClient callbacks directly. Sign-in is simulated by setting cookies through
 * CookieManager. The tests check the status line, the one button that either finishes the
 * connection or reloads the page, which URLs may load in place, back-gesture handling, and the
 * result handed back to MainActivity. Session verification runs off the main thread and reaches a
 * local service, so its outcomes are awaited through Waits.
 */
package com.garmera.channelssaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The login page, its guards, and the session it hands back to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class YuanbaoLoginTest {
    /**
     * Root page of the login site: the URL the page is expected to load first and the one cookies
     * are set for.
     */
    private static final String YUANBAO = "https://yuanbao.tencent.com/";

    private MainActivity main;
    private Intent loginIntent;
    private YuanbaoLoginActivity login;
    private WebView web;
    private WebViewClient client;
    private TextView status;
    private Button useSession;

    @Before
    public void openLoginFromMainActivity() {
        Waits.standIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.connectYuanbaoButton).performClick();
        loginIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(YuanbaoLoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        login = Robolectric.buildActivity(YuanbaoLoginActivity.class, loginIntent).setup().get();
        web = login.findViewById(R.id.yuanbaoWebView);
        // Robolectric does not load pages, so the tests call this client's callbacks themselves in
        // the order a WebView would.
        client = shadowOf(web).getWebViewClient();
        status = login.findViewById(R.id.loginStatusText);
        useSession = login.findViewById(R.id.useSessionButton);
    }

    /**
     * All cookies are cleared first, so each call replaces the session instead of adding to it.
     * setCookie takes one cookie per call, so the string is split on "; ".
     */
    private static void signIn(String cookie) {
        CookieManager cookies = CookieManager.getInstance();
        cookies.removeAllCookies(null);
        for (String pair : cookie.split("; ")) cookies.setCookie(YUANBAO, pair);
    }

    @Test
    public void signedInSessionIsVerifiedAndMainActivityShowsItConnected() {
        assertEquals(YUANBAO, shadowOf(web).getLastLoadedUrl());
        client.onPageStarted(web, YUANBAO, null);
        assertEquals("正在打开 yuanbao.tencent.com…", status.getText().toString());
        client.onPageFinished(web, YUANBAO);
        assertEquals("yuanbao.tencent.com · 请完成登录", status.getText().toString());
        signIn("hy_user=1024; hy_token=t0k3n");
        // A second page finish after the cookies are set is what makes the page notice the
        // session.
        client.onPageFinished(web, YUANBAO);
        assertEquals("yuanbao.tencent.com · 已检测到会话，点“完成连接”", status.getText().toString());

        useSession.performClick();
        Waits.until("the login page to finish", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Web cookies are wiped once the session is handed over; only the app object keeps the
        // cookie.
        assertNull("web cookies are wiped", CookieManager.getInstance().getCookie(YUANBAO));
        // Robolectric does not deliver activity results between separately built activities, so
        // the result is passed to MainActivity by hand.
        shadowOf(main).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertEquals("元宝已连接", ((TextView) main.findViewById(R.id.statusText)).getText().toString());
        assertEquals("已连接 · 仅本次运行",
                ((TextView) main.findViewById(R.id.yuanbaoSessionStatus)).getText().toString());
        assertEquals("hy_user=1024; hy_token=t0k3n",
                ((ChannelsSaverApp) main.getApplication()).getTemporaryYuanbaoCookie());
    }

    @Test
    public void sessionsThatAreNotSignedInOrFailTheCheckKeepThePageOpen() {
        // Without any cookie the click answers at once, without starting a verification.
        useSession.performClick();
        assertEquals("请先完成元宝登录", status.getText().toString());

        // A user cookie without a token passes the local check but fails verification, and the
        // button is re-enabled.
        signIn("hy_user=1024");
        useSession.performClick();
        Waits.untilText(status, "尚未检测到有效元宝登录，请先在网页中完成登录");
        assertTrue(useSession.isEnabled());

        // Here verification gets an incomplete response; the page stays open and no cookie reaches
        // the app.
        signIn("hy_user=0; hy_token=t0k3n");
        useSession.performClick();
        Waits.untilText(status, "元宝登录验证响应不完整，请稍后重试");
        assertFalse(login.isFinishing());
        assertNull(((ChannelsSaverApp) login.getApplication()).getTemporaryYuanbaoCookie());
    }

    @Test
    public void onlyLoginHostsLoadInPlace() {
        // Login hosts return false, so they load inside the WebView, both by string URL and by
        // request.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://xui.ptlogin2.qq.com/cgi-bin/login"));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://open.weixin.qq.com/connect", false)));
        // A host that only shares a suffix with the login site is not a login host; its main-frame
        // load goes to an external browser.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://xyuanbao.tencent.com/"));
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("已在外部浏览器打开非登录页面；元宝登录仍留在本页。", status.getText().toString());

        // A subframe load elsewhere is consumed and dropped, without opening anything.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://ads.example/frame", false)));
        assertNull("a subframe elsewhere is dropped", shadowOf(login).getNextStartedActivity());

        // This custom scheme is handed to one fixed package instead of any app that could claim
        // it.
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://dl/business/?t=login"));
        assertEquals("com.tencent.mm", shadowOf(login).getNextStartedActivity().getPackage());

        // intent: URLs are blocked outright, and the status says so.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://login#Intent;scheme=https;end"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("为安全起见，已拦截未知跳转。", status.getText().toString());
    }

    @Test
    public void mainFrameLoadErrorOffersAReloadExceptWhileVerifying() {
        // A subresource error and a subframe-style HTTP error are ignored, so the button keeps its
        // normal role.
        client.onReceivedError(web, request("https://yuanbao.tencent.com/static/app.js", false), null);
        client.onReceivedHttpError(web, request(YUANBAO, false), response(404));
        assertEquals("完成连接", useSession.getText().toString());

        client.onReceivedHttpError(web, request(YUANBAO, true), response(503));
        assertEquals("元宝登录页暂时不可用，请稍后重试", status.getText().toString());
        // After a main-frame failure, a later onPageFinished must not replace the error status,
        // and the button switches to reloading.
        client.onReceivedError(web, request(YUANBAO, true), null);
        client.onPageFinished(web, YUANBAO);
        assertEquals("元宝登录页加载失败，请检查网络后重试", status.getText().toString());
        assertEquals("重新加载登录页", useSession.getText().toString());

        web.loadUrl("about:blank");
        // In its reload role the button loads the root page again and then returns to its normal
        // label.
        useSession.performClick();
        assertEquals(YUANBAO, shadowOf(web).getLastLoadedUrl());
        assertEquals("完成连接", useSession.getText().toString());

        signIn("hy_user=1024");
        useSession.performClick();
        // While verification runs, a load error leaves the status and the disabled button alone;
        // the verification result decides what shows next.
        client.onReceivedError(web, request(YUANBAO, true), null);
        assertEquals("a load error waits for the verification", "正在验证登录…", status.getText().toString());
        assertFalse(useSession.isEnabled());
        Waits.untilText(status, "尚未检测到有效元宝登录");
        assertEquals("完成连接", useSession.getText().toString());
    }

    @Test
    public void backGoesBackInThePageIsRefusedWhileVerifyingElseCloses() {
        signIn("hy_user=1024");
        useSession.performClick();
        // Back during verification is refused with a toast, so the session cleanup is not skipped.
        pressBack(login);
        assertEquals("正在验证并清理登录会话", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        Waits.untilText(status, "尚未检测到有效元宝登录");

        // Two history entries give back one step to take; after it the page has no history left,
        // so the next back closes the activity.
        shadowOf(web).pushEntryToHistory(YUANBAO);
        shadowOf(web).pushEntryToHistory(YUANBAO + "chat");
        pressBack(login);
        assertFalse(web.canGoBack());
        assertFalse(login.isFinishing());

        pressBack(login);
        assertTrue(login.isFinishing());
    }

    /** What the system does on a back gesture: it invokes the window's top back callback. */
    static void pressBack(Activity activity) {
        // The callback runs at once on the calling thread, so its effect can be asserted right
        // away without idling the looper.
        activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher()
                .getTopCallback().onBackInvoked();
    }

    private static WebResourceResponse response(int status) {
        // Status code and reason are what the client can read; there are no headers or body.
        return new WebResourceResponse("text/html", "utf-8", status, "error", null, null);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary. The request claims a user gesture and no
        // redirect, and its headers are empty.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
