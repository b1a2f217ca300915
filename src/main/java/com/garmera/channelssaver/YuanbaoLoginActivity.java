/*
 * Runs a locked-down WebView in which the user signs in, then hands the resulting session cookie
 * back to the app. onCreate clears all cookies and loads the page only after that removal
 * completes, and handleNavigation keeps only https pages on an allow-list of login hosts inside
 * the view. Pressing the button validates the cookie, verifies it on a background thread, then
 * wipes web storage and cookies before storing the cookie on the application object and finishing
 * with RESULT_OK. The flags verifyingSession, pageLoadFailed, resultReturned and destroyed gate
 * every UI update made by page events, the button and back handling.
 */
package com.garmera.channelssaver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Transient WebView used only to obtain a verified Yuanbao session. */
public final class YuanbaoLoginActivity extends Activity {
    /**
     * Result key for a boolean true; the cookie itself never travels in the Intent, callers fetch
     * it from the application object.
     */
    static final String EXTRA_SESSION_READY = "yuanbao_session_ready";

    private static final String YUANBAO_URL = "https://yuanbao.tencent.com/";
    /**
     * After this delay finishWithSession runs even if the cookie-removal callback has not fired,
     * so returning never waits on it.
     */
    private static final long COOKIE_CLEAR_FALLBACK_MS = 1_500L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so verifications run one at a time; onDestroy calls shutdownNow on it.
     */
    private final ExecutorService verificationExecutor = Executors.newSingleThreadExecutor();

    private WebView webView;
    private TextView statusText;
    private ProgressBar progressBar;
    private Button useSessionButton;
    private CookieManager cookieManager;
    /**
     * Held as Object so the API 33 callback type appears only inside Api33Back.
     */
    private Object backCallback;
    /**
     * Non-null only between clearAndReturnSession posting it and finishWithSession or onDestroy
     * removing it.
     */
    private Runnable transferFallback;
    /**
     * True from the start of verification until it fails; while set, page events, load errors,
     * button taps and back leave the UI unchanged.
     */
    private boolean verifyingSession;
    /**
     * Both the fallback and the cookie-removal callback call finishWithSession, and this flag lets
     * only the first one act.
     */
    private boolean resultReturned;
    /**
     * Set by showLoadError; it switches the button from returning the session to reloading the
     * page.
     */
    private boolean pageLoadFailed;
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the login page out of screenshots and screen recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_yuanbao_login);

        webView = findViewById(R.id.yuanbaoWebView);
        statusText = findViewById(R.id.loginStatusText);
        progressBar = findViewById(R.id.loginProgress);
        useSessionButton = findViewById(R.id.useSessionButton);
        cookieManager = CookieManager.getInstance();

        configureWebView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallback = Api33Back.register(this, this::handleBack);
        }
        useSessionButton.setOnClickListener(v -> {
            // The same button either retries the page after a load error or submits the current
            // session.
            if (pageLoadFailed) {
                loadYuanbao();
            } else {
                returnCurrentSession();
            }
        });

        // Always begin from an empty login state so we never reuse another session.
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        // Removal is asynchronous, so loading waits for it; if the activity finished or was
        // destroyed meanwhile, webView is null or isFinishing is true and nothing loads.
        cookieManager.removeAllCookies(cleared -> {
            cookieManager.flush();
            if (!isFinishing() && webView != null) {
                loadYuanbao();
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // LOAD_NO_CACHE fetches every resource from the network rather than from the HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSaveFormData(false);
        settings.setGeolocationEnabled(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSafeBrowsingEnabled(true);
        // Static call, so it turns off remote debugging for every WebView in the process, not just
        // this one.
        WebView.setWebContentsDebuggingEnabled(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // During verification, clearWebData stops loading; this guard keeps the spinner
                // and the disabled button as they are.
                if (verifyingSession) {
                    return;
                }
                pageLoadFailed = false;
                progressBar.setVisibility(View.VISIBLE);
                useSessionButton.setText("完成连接");
                useSessionButton.setEnabled(true);
                statusText.setText("正在打开 " + visibleHost(url) + "…");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished still fires after a main-frame error, and skipping it here keeps
                // the error text and the reload button visible.
                if (pageLoadFailed || verifyingSession) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                // This checks only that some cookie string exists; whether it is usable is decided
                // in returnCurrentSession.
                String cookies = cookieManager.getCookie(YUANBAO_URL);
                String host = visibleHost(url);
                if (cookies == null || cookies.trim().isEmpty()) {
                    statusText.setText(host + " · 请完成登录");
                } else {
                    statusText.setText(host + " · 已检测到会话，点“完成连接”");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load the URL, while true cancels it.
                return handleNavigation(request.getUrl(), request.isForMainFrame());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Older overload with no frame information, so every URL is treated as main frame;
                // a URL that fails to parse is blocked.
                try {
                    return handleNavigation(Uri.parse(url), true);
                } catch (Exception ignored) {
                    return true;
                }
            }

            @Override
            public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error
            ) {
                // Errors from subresources are ignored; only a failed main document switches to
                // the reload state.
                if (request.isForMainFrame()) {
                    showLoadError("元宝登录页加载失败，请检查网络后重试");
                }
            }

            @Override
            public void onReceivedHttpError(
                    WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only main-frame responses with status 400 or higher count; a 404 on an image
                // does not.
                if (request.isForMainFrame() && errorResponse.getStatusCode() >= 400) {
                    showLoadError("元宝登录页暂时不可用，请稍后重试");
                }
            }
        });
    }

    private void loadYuanbao() {
        if (webView == null || isFinishing()) {
            return;
        }
        // Clearing the flag before loadUrl lets the new load's onPageFinished update the status
        // again.
        pageLoadFailed = false;
        useSessionButton.setText("完成连接");
        useSessionButton.setEnabled(true);
        webView.loadUrl(YUANBAO_URL);
    }

    private void showLoadError(String message) {
        // Like the page events, a load error must not re-enable the button while verifying.
        if (verifyingSession) {
            return;
        }
        pageLoadFailed = true;
        progressBar.setVisibility(View.GONE);
        statusText.setText(message);
        useSessionButton.setText("重新加载登录页");
        useSessionButton.setEnabled(true);
    }

    /**
     * Checks run in order: an https allow-listed host loads in place; any other subframe
     * navigation is dropped silently; any other main-frame https opens in an external app; the
     * weixin, mqq and mqqapi schemes go to fixed packages; everything else, such as http, is
     * blocked with a message.
     */
    private boolean handleNavigation(Uri uri, boolean mainFrame) {
        if (uri == null) {
            return true;
        }
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if ("https".equalsIgnoreCase(scheme) && isTencentLoginHost(host)) {
            return false;
        }
        if (!mainFrame) {
            return true;
        }
        if ("https".equalsIgnoreCase(scheme)) {
            openExternal(new Intent(Intent.ACTION_VIEW, uri));
            statusText.setText("已在外部浏览器打开非登录页面；元宝登录仍留在本页。");
            return true;
        }
        Intent loginIntent = approvedLoginIntent(uri, scheme);
        if (loginIntent != null) {
            openExternal(loginIntent);
            return true;
        }

        statusText.setText("为安全起见，已拦截未知跳转。");
        return true;
    }

    private void openExternal(Intent intent) {
        // BROWSABLE limits matches to activities that accept links; if none matches, startActivity
        // throws and the toast is shown instead.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivity(intent);
        } catch (Exception ignored) {
            Toast.makeText(this, "无法打开该登录步骤", Toast.LENGTH_SHORT).show();
        }
    }

    private static Intent approvedLoginIntent(Uri uri, String scheme) {
        if ("weixin".equalsIgnoreCase(scheme)) {
            // setPackage restricts the intent to that one package, so if it is missing,
            // openExternal shows its toast.
            return new Intent(Intent.ACTION_VIEW, uri).setPackage("com.tencent.mm");
        }
        if ("mqq".equalsIgnoreCase(scheme) || "mqqapi".equalsIgnoreCase(scheme)) {
            return new Intent(Intent.ACTION_VIEW, uri).setPackage("com.tencent.mobileqq");
        }
        return null;
    }

    private static boolean isTencentLoginHost(String host) {
        if (host == null) {
            return false;
        }
        // Locale.ROOT keeps lowercasing independent of the device language; matching is exact or
        // by a suffix with a leading dot, so a.yuanbao.tencent.com passes and xyuanbao.tencent.com
        // fails.
        String normalizedHost = host.toLowerCase(Locale.ROOT);
        return normalizedHost.equals("yuanbao.tencent.com")
                || normalizedHost.endsWith(".yuanbao.tencent.com")
                || normalizedHost.equals("ptlogin2.qq.com")
                || normalizedHost.endsWith(".ptlogin2.qq.com")
                || normalizedHost.equals("weixin.qq.com")
                || normalizedHost.equals("open.weixin.qq.com")
                || normalizedHost.endsWith(".open.weixin.qq.com")
                || normalizedHost.equals("login.weixin.qq.com");
    }

    private static String visibleHost(String url) {
        try {
            String host = Uri.parse(url).getHost();
            // Hosts off the allow-list are replaced by a fixed label, so the status line names
            // only allow-listed hosts.
            return isTencentLoginHost(host) ? host : "已拦截的未知站点";
        } catch (Exception ignored) {
            return "未知";
        }
    }

    private void returnCurrentSession() {
        if (verifyingSession) {
            return;
        }
        // An IllegalArgumentException from validation is treated as not yet logged in, and no
        // verification starts.
        String cookie = cookieManager.getCookie(YUANBAO_URL);
        String sessionCookie;
        try {
            sessionCookie = SphLinkResolver.validateTemporaryCookie(cookie);
        } catch (IllegalArgumentException exception) {
            statusText.setText("请先完成元宝登录");
            return;
        }

        verifyingSession = true;
        useSessionButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText("正在验证登录…");
        // Verification runs off the main thread, and both outcomes return to it through
        // runOnUiThread.
        verificationExecutor.execute(() -> {
            try {
                SphLinkResolver.verifyYuanbaoSession(sessionCookie);
                runOnUiThread(() -> {
                    // The activity may have been destroyed while verification ran, so its views
                    // are left untouched.
                    if (destroyed || isFinishing()) {
                        return;
                    }
                    statusText.setText("验证成功，正在返回…");
                    clearAndReturnSession(sessionCookie);
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (destroyed || isFinishing()) {
                        return;
                    }
                    // On failure the flag is cleared and the button re-enabled; the exception
                    // message is shown when it has text, otherwise a fixed message.
                    verifyingSession = false;
                    progressBar.setVisibility(View.GONE);
                    useSessionButton.setEnabled(true);
                    String message = exception.getMessage();
                    statusText.setText(
                            message == null || message.trim().isEmpty()
                                    ? "元宝登录验证失败，请重试"
                                    : message
                    );
                });
            }
        });
    }

    private void clearAndReturnSession(String sessionCookie) {
        clearWebData();
        transferFallback = () -> finishWithSession(sessionCookie);
        // The fallback is posted before removal starts, so whichever of the two fires first
        // finishes the activity.
        mainHandler.postDelayed(transferFallback, COOKIE_CLEAR_FALLBACK_MS);
        cookieManager.removeAllCookies(cleared -> {
            cookieManager.flush();
            finishWithSession(sessionCookie);
        });
    }

    private void finishWithSession(String sessionCookie) {
        // Blocks the second caller of the race and any call after finish.
        if (resultReturned || isFinishing()) {
            return;
        }
        resultReturned = true;
        if (transferFallback != null) {
            mainHandler.removeCallbacks(transferFallback);
            transferFallback = null;
        }
        ((ChannelsSaverApp) getApplication()).setTemporaryYuanbaoSession(sessionCookie, true);
        Intent result = new Intent().putExtra(EXTRA_SESSION_READY, true);
        setResult(RESULT_OK, result);
        finish();
    }

    private void clearWebData() {
        WebStorage.getInstance().deleteAllData();
        if (webView != null) {
            webView.stopLoading();
            webView.clearHistory();
            webView.clearFormData();
            webView.clearCache(true);
            webView.clearSslPreferences();
        }
    }

    private void handleBack() {
        // Back cannot leave during verification, so the cleanup in clearAndReturnSession always
        // gets to run.
        if (verifyingSession) {
            Toast.makeText(this, "正在验证并清理登录会话", Toast.LENGTH_SHORT).show();
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The callback registered in onCreate takes back only where the manifest enables
        // OnBackInvokedCallback; otherwise, on every version, back arrives here.
        handleBack();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // shutdownNow interrupts a running verification; its callbacks then find destroyed set and
        // do nothing.
        verificationExecutor.shutdownNow();
        if (transferFallback != null) {
            mainHandler.removeCallbacks(transferFallback);
            transferFallback = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) {
            Api33Back.unregister(this, backCallback);
            backCallback = null;
        }
        // Web data and cookies are also wiped when the user leaves without returning a session.
        clearWebData();
        if (cookieManager != null) {
            cookieManager.removeAllCookies(cleared -> cookieManager.flush());
        }
        if (webView != null) {
            // Setting webView to null makes a late cookie-removal callback from onCreate skip
            // loading.
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Holds the only references to API 33 back types and is called only behind SDK_INT checks.
     */
    private static final class Api33Back {
        static Object register(Activity activity, Runnable callback) {
            // Wraps the Runnable so the same handleBack serves both the new callback and
            // onBackPressed.
            OnBackInvokedCallback registered = () -> callback.run();
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    registered
            );
            return registered;
        }

        /**
         * The cast back is valid because the only Object ever stored in backCallback comes from
         * register.
         */
        static void unregister(Activity activity, Object registered) {
            activity.getOnBackInvokedDispatcher()
                    .unregisterOnBackInvokedCallback((OnBackInvokedCallback) registered);
        }
    }
}
