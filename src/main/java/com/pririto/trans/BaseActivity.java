/*
 * Base activity that sets up shared behaviour for each screen when it is created: system-bar icon
 * appearance, a back-press callback that subclasses can intercept, and EventBus registration,
 * which onDestroy undoes. On every resume it sends the user to WelcomeActivity unless the static
 * privacy flag is set or the subclass opts out. It also provides toast helpers, soft-keyboard
 * control, a loading cover attached to the window's decor view, optional swipe-to-close, a 500 ms
 * tap guard and a dialog shown before runtime permissions are requested. Subclasses customize it
 * by overriding the protected hooks, which by default return false or do nothing.
 */
package com.pririto.trans;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.translate.xuedianba.R;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pririto.trans.bean.Event;
import com.pririto.trans.util.Logger;
import com.pririto.trans.view.BaseDialogFragment;
import com.oubowu.slideback.SlideBackHelper;
import com.oubowu.slideback.SlideConfig;
import com.oubowu.slideback.callbak.OnSlideListenerAdapter;
import com.oubowu.slideback.widget.SlideBackLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.PermissionUtils;

/**
 * 界面基类
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Static, so one value is shared by every activity in the process; onResume reads it to decide
     * whether to redirect to the welcome screen.
     */
    public static boolean IsAgreePrivacy = false;
    public static boolean AgreeStateChecked = false;
    /**
     * True between onResume and onPause.
     */
    public boolean isActivityResume;
    /**
     * Cleared after onSaveInstanceState and set again on create and resume, so it is false once
     * the activity's state has been saved.
     */
    protected boolean isFragmentResumed;
    /**
     * True only while the back key is held down; any key-up clears it.
     */
    protected boolean isKeyBackDown;

    /**
     * Non-null exactly while the loading cover is attached to the decor view; isShowLoading
     * reports this.
     */
    private FrameLayout mBaseLoadingView;
    /**
     * Stays null until supportSlideBack runs, so the lock helpers do nothing before then.
     */
    protected SlideBackLayout mSlider;

    /**
     * Time of the last tap that isTapTooFast accepted; starts at 0, so the first tap is always
     * accepted.
     */
    private long mLastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFragmentResumed = true;
        applySystemBarAppearance();
        registerBackPressedCallback();
        // Registered here and unregistered in onDestroy, so each live instance receives events,
        // including EXIT_APP, for its whole lifetime.
        EventBus.getDefault().register(this);
    }

    private void applySystemBarAppearance() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        try {
            WindowInsetsControllerCompat controller =
                    WindowCompat.getInsetsController(window, window.getDecorView());
            boolean lightStatusBar = useLightSystemBarAppearance();
            controller.setAppearanceLightStatusBars(lightStatusBar);
            // The navigation bar icons follow the same setting only on 8.1 (O_MR1) and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                controller.setAppearanceLightNavigationBars(lightStatusBar);
            }
        } catch (Exception e) {
            // A failure is only logged, so onCreate continues with the default bar appearance.
            Logger.e(e);
        }
    }

    /**
     * Hook: true asks for dark icons suited to a light bar background; subclasses with dark bars
     * return false.
     */
    protected boolean useLightSystemBarAppearance() {
        return true;
    }

    private void registerBackPressedCallback() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // A subclass that consumes the press stops it here.
                if (onBackPressedCompat()) {
                    return;
                }
                // The callback is disabled while the press is dispatched again, otherwise the
                // dispatcher would call this same callback in a loop; it is then re-enabled so
                // later presses come back here first.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });
    }

    /**
     * Hook: return true to consume the back press; false lets the default handling, such as
     * finishing, run.
     */
    protected boolean onBackPressedCompat() {
        return false;
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 启用滑动返回功能
     */
    protected void supportSlideBack() {
        SlideConfig config = new SlideConfig.Builder()
                .rotateScreen(false)                // 是否旋转屏幕
                .edgeOnly(true)                     // 是否只检测从边缘开始的触摸
                .lock(false)                   // 是否锁住不可滑动
                // 边缘检测阈值
                .edgePercent(0.1f)
                // 划出界面占比, 比如定为0.5f, 则代表划出到50%的时候自动关闭
                .slideOutPercent(0.4f)
                .create();
        // The listener only forwards to the adapter, so sliding has no extra effect here; the
        // returned layout is kept so the lock helpers can use it.
        mSlider = SlideBackHelper.attach(this, BaseApplication.getActivityHelper()
                , config, new OnSlideListenerAdapter() {
                    @Override
                    public void onSlide(float percent) {
                        super.onSlide(percent);
                    }
                });
    }

    /**
     * 在需要屏蔽滑动返回的界面中进行调用
     */
    protected void disableSlideBack() {
        if (mSlider == null) {
            return;
        }
        // 锁住不可滑动
        mSlider.lock(true);
    }

    /**
     * 在需要恢复滑动返回的界面中进行调用
     */
    protected void enableSlideBack() {
        if (mSlider == null) {
            return;
        }
        // 解除锁定，恢复可滑动
        mSlider.lock(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void _onEventBus(Event event) {
        // Subscriber runs on the main thread and is final, so EXIT_APP always finishes every
        // registered activity and subclasses cannot intercept it; they receive all other actions
        // through onEventBus.
        if (event == null) {
            return;
        }

        Logger.d("onEventBus", event.getAction());
        if ("EXIT_APP".equals(event.getAction())) {
            this.finish();
        } else {
            onEventBus(event);
        }
    }

    protected void onEventBus(Event event) {
    }

    /**
     * A null context or object shows nothing; other objects are converted with toString, e.g. 42
     * shows "42", and an empty result is skipped.
     */
    protected static void toast(Context context, Object obj) {
        if (context == null || obj == null) {
            return;
        }
        String text;
        if (obj instanceof String) {
            text = (String) obj;
        } else {
            text = obj.toString();
        }
        if (!TextUtils.isEmpty(text)) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    protected void toast(Object obj) {
        toast(this, obj);
    }

    protected void toastError(Object obj) {
        // A null argument falls back to a generic error text instead of being ignored.
        toast(this, obj != null ? obj : "出错了!");
    }

    /**
     * Converts the object the same way as toast but uses the long duration and needs no context
     * argument.
     */
    protected void toastLong(Object obj) {
        if (obj == null) {
            return;
        }
        String text;
        if (obj instanceof String) {
            text = (String) obj;
        } else {
            text = obj.toString();
        }
        if (!TextUtils.isEmpty(text)) {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    protected void toastLongInCenter(Object obj) {
        if (obj == null) {
            return;
        }
        String text;
        if (obj instanceof String) {
            text = (String) obj;
        } else {
            text = obj.toString();
        }
        if (!TextUtils.isEmpty(text)) {
            // Same as toastLong but centred on the screen.
            Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    protected void toastNetError() {
        toast("无法连接到网络!");
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityResume = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityResume = true;
        isFragmentResumed = true;
        // Checked on every resume, so a screen resumed before the user agrees is closed as well.
        if (!IsAgreePrivacy && !canUseWithoutAgreement()) {
            // 未同意隐私协议时回到欢迎界面
            Intent intent = new Intent(this, WelcomeActivity.class);
            // Clears the activities above an existing welcome screen; finish then removes this
            // screen so Back cannot return to it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }
    }

    /**
     * 某些界面允许未确认隐私协议也可访问
     */
    protected boolean canUseWithoutAgreement() {
        return false;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            isKeyBackDown = true;
        } else {
            isKeyBackDown = false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        isKeyBackDown = false;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The flag is cleared only after super has saved the state.
        super.onSaveInstanceState(outState);
        // 在状态保存时重置状态
        isFragmentResumed = false;
    }

    /**
     * True only when state has not been saved since the last resume and the activity is neither
     * finishing nor destroyed.
     */
    public boolean isFragmentResume() {
        if (!isFragmentResumed || isFinishing() || isDestroyed()) {
            return false;
        }
        return true;
    }


    protected void hideIME(View v) {
        hideIME(this, v);
    }

    protected void showIME(View v) {
        showIME(this, v);
    }

    /**
     * With a view, shows the keyboard for that view; with null, toggles the keyboard with
     * SHOW_FORCED. Errors are logged, not thrown.
     */
    public static void showIME(Context context, View v) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return;
            }
            if (v != null) {
                imm.showSoftInput(v, 0);
            } else {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * A null view does nothing, since hiding needs the view's window token.
     */
    public static void hideIME(Context context, View v) {
        try {
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm == null) {
                    return;
                }

                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * 主线程空闲时触发渲染完成回调
     */
    protected void triggerRenderFinished() {
        // Runs the callback once when the main queue next goes idle; returning false removes the
        // handler. Each call adds another handler.
        Looper.myQueue().addIdleHandler(() -> {
            onRenderFinished();
            return false;
        });
    }

    protected void onRenderFinished() {
    }

    /**
     * Example: an accepted tap at t=1000 stores 1000; a tap at 1300 returns true and leaves the
     * time unchanged; a tap at 1600 is 600 ms later, so it returns false and stores 1600.
     */
    protected boolean isTapTooFast() {
        boolean result = System.currentTimeMillis() - mLastClickTime < 500;
        if (!result) {
            mLastClickTime = System.currentTimeMillis();
        }
        return result;
    }

    protected void showLoadingView(boolean halfTransparent) {
        showLoadingView(halfTransparent, null);
    }

    public boolean isShowLoading() {
        return mBaseLoadingView != null;
    }

    /**
     * 显示加载浮层
     *
     * @param isTransparent 为true时使用半透明背景
     */
    protected void showLoadingView(boolean isTransparent, String tip) {
        // The cover is created and attached once; later calls clear its children and reuse it. If
        // creation fails, nothing is shown.
        try {
            if (mBaseLoadingView == null) {
                mBaseLoadingView = createLoadingCover();
                // Because the cover is clickable it takes touches meant for the views beneath,
                // which are passed to onLoadingViewClicked.
                mBaseLoadingView.setOnClickListener(v -> onLoadingViewClicked());
            } else {
                mBaseLoadingView.removeAllViews();
            }
        } catch (Exception e) {
            Logger.e(e);
            return;
        }

        try {
            if (isTransparent) {
                mBaseLoadingView.setBackgroundResource(R.color.half_transparent);
            } else {
                mBaseLoadingView.setBackgroundResource(android.R.color.transparent);
            }

            // Inflated with attachToRoot false and then added, so the cover's content is rebuilt
            // on each call with the given tip.
            View view = getLayoutInflater().inflate(R.layout.loading_cover, mBaseLoadingView, false);
            view.setVisibility(View.VISIBLE);
            mBaseLoadingView.addView(view);
            // The tip text is shown only when it is non-empty and the layout contains the tip
            // view.
            if (!TextUtils.isEmpty(tip)) {
                TextView txtTip = view.findViewById(R.id.txt_cover_tip);
                if (txtTip != null) {
                    txtTip.setText(tip);
                    txtTip.setVisibility(View.VISIBLE);
                }
            }
            mBaseLoadingView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    protected void onLoadingViewClicked() {
    }

    /**
     * 取消加载浮层
     */
    public void dismissLoadingView() {
        // Removing the cover and clearing the field lets the next show create a fresh one;
        // repeated calls do nothing.
        if (mBaseLoadingView != null) {
            try {
                ViewGroup container = (ViewGroup) getWindow().getDecorView();
                container.removeView(mBaseLoadingView);
                mBaseLoadingView = null;
            } catch (Exception e) {
                Logger.e(e);
            }
        }
    }

    /**
     * Builds a full-size cover whose layout params match the decor container, and adds it last so
     * it is drawn above the content.
     */
    private FrameLayout createLoadingCover() {
        ViewGroup container = (ViewGroup) getWindow().getDecorView();
        FrameLayout loadingView = new FrameLayout(this);
        if (container instanceof FrameLayout) {
            loadingView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        loadingView.setBackgroundResource(android.R.color.transparent);

        container.addView(loadingView);
        return loadingView;
    }


    /**
     * True when RECORD_AUDIO has already been granted.
     */
    protected boolean hasRecordPermission() {
        return PermissionUtils.hasSelfPermissions(this, Manifest.permission.RECORD_AUDIO);
    }

    protected void showPermissionReqInfoDialog(String[] permissions, String message, IPermissionReqInfo callback) {
        showPermissionReqInfoDialog(this, permissions, message, callback);
    }

    /**
     * If every listed permission is already granted, onGranted runs at once and no dialog appears;
     * otherwise an explanatory dialog maps cancel to onCancel and confirm to onConfirm. No
     * permission is requested here.
     */
    public static void showPermissionReqInfoDialog(FragmentActivity activity, String[] permissions, String message, IPermissionReqInfo callback) {
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            callback.onGranted();
            return;
        }

        BaseDialogFragment.showAsDialog(activity.getSupportFragmentManager(),
                "提供服务时需要申请以下权限",
                message,
                "取消",
                "确定",
                new BaseDialogFragment.IBaseDialogClickListener() {
                    @Override
                    public void onDialogCancelClicked(String tag) {
                        callback.onCancel();
                    }

                    @Override
                    public void onDialogConfirmClicked(String tag) {
                        callback.onConfirm();
                    }
                });
    }


    /**
     * Same flow for a fragment, using its context for the permission check and its child fragment
     * manager for the dialog.
     */
    public static void showPermissionReqInfoDialog(Fragment fragment, String[] permissions, String message, IPermissionReqInfo callback) {
        if (PermissionUtils.hasSelfPermissions(fragment.getContext(), permissions)) {
            callback.onGranted();
            return;
        }

        BaseDialogFragment.showAsDialog(fragment.getChildFragmentManager(),
                "提供服务时需要申请以下权限",
                message,
                "取消",
                "确定",
                new BaseDialogFragment.IBaseDialogClickListener() {
                    @Override
                    public void onDialogCancelClicked(String tag) {
                        callback.onCancel();
                    }

                    @Override
                    public void onDialogConfirmClicked(String tag) {
                        callback.onConfirm();
                    }
                });
    }

    /**
     * True once the activity is finishing or destroyed.
     */
    protected boolean isActivityDead() {
        return this.isFinishing() || this.isDestroyed();
    }

    /**
     * 权限判断响应接口类
     */
    public interface IPermissionReqInfo {
        /**
         * 已经授权
         */
        void onGranted();

        /**
         * 显示权限申请因用户没有同意，而被取消
         */
        void onCancel();

        /**
         * 显示权限申请因用户同意进行申请
         */
        void onConfirm();
    }
}
