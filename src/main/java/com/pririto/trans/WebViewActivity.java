/*
 * Shows one web page inside the app: the static start helpers put a URL, a title and two flags
 * into intent extras, and onCreate reads them back from the saved state or the intent, finds the
 * views, then binds clients and settings and loads the URL through Utils.loadUrlWithSign. A chrome
 * client drives the progress bar and replaces the title with the page's own. Unless the
 * system-view flag is set, a WebViewClient diverts mailto/geo/tel links and blocks "cword" URLs.
 * Page scripts reach js2app through the "kdcy" bridge, where an "accountdeleted" command from a
 * page on APP_HOST clears account and agreement state and ends the process.
 */
package com.pririto.trans;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.translate.xuedianba.R;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririto.trans.bean.Event;
import com.pririto.trans.bean.SettingConfig;
import com.pririto.trans.util.Logger;
import com.pririto.trans.util.Utils;
import com.umeng.commonsdk.UMConfigure;

/**
 * 网页浏览
 */
public class WebViewActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "WebViewActivity";
    /**
     * These keys are shared by the start helpers, initData and onSaveInstanceState, so a recreated
     * activity restores exactly what it was started with.
     */
    private static final String EXTRA_URL = "URL_KEY";
    private static final String EXTRA_TITLE = "TITLE_KEY";
    private static final String EXTRA_CAN_USE_WITHOUT_AGREEMENT = "EXTRA_CAN_USE_WITHOUT_AGREEMENT";
    /**
     * Stored as an int, and only the value 1 turns openUrlUseSystemView on.
     */
    private static final String EXTRA_UseSystemView = "EXTRA_UseSystemView";
    /**
     * Compared with the host of the page currently shown before an account-deletion command is
     * obeyed.
     */
    private static final String APP_HOST = "trans.app.example";
    private WebView mWebView;
    private ProgressBar mProgress;
    private String mUrl;
    private String mTitle;
    private TextView mTitleView;
    /**
     * Reported to BaseActivity through the canUseWithoutAgreement() override; all three legal-page
     * helpers set it to true.
     */
    private boolean canUseWithoutAgreement;
    /**
     * When true, no WebViewClient is installed, so the WebView's default handling decides where
     * clicked links open.
     */
    private boolean openUrlUseSystemView;

    /**
     * Does nothing on a null context or an empty URL, and any exception from startActivity is
     * logged instead of thrown; the two flags stay absent and read as false.
     */
    public static void start(Context context, String title, String url) {
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Intent intent = new Intent(context, WebViewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_URL, url);
            bundle.putString(EXTRA_TITLE, title);
            intent.putExtras(bundle);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Unlike start, startActivity is called without a try/catch here, so its errors reach the
     * caller.
     */
    public static void startAppPrivacyView(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, WebViewActivity.class);
        Bundle bundle = new Bundle(4);
        bundle.putString(EXTRA_URL, "https://legal.example/agreement_privacy.html");
        bundle.putString(EXTRA_TITLE, "隐私政策");
        bundle.putBoolean(EXTRA_CAN_USE_WITHOUT_AGREEMENT, true);
        bundle.putInt(WebViewActivity.EXTRA_UseSystemView, 1);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * No EXTRA_UseSystemView is put here, so getInt returns 0 and the custom WebViewClient is
     * used.
     */
    public static void startAppUserAgreementView(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, WebViewActivity.class);
        Bundle bundle = new Bundle(3);
        bundle.putString(EXTRA_URL, "https://legal.example/agreement_user.html");
        bundle.putString(EXTRA_TITLE, "用户协议");
        bundle.putBoolean(EXTRA_CAN_USE_WITHOUT_AGREEMENT, true);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void startSdkInfoView(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, WebViewActivity.class);
        Bundle bundle = new Bundle(4);
        bundle.putString(EXTRA_URL, "https://legal.example/sdk_info.html");
        bundle.putString(EXTRA_TITLE, "第三方信息共享清单");
        bundle.putBoolean(EXTRA_CAN_USE_WITHOUT_AGREEMENT, true);
        bundle.putInt(WebViewActivity.EXTRA_UseSystemView, 1);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        supportSlideBack();
        // Saved state wins over the intent because it holds the same keys. initData and initView
        // must run before bindView, which reads mUrl, mTitle and the flags and uses the views.
        initData(null != savedInstanceState ? savedInstanceState : getIntent().getExtras());
        initView();
        bindView();
    }

    private void initData(Bundle bundle) {
        // With a null bundle the fields stay null/false, and a null mUrl is still passed to
        // loadUrlWithSign.
        if (null != bundle) {
            mUrl = bundle.getString(EXTRA_URL);
            mTitle = bundle.getString(EXTRA_TITLE);
            canUseWithoutAgreement = bundle.getBoolean(EXTRA_CAN_USE_WITHOUT_AGREEMENT);
            // For example, startAppPrivacyView puts 1, which gives true, while a missing key reads
            // as 0, which gives false.
            openUrlUseSystemView = 1 == bundle.getInt(EXTRA_UseSystemView);
        }
    }

    public void initView() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        mWebView = (WebView) findViewById(R.id.webview);
        mProgress = (ProgressBar) findViewById(R.id.web_progress_bar);
        mTitleView = (TextView) findViewById(R.id.web_title);
    }

    private void bindView() {
        Utils.set(mTitleView, mTitle);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (mProgress == null) return;
                // At 100 the bar is hidden, and nothing in this class makes it visible again for
                // later pages.
                if (newProgress == 100) {
                    mProgress.setProgress(newProgress);
                    mProgress.setVisibility(View.GONE);
                } else {
                    mProgress.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // An empty page title keeps whatever title is already shown, starting with the one
                // passed in.
                if (!TextUtils.isEmpty(title))
                    if (mTitleView != null) mTitleView.setText(title);
            }
        });
        if (!openUrlUseSystemView) {
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Logger.i(TAG, "url:" + url);
                    if (TextUtils.isEmpty(url)) {
                        return true;
                    }
                    //检测如果是发送邮件等，应该使用系统的App启动
                    if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } catch (Exception ex) {

                        }
                        return true;
                    } else if (url.contains("cword") || url.contains("Cword") || url.contains("CWORD")) {
                        return true;
                    }
                    return false;
                }
            });
        }
        WebSettings webSettings = mWebView.getSettings();
        // Scripts are needed both by pages and by the kdcy bridge.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        // Exposes only this activity's @JavascriptInterface methods, here js2app, to page scripts
        // as the global object kdcy.
        mWebView.addJavascriptInterface(this, "kdcy");
        Logger.d(TAG, "url:" + mUrl);
        // Loading comes last so the first page's progress and title reach the clients installed
        // above.
        Utils.loadUrlWithSign(mWebView, mUrl);
    }

    @JavascriptInterface
    public void js2app(String cmd) {
        Logger.d(TAG, "js2app cmd:" + cmd);
        if (TextUtils.isEmpty(cmd)) {
            return;
        }
        if (cmd.contains("accountdeleted")) {
            // 只有本应用的页面可以注销；页面地址需在主线程读取
            runOnUiThread(() -> {
                // String.valueOf turns a null URL into "null", which parses with no host, so
                // nothing is revoked before a page is loaded.
                if (APP_HOST.equals(Uri.parse(String.valueOf(mWebView.getUrl())).getHost())) {
                    revokePrivacy();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if (isTapTooFast()) {
            return;
        }
        if (view.getId() == R.id.btn_back) {
            onBack();
        }
    }

    @Override
    protected boolean onBackPressedCompat() {
        onBack();
        return true;
    }

    private void onBack() {
        // For example, after following two links, two back presses step back through history and
        // the third press finishes the activity.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_URL, mUrl);
        outState.putString(EXTRA_TITLE, mTitle);
        outState.putBoolean(EXTRA_CAN_USE_WITHOUT_AGREEMENT, canUseWithoutAgreement);
        // Writes the flag back in the same 1/0 int form that initData expects.
        outState.putInt(EXTRA_UseSystemView, openUrlUseSystemView ? 1 : 0);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected boolean canUseWithoutAgreement() {
        return canUseWithoutAgreement;
    }

    /**
     * Static, so it takes its context from BaseApplication.mInstance. It clears the account,
     * resets the agreement-complete flag and reports a denied policy grant to Umeng before
     * EXIT_APP is posted, and the process exits 1500 ms later on the main looper.
     */
    private static void revokePrivacy() {
        AccountManager.getInstance().clear();
        SettingConfig.getInstance().setShowAppAgreementComplete(false);
        UMConfigure.submitPolicyGrantResult(BaseApplication.mInstance.getApplicationContext(), false);
        // 关闭所有界面，进程结束后不会恢复到旧界面
        Event.post("EXIT_APP");
        // 延时结束进程，需使用主线程的 Looper
        new Handler(Looper.getMainLooper()).postDelayed(() -> System.exit(0), 1500);
    }
}
