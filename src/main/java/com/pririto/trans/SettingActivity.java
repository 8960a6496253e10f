/*
 * Settings screen that stores toggles for automatic playback, automatic history clearing and ad
 * options, and clears cached audio and saved records after a confirmation dialog. It also opens
 * the agreement and account pages and shows an in-page permission panel. All clear requests use
 * one dialog callback on this activity, which tells them apart by the extra tag given to the
 * dialog. The personalization and permission panels are overlays in the same layout, so back
 * handling closes them before the activity finishes. Permission states are read again on every
 * resume, because the user may change them in system settings and come back.
 */
package com.pririto.trans;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.translate.xuedianba.R;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pririto.trans.bean.Event;
import com.pririto.trans.bean.SettingConfig;
import com.pririto.trans.db.ChatRecordDbAdapter;
import com.pririto.trans.db.CiDianRecordDbAdapter;
import com.pririto.trans.speech.TtsHelper;
import com.pririto.trans.util.Logger;
import com.pririto.trans.util.ThreadManager;
import com.pririto.trans.util.Utils;
import com.pririto.trans.view.BaseDialogFragment;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the click listener for the title bar, the list rows and the ad toggles, and as the
 * dialog listener whose confirm callback receives the clear-dialog tags.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener, BaseDialogFragment.IBaseDialogClickListener {
	
	private static String TAG = "SettingActivity";

	/**
	 * Tags passed to the confirmation dialogs and returned to onDialogConfirmClicked to pick the
	 * store to clear, so each value must be distinct.
	 */
	private static final String EXTRA_CLEAR_AUDIO = "EXTRA_CLEAR_AUDIO";
	private static final String EXTRA_CLEAR_MAIN = "EXTRA_CLEAR_MAIN";
	private static final String EXTRA_CLEAR_DICT = "EXTRA_CLEAR_DICT";
	private static final String EXTRA_CLEAR_FAVORITE = "EXTRA_CLEAR_FAVORITE";
    private TextView tv_titlebar_title;

    /**
     * A null context is ignored; otherwise the screen is launched with an explicit intent and no
     * extras.
     */
    public static void start(Context context) {
		if (context == null) {
			return;
		}
		Intent intent = new Intent(context, SettingActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * The content view must already be set. The title view is kept in a field because the
	 * permission panel methods change its text later.
	 */
	private void initTitleBarView(){
        tv_titlebar_title = findViewById(R.id.titleView);
        tv_titlebar_title.setText("设置");
        findViewById(R.id.backView).setOnClickListener(this);
    }
	
	/**
	 * Preference store from SettingConfig; the auto_sound and auto_clear_history keys read in
	 * onCreate are written back on each toggle click.
	 */
	private SharedPreferences mSettings;
	private View mAutoSoundStateView, mAutoClearView;
	/**
	 * Cached toggle values, copied into the views' selected state by onNotifyReceiveChanged.
	 */
	private boolean mIsAutoSound, mIsAutoClear;
	private boolean mIsAdPersonalized;
	private boolean mIsAdShakable;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData(savedInstanceState);
		setContentView(R.layout.activity_setting);

		supportSlideBack();
		
		// Must be assigned before the boolean preferences below are read.
		mSettings = SettingConfig.getInstance().getSettings();
		
		initTitleBarView();
		
		mAutoSoundStateView = findViewById(R.id.autoSoundStateView);
		mAutoClearView = findViewById(R.id.autoClearStateView);
		
		findViewById(R.id.layout_clear).setOnClickListener(this);
		findViewById(R.id.layout_clear_main).setOnClickListener(this);
		findViewById(R.id.layout_clear_dict).setOnClickListener(this);
		findViewById(R.id.layout_clear_favorite).setOnClickListener(this);
		
		findViewById(R.id.rl_privacy_agreement).setOnClickListener(this);
		findViewById(R.id.rl_user_agreement).setOnClickListener(this);
		findViewById(R.id.rl_user_info).setOnClickListener(this);
		findViewById(R.id.rl_sdk_info).setOnClickListener(this);
		findViewById(R.id.rl_privacy_revoke).setOnClickListener(this);
		findViewById(R.id.rl_personalized).setOnClickListener(this);
		
		// Clicks on the panel container itself reach onClick but match no branch, so they are
		// consumed with no effect; only the two images inside it change state.
		rlPersonalized = findViewById(R.id.ll_personalized);
		imgAdPersonalized = rlPersonalized.findViewById(R.id.img_ad_personalized);
		imgAdShakable = rlPersonalized.findViewById(R.id.img_ad_shakable);
		rlPersonalized.setOnClickListener(this);
		imgAdPersonalized.setOnClickListener(this);
		imgAdShakable.setOnClickListener(this);
		
		mAutoSoundStateView.setOnClickListener(this);
		mAutoClearView.setOnClickListener(this);
		
		// Finds the permission state text views that checkPermissionsStatus writes to on resume.
		initPermissionView();
		findViewById(R.id.rl_permission_manage).setOnClickListener(this);
		
		// If the keys were never written, automatic playback defaults to on and automatic clearing
		// to off.
		mIsAutoSound = mSettings.getBoolean("auto_sound", true);
		mIsAutoClear = mSettings.getBoolean("auto_clear_history", false);
		mIsAdPersonalized = SettingConfig.getInstance().adPersonalizedStateEnable();
		imgAdPersonalized.setSelected(mIsAdPersonalized);

		mIsAdShakable = SettingConfig.getInstance().adShakableEnable();
		imgAdShakable.setSelected(mIsAdShakable);
		
		onNotifyReceiveChanged();
	}

	private void initData(Bundle savedInstanceState) {
		
	}

    @Override
	protected void onResume() {
		super.onResume();

        // Runs each time the screen returns to the foreground, for example after the user changes
        // permissions in the system settings opened by gotoPermissionSettingView.
        checkPermissionsStatus();
    }

	@Override
	public void onClick(View v) {
		// Clicks are ignored when isTapTooFast reports a rapid tap.
		if (isTapTooFast()){
			return;
		}
		int id = v.getId();
		if (id == R.id.backView){
			onBack();
		} else if(id == R.id.autoSoundStateView){
			// The new value is the inverse of the view's selected state: a selected view (true)
			// stores false, and onNotifyReceiveChanged then deselects it.
			mIsAutoSound = !mAutoSoundStateView.isSelected();
			mSettings.edit().putBoolean("auto_sound", mIsAutoSound).apply();
			onNotifyReceiveChanged();
		} else if(id == R.id.autoClearStateView){
			mIsAutoClear = !mAutoClearView.isSelected();
			mSettings.edit().putBoolean("auto_clear_history", mIsAutoClear).apply();
			onNotifyReceiveChanged();
		} else if(id == R.id.layout_clear){
			showClearDialog();
		} else if(id == R.id.layout_clear_main){
			showClearMainDialog();
		} else if(id == R.id.layout_clear_dict){
			showClearDictDialog();
		} else if(id == R.id.layout_clear_favorite){
			showClearFavoriteDialog();
		} else if(id == R.id.rl_user_agreement){
			WebViewActivity.startAppUserAgreementView(this);
		} else if(id == R.id.rl_privacy_agreement){
			WebViewActivity.startAppPrivacyView(this);
		} else if(id == R.id.rl_privacy_revoke){
			showRevokePrivacyDialog();
		} else if(id == R.id.rl_sdk_info){
			WebViewActivity.startSdkInfoView(this);
		} else if(id == R.id.rl_user_info){
			gotoPersonalInfoView();
		} else if (id == R.id.rl_personalized) {
			showPersonalizedView();
		} else if (id == R.id.img_ad_personalized) {
			// Flips the selection, saves it in SettingConfig and also passes it to AppConfig, so
			// both hold the same value.
			mIsAdPersonalized = !imgAdPersonalized.isSelected();
			imgAdPersonalized.setSelected(mIsAdPersonalized);
			SettingConfig.getInstance().setAdPersonalizedState(mIsAdPersonalized);
			AppConfig.setAdPersonalizedState(mIsAdPersonalized);
		} else if (id == R.id.img_ad_shakable) {
			mIsAdShakable = !imgAdShakable.isSelected();
			imgAdShakable.setSelected(mIsAdShakable);
			SettingConfig.getInstance().setAdShakable(mIsAdShakable);
			AppConfig.setAdShakable(mIsAdShakable);
		} else if (id == R.id.rl_permission_manage) {
			gotoPermissionManageView();
		}
	}

	@Override
	protected boolean onBackPressedCompat() {
		onBack();
		return true;
	}

    /**
     * Closes one layer per call: the personalization panel first, then the permission panel if it
     * is visible, and the activity finishes only when neither is showing.
     */
    private void onBack(){
		if (isShowPersonalizedView){
			isShowPersonalizedView = false;
			hidePersonalizedView();
		} else if (layoutPermission != null && layoutPermission.getVisibility() == View.VISIBLE){
			hidePermissionManageView();
		} else {
			finish();
		}
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
    private void onNotifyReceiveChanged(){
	    mAutoSoundStateView.setSelected(mIsAutoSound);

	    mAutoClearView.setSelected(mIsAutoClear);

    }

	

	/**
	 * Returns without a dialog when isFragmentResume is false; on confirm, EXTRA_CLEAR_AUDIO comes
	 * back to onDialogConfirmClicked.
	 */
	private void showClearDialog(){
		if (!isFragmentResume()) {
			return;
		}
		BaseDialogFragment.showAsDialogWidthExtra(getSupportFragmentManager(),
				"朗读缓存将被清空", "取消", "清理",
				EXTRA_CLEAR_AUDIO);
	}
	
	private void showClearMainDialog(){
		if (!isFragmentResume()) {
			return;
		}
		BaseDialogFragment.showAsDialogWidthExtra(getSupportFragmentManager(),
				"首页翻译记录将被清空", "取消", "清理",
				EXTRA_CLEAR_MAIN);
	}

	private void showClearDictDialog(){
		if (!isFragmentResume()) {
			return;
		}
		BaseDialogFragment.showAsDialogWidthExtra(getSupportFragmentManager(),
				"词典记录将被清空", "取消", "清理",
				EXTRA_CLEAR_DICT);
	}
	
	private void showClearFavoriteDialog(){
		if (!isFragmentResume()) {
			return;
		}
		BaseDialogFragment.showAsDialogWidthExtra(getSupportFragmentManager(),
				"收藏记录将被清空", "取消", "清理",
				EXTRA_CLEAR_FAVORITE);
	}
	
	/**
	 * Deletion runs on a ThreadManager worker while the loading view is shown. The result goes
	 * back through runOnUiThread because views may only be touched on the main thread.
	 */
	private void clearAudioFiles() {
		showLoadingView(false);

        ThreadManager.getProxy().execute(()->{
            TtsHelper.deleteMainAudioFileFolder();
            TtsHelper.deleteDictAudioFileFolder();
            // A TtsHelper is created with this activity only to delete its speech audio folder.
            TtsHelper ttsHelper = new TtsHelper();
            ttsHelper.onCreate(SettingActivity.this);
            ttsHelper.deleteSpeechAudioFolder();

            runOnUiThread(()-> {
				dismissLoadingView();
                toast("清理成功!");
            });
        });
	}

	@Override
	public void onDialogConfirmClicked(String tag) {
		if (EXTRA_CLEAR_AUDIO.equals(tag)) {
			clearAudioFiles();
		} else if (EXTRA_CLEAR_MAIN.equals(tag)) {
			// Home history and favorites share ChatRecordDbAdapter and differ only in the table
			// name passed in.
			new ChatRecordDbAdapter(getApplicationContext(),
					"chat_history").deleteall();
			Event.post("DATA_MAIN_CLEARED");
			toast("清理成功!");
		} else if (EXTRA_CLEAR_DICT.equals(tag)) {
			new CiDianRecordDbAdapter(getApplicationContext(),
					"cidian_history").deleteAll();
			Event.post("DATA_DICT_CLEARED");
			toast("清理成功!");
		} else if (EXTRA_CLEAR_FAVORITE.equals(tag)) {
			new ChatRecordDbAdapter(getApplicationContext(), 
					"collection").deleteall();
			Event.post("DATA_FAVORITE_CLEARED");
			toast("清理成功!");
		}		
	}

	@Override
	public void onDialogCancelClicked(String tag) {

	}
	
	/**
	 * With no logged-in account, the login screen opens instead of the personal info screen.
	 */
	private void gotoPersonalInfoView(){
		if (AccountManager.getInstance().getAccount() == null){
			LoginActivity.start(this);
		} else {
			PersonalInfoActivity.start(this);
		}
	}

	private void showRevokePrivacyDialog(){
		if (!isFragmentResume()) {
			return;
		}
		BaseDialogFragment.showAsDialog(getSupportFragmentManager(),
				"撤回隐私政策授权", "撤回后，将无法体验同声翻译超级版的全部功能", "取消", "撤回并退出", new BaseDialogFragment.IBaseDialogClickListener() {
					@Override
					public void onDialogConfirmClicked(String extra) {
						revokePrivacy();
					}

					@Override
					public void onDialogCancelClicked(String extra) {
					}
				});
	}

	private void revokePrivacy(){
		// 撤回隐私政策授权，清除帐号内存数据
		AccountManager.getInstance().clear();
		// 清除隐私协议授权记录，下次使用时重新显示
		SettingConfig.getInstance().setShowAppAgreementComplete(false);
		// 取消友盟使用隐私协议授权
		UMConfigure.submitPolicyGrantResult(SettingActivity.this, false);
		// 关闭所有界面，进程结束后不会恢复到旧界面
		Event.post("EXIT_APP");

		// The 50 ms delay posts exitApp to this thread's looper, giving EXIT_APP handlers a turn
		// before the process ends.
		new Handler().postDelayed(this::exitApp, 50);
	}

	private void exitApp(){
		Logger.d(TAG, "exitApp");
		// System.exit(0) ends the whole process, not just this activity.
		System.exit(0);
	}

	private void showExitAppDialog(){
		if (!isFragmentResume()) {
			return;
		}
		AgreementDialogFragment.showAsDialog(getSupportFragmentManager(), true);
	}

	////////////////////////////////////////////////////////////////
	
	private View rlPersonalized;
	/**
	 * True while the personalization overlay is visible; onBack checks it first.
	 */
	private boolean isShowPersonalizedView;
	private View imgAdPersonalized;
	private View imgAdShakable;

	private void showPersonalizedView(){
		isShowPersonalizedView = true;
		rlPersonalized.setVisibility(View.VISIBLE);
	}
	
	private void hidePersonalizedView(){
		isShowPersonalizedView = false;
		rlPersonalized.setVisibility(View.GONE);
	}

    ////////////////////////////////////////////////////////////////////////
    /////////////////////// 应用权限
    private View layoutPermission;
    private TextView tvAudioState, tvNotificationState, tvLocationState;
    /**
     * Boxed values filled by checkPermissionsStatus on each resume and read by the row click
     * handler and updatePermissionUI.
     */
    private Boolean permissionAudioGranted, permissionNotificationGranted, permissionLocationGranted;

    private void initPermissionView(){
        layoutPermission = findViewById(R.id.layoutPermission);

        TextView tvTip = findViewById(R.id.tvTip);
        tvTip.setText("允许“同声翻译超级版”");
        tvAudioState = layoutPermission.findViewById(R.id.tvAudioState);
        tvNotificationState = layoutPermission.findViewById(R.id.tvNotificationState);
        tvLocationState = layoutPermission.findViewById(R.id.tvLocationState);

        // One listener serves the three permission rows and the system-settings button; each row
        // passes its own warning text and its current granted state.
        View.OnClickListener onClickListener = v -> {
            int id = v.getId();
            if (R.id.rlAudio == id){
                String tip = "关闭后，将无法录音用于语音识别进行翻译";
                showPermissionChangeDialog(tip, permissionAudioGranted);
            } else if (R.id.rlNotification == id){
                String tip = "关闭后，将无法接收版本更新与重要服务提醒";
                showPermissionChangeDialog(tip, permissionNotificationGranted);
            } else if (R.id.rlLocation == id){
                String tip = "关闭后，将降低支付、账号安全风控相关的效果";
                showPermissionChangeDialog(tip, permissionLocationGranted);
            } else if (R.id.btnSystemPermissionSet == id){
                gotoPermissionSettingView();
            }
        };

        findViewById(R.id.rlAudio).setOnClickListener(onClickListener);
        findViewById(R.id.rlNotification).setOnClickListener(onClickListener);
        findViewById(R.id.rlLocation).setOnClickListener(onClickListener);
        findViewById(R.id.btnSystemPermissionSet).setOnClickListener(onClickListener);
    }

    /**
     * Shows the permission overlay over the settings list and changes the title;
     * hidePermissionManageView reverses both.
     */
    private void gotoPermissionManageView(){
        layoutPermission.setVisibility(View.VISIBLE);
        tv_titlebar_title.setText("管理设备隐私授权");
    }

    private void hidePermissionManageView(){
        layoutPermission.setVisibility(View.GONE);
        tv_titlebar_title.setText("设置");
    }

    /**
     * A permission that is not granted goes straight to the app's system settings page. A granted
     * one first shows a confirmation with the row's warning text, and the change itself is left to
     * system settings.
     */
    private void showPermissionChangeDialog(String tip, Boolean granted) {
	    if (!granted){
	        gotoPermissionSettingView();
	    } else {
            BaseDialogFragment.showAsDialog(getSupportFragmentManager(),
                  "", tip, "取消", "关闭",
                  new BaseDialogFragment.IBaseDialogClickListener() {
                      @Override
                      public void onDialogConfirmClicked(String extra) {
                          gotoPermissionSettingView();
                      }

                      @Override
                      public void onDialogCancelClicked(String extra) {

                      }
                  });
      }
    }

    private void gotoPermissionSettingView(){
        // If Utils.openAppSystemSettingView returns false, a dialog shows the settings path the
        // user should follow by hand.
        if (!Utils.openAppSystemSettingView(this)){
            BaseDialogFragment.showAsDialog(getSupportFragmentManager(),
  				        "出错了，请在手机 系统设置->应用设置->同声翻译超级版->权限管理 内设置权限");
        }
    }

    private void checkPermissionsStatus() {
        Map<String, Boolean> map = checkPermissionsStatus(this, new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS});
        permissionAudioGranted = map.get(Manifest.permission.RECORD_AUDIO);
        permissionLocationGranted = map.get(Manifest.permission.ACCESS_COARSE_LOCATION);
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (Tiramisu). On older
        // versions notifications count as allowed, so that row shows the enabled label.
        if (Utils.hasTIRAMISU()){
            permissionNotificationGranted = map.get(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            permissionNotificationGranted = Boolean.TRUE;// 无 通知 权限
        }

        updatePermissionUI();
    }

    private void updatePermissionUI(){
        // Each row shows the enabled label when granted, otherwise a prompt to go to settings.
        tvAudioState.setText(permissionAudioGranted ? "已开启" : "去设置");
        tvLocationState.setText(permissionLocationGranted ? "已开启" : "去设置");
        tvNotificationState.setText(permissionNotificationGranted ? "已开启" : "去设置");
    }

    /**
     * Maps each requested permission to whether checkSelfPermission reports PERMISSION_GRANTED.
     * Duplicate names collapse to one entry, and an empty array gives an empty map.
     */
    public static Map<String, Boolean> checkPermissionsStatus(Context context, String[] permissions) {
        Map<String, Boolean> permissionStatusMap = new HashMap<>();

        for (String permission : permissions) {
            int permissionStatus = ContextCompat.checkSelfPermission(context, permission);
            boolean allowed = (permissionStatus == PackageManager.PERMISSION_GRANTED);
            permissionStatusMap.put(permission, allowed);
        }

        return permissionStatusMap;
    }

}
