/*
 * Shows a dialog with an optional title, a message, a horizontal bar drawn by CustomProgressView
 * and a cancel button. The constructors only store values, because the views exist only after
 * onCreate inflates the layout. onCreate binds the views, calls updateUI to push the stored title,
 * message, progress and button state into them, and then sets the content view. Calls made before
 * onCreate, such as updateProgress or showCancelButton, change the fields only, and updateUI
 * applies them at creation.
 */
package com.pririto.trans.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.translate.xuedianba.R;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class CustomProgressDialog extends Dialog implements View.OnClickListener{
	private TextView mTitleView;
	private TextView mMessageTextView;
	private View mButtonLine;
	private TextView mCancelTextView;
	
	private String mCancelText;
	private Context mContext;
	private String mTitle;
	private String mMessage;
	private int mMaxProgress;
	private int mProgress;
	
	private CustomProgressView mProgressView;
	
	/**
	 * May be null; a click on the cancel button still dismisses the dialog.
	 */
	private IButtonClickListener mCustomDialogEventListener;
	/**
	 * Defaults to true. Only the button and its divider line follow it; the Dialog's own
	 * cancelable setting is not changed.
	 */
	private boolean mCanCancel = true;
	
	public boolean isCanCancel() {
		return mCanCancel;
	}

	/**
	 * 是否显示“取消”按钮
	 * @param show
	 */
	public void showCancelButton(boolean show){
		mCanCancel = show;
		
		// The views are null before onCreate, so only the flag is stored here, and updateUI
		// applies it later.
		if(mCancelTextView==null)return;
		if(show){
			mButtonLine.setVisibility(View.VISIBLE);
			mCancelTextView.setVisibility(View.VISIBLE);
		}else{
			mButtonLine.setVisibility(View.GONE);
			mCancelTextView.setVisibility(View.GONE);
		}
	}

	public interface IButtonClickListener {
		void onCancelClicked();
	}
	
	public CustomProgressDialog(Context context, int maxProgess, String title, String message, String cancelText, IButtonClickListener eventListener) {
		super(context, R.style.dialogNoTitleNoFrame);
		mContext = context;
		mMaxProgress = maxProgess;
		mTitle = title;
		mMessage = message;
		mCancelText = cancelText;
		mCustomDialogEventListener = eventListener;
	}
	
	/**
	 * No title is set here, so updateProgress later stores values without touching any view.
	 */
	public CustomProgressDialog(Context context, String message, IButtonClickListener eventListener) {
		super(context, R.style.dialogNoTitleNoFrame);
		mContext = context;
		mMaxProgress = 100;
		mMessage = message;
		mCustomDialogEventListener = eventListener;
	}
	
	/**
	 * mMaxProgress stays 0 here until updateUI replaces it with 100.
	 */
	public CustomProgressDialog(Context context) {
		super(context, R.style.dialogNoTitleNoFrame);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View parent = LayoutInflater.from(mContext).inflate(R.layout.custom_progress_dialog, null, false);
		
		mTitleView = (TextView)parent.findViewById(R.id.custom_dialog_title);
		mMessageTextView = (TextView)parent.findViewById(R.id.custom_dialog_text);
		mButtonLine = parent.findViewById(R.id.custom_space_line);
		mCancelTextView = (TextView)parent.findViewById(R.id.custom_btn_cancel);
		// The dialog itself handles the click in onClick.
		mCancelTextView.setOnClickListener(this);
		mProgressView = (CustomProgressView) parent.findViewById(R.id.custom_dialog_progress);

		updateUI();
		setContentView(parent);
	}

	@Override
	public void onClick(View v) {
		// The listener hears only clicks on the cancel button id, but dismiss runs for every
		// click, with or without a listener.
		if (mCustomDialogEventListener != null) {
		    int id = v.getId();
			if (R.id.custom_btn_cancel == id) {
				mCustomDialogEventListener.onCancelClicked();
			}
	    }
		dismiss();
	}
	
	public void updateProgress(int current, String message){
		// Repeated calls are skipped, so a second updateProgress(50, "a") returns at once. A null
		// stored message never matches, so the update goes on.
		if(mMessage!=null && mProgress==current && mMessage.equals(message)) return;
		
		mProgress = current;
		mMessage = message;
		
		// Without a title, progress and message are stored unclamped and no view is updated.
		if(null==mTitle) return;
		
		// Clamps to the maximum: current 150 with max 100 stores 100.
		if(current>mMaxProgress) mProgress = mMaxProgress;
		
		updateCustomProgress();
		
		if(null != mMessageTextView){
			// Posted so the text is set on the view's thread. mMessage is read when the post runs, so
			// the newest message wins.
			mMessageTextView.post(()->{
				if(null==mMessage){
					mMessageTextView.setText("");
				}else{
					mMessageTextView.setText(mMessage);
				}
			});
		}
	}

	private void updateUI(){
		if (null == mMessageTextView) {
			return;
		}
		
		if(!TextUtils.isEmpty(mTitle)){
			mTitleView.setText(mTitle);
			mTitleView.setVisibility(View.VISIBLE);
		}else{
			mTitleView.setText("");
			mTitleView.setVisibility(View.GONE);
		}
		
		// A non-positive maximum becomes 100, which also covers the one-argument constructor.
		if(mMaxProgress<=0) {
			mMaxProgress = 100;
		}
		if(mProgress>mMaxProgress) mProgress = mMaxProgress;
		
		updateCustomProgress();
		
		if (TextUtils.isEmpty(mMessage)) {
			mMessageTextView.setText("");
		} else {
			mMessageTextView.setText(mMessage);
		}
		// An empty or null cancel text falls back to the built-in label.
		if (TextUtils.isEmpty(mCancelText)) {
			mCancelTextView.setText("取消");
		} else {
			mCancelTextView.setText(mCancelText);
		}
		
		if(mCanCancel){
			mButtonLine.setVisibility(View.VISIBLE);
			mCancelTextView.setVisibility(View.VISIBLE);
		}else{
			mButtonLine.setVisibility(View.GONE);
			mCancelTextView.setVisibility(View.GONE);
		}
	}
	
	private void updateCustomProgress(){
		// Null before onCreate. Max is set before progress, because only setProgress schedules a
		// redraw.
		if(mProgressView == null) return;
		mProgressView.setMax(mMaxProgress);
		mProgressView.setProgress(mProgress);
	}
}
