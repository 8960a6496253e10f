/*
 * Shows a fixed help page about removing the ads by installing a companion printing app, with a
 * button that hands off to MainActivity to open that app's market page. onCreate joins the string
 * fields into one text, bolds each numbered heading with a StyleSpan and hides the ad area. The
 * pause and resume hooks only report the visible session to MobclickAgent, and they must stay
 * paired.
 */
package android.translate.xuedianba;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.supertranslate.define.GetErrorTextView;
import com.umeng.analytics.MobclickAgent;

public class PrintInfoActivity extends Activity implements View.OnClickListener {
	private TextView hintText;
	private GetErrorTextView contentView;
	private Button photoPrintButton;
	private SharedPreferences preferences;
	private RelativeLayout adLayout;
	Handler handler = null;
	/**
	 * Each heading field ends in a blank line, and its full length, line breaks included, sets how
	 * far the bold span reaches in onCreate.
	 */
	private String adFreeTitle = "1. 免费删除广告说明\r\n\r\n";
	private String adFreeText = "支持本团队最新作品，下载安装并体验【口袋冲印】手机APP(卸载后需再次操作)，操作完成后再次打开本软件，广告将不再显示。\r\n\r\n";
	private String printAppTitle = "2. 口袋冲印-只为封存你的记忆【示例公司官方出品】\r\n\r\n";
	private String printAppText = "足不出户让你手机里的照片变成实体，拿在手中，永久珍藏，效果精美，全国配送，冲印图片支持美图，拍立得、大片效果...给你超便捷的移动冲印体验。\r\n\r\n";
	private String stepsTitle = "3. 删除广告操作方法\r\n\r\n";
	private String step1Text = "步骤1：应用市场下载并安装【口袋冲印】手机软件。\r\n\r\n";
	private String step2Text = "步骤2：使用口袋冲印完成一次订单提交操作。\r\n\r\n";

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Relies on the static MainActivity.instance being set; this screen opens nothing by
		// itself.
		case R.id.phtoto_print_button:
			MainActivity.instance.gophotoprintmarket(MainActivity.instance);
			break;
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 隐藏标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above must come before this call, because the window's features are
		// fixed once content is set.
		setContentView(R.layout.applicationinfo);

		preferences = this.getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);

		contentView = (GetErrorTextView) super.findViewById(R.id.content_id);
		photoPrintButton = (Button) super.findViewById(R.id.phtoto_print_button);
		photoPrintButton.setOnClickListener(this);

		hintText = (TextView) super.findViewById(R.id.hint);
		adLayout = (RelativeLayout) super.findViewById(R.id.ad_layout);
		adLayout.setVisibility(View.GONE);

		try {
			StringBuffer contentBuffer = new StringBuffer(256);
			contentBuffer.append(adFreeTitle).append(adFreeText).append(printAppTitle).append(printAppText);
			contentBuffer.append(stepsTitle).append(step1Text).append(step2Text);
			SpannableString styledText = new SpannableString(contentBuffer.toString());
			String str = contentBuffer.toString();
			// Each span starts at the first match of its marker and runs for the heading's length.
			// For the first heading that is 0 to 15: 3 characters for "1. ", 8 for the title and 4
			// for the two line breaks. The headings must keep their "1. ", "2. ", "3. " numbering,
			// and a marker that appeared earlier in body text would move the bold onto the wrong
			// words.
			styledText.setSpan(new StyleSpan(Typeface.BOLD), str.indexOf("1. "), str.indexOf("1. ") + adFreeTitle.length(),
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			styledText.setSpan(new StyleSpan(Typeface.BOLD), str.indexOf("2. "), str.indexOf("2. ") + printAppTitle.length(),
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			styledText.setSpan(new StyleSpan(Typeface.BOLD), str.indexOf("3. "), str.indexOf("3. ") + stepsTitle.length(),
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			contentView.setText(styledText);
		} catch (Exception e) {
			;
		}
		handler = new PrintInfoHandler(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adLayout.setVisibility(View.GONE);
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
