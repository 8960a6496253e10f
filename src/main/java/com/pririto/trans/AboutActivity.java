/*
 * Shows the product name with its installed version name and code. It also wires a back view that
 * closes the screen and a hidden long-press on the icon. onCreate sets the layout, then builds the
 * title bar, then looks up views before filling in the version text. Long presses feed a static
 * counter: past three they recolor the product text and save the log file on every further press.
 */
package com.pririto.trans;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.translate.xuedianba.R;
import android.view.View;
import android.widget.TextView;

import com.pririto.trans.util.Logger;

public class AboutActivity extends BaseActivity {
	private static final String TAG = "AboutActivity";

    /**
     * Static, so the tally outlives this screen and survives reopening it for the life of the
     * process; nothing here resets it.
     */
    private static int mLongPressCount = 0;
    private int currentServerType;
    private TextView mProductText;
    
    /**
     * A null context is ignored silently instead of failing.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

	private void initTitleBarView() {
		View view = findViewById(R.id.backView);

		TextView titleView = (TextView) findViewById(R.id.titleView);
		titleView.setText("关于".concat("同声翻译超级版"));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps that isTapTooFast rejects are dropped, so only an accepted tap finishes the
				// screen.
				if (isTapTooFast()) {
					return;
				}
				finish();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		supportSlideBack();
		initTitleBarView();
		
		// initView must run before bindView, because bindView writes into mProductText, which
		// initView looks up.
		initView();
		bindView();
	    
	}

	private void initView() {
	    mProductText = (TextView) findViewById(R.id.product);
        // The accent color is restored on a fresh screen once the shared count has reached three.
        if (mLongPressCount >= 3) {
        	mProductText.setTextColor(getResources().getColor(R.color.TextAccentPrimary));
        }
        
        View view = findViewById(R.id.icon);
        if (view != null) {
            // Long-pressing the icon more than three times saves the log file
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Example: on the fourth press the count becomes 4, which is greater than 3,
                    // so the text is recolored and the log is saved.
                    mLongPressCount++;
                    if (mLongPressCount > 3) {
                    	mProductText.setTextColor(getResources().getColor(R.color.TextAccentPrimary));
                        Logger.SaveLogFile();
                    }
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }
    }

	/**
	 * The text is built as name + " V" + versionName + " (" + versionCode + ")", so version 1.2
	 * with code 12 ends in " V1.2 (12)". Any failure is only printed, leaving the layout's own
	 * text.
	 */
	private void bindView() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);

			StringBuilder builder = new StringBuilder();
			builder.append("同声翻译超级版");
			builder.append(" V");
			builder.append(packageInfo.versionName);
			builder.append(" (");
			builder.append(packageInfo.versionCode);
			builder.append(")");

			mProductText.setText(builder.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
