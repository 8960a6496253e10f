/*
 * Full-screen in-app browser. onCreate inflates the layout, initView looks up the views, and
 * initData reads the URL and title from the launching intent's extras and starts loading. The
 * chrome, navigation, error and download handlers are attached after that. The back key and the
 * header close the activity instead of stepping back through page history, and the volume keys are
 * swallowed.
 */
package android.translate.xuedianba;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class WebViewActivity extends Activity implements View.OnClickListener {

	private RelativeLayout backLayout;
	private WebView webView;
	private TextView titleView; // 标题
	private String url = "";
	private String title = "";
	ProgressBar progressBar = null;

	public void initData() {
		// 接收Activity传递的值 参数
		Bundle data = this.getIntent().getExtras();
		// Both extras must be present; missing extras or a missing key make these lines throw
		// NullPointerException.
		url = data.getString("URL_KEY").toString();
		title = data.getString("TITLE_KEY").toString();

		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewLoadClient(this, (byte) 0));

		// Online, pages always come from the network; offline, the default mode can use cached
		// copies that are still valid.
		boolean isNetworkConnected = BaseApplication.isNetworkConnected();
		if (isNetworkConnected) {
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		} else {
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}
		webView.getSettings().setSupportZoom(true);
		titleView.setText(title);
	}

	public void initView() {
		this.backLayout = (RelativeLayout) super.findViewById(R.id.webview_header_back);
		this.backLayout.setOnClickListener(this);
		this.webView = (WebView) super.findViewById(R.id.webview);
		this.progressBar = (ProgressBar) super.findViewById(R.id.loading);
		this.titleView = (TextView) super.findViewById(R.id.webview_header_tv);
	}

	public void loadurl(String url) {
		this.webView.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.webview_header_back:
			WebViewActivity.this.finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview);
		// initView must run before initData, which uses webView and titleView.
		initView();
		initData();
		webView.setWebChromeClient(new WebViewChromeClient(this));
		webView.setWebViewClient(new WebViewNavClient(this));
		webView.setWebViewClient(new WebViewErrorClient(this, (byte) 0));
		webView.setDownloadListener(new WebViewDownloadListener(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Returning true consumes the volume keys, so they do not change the volume on this
		// screen.
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return true;

		case KeyEvent.KEYCODE_VOLUME_UP:
			return true;
		case KeyEvent.KEYCODE_BACK:
			// Back closes the whole page rather than calling webView.goBack.
			finish();
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
