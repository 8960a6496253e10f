/*
 * Runs the splash screen: it gates on the privacy agreement, then shows nothing, a local poster or
 * an SDK ad before opening MainActivity. Navigation happens only in jump(), which needs both
 * isShowOvertime and isAdShowOvertime plus agreement, no pause and no earlier jump. The 1 s floor
 * and 6 s cap timers, the poster timer, ad callbacks sent as handler messages, onResume and the
 * "AgreeComplete" event all call jump, and whichever satisfies the flags first wins.
 * mIsResumeToJumpe lets a return from an ad or poster click proceed straight away.
 */
package com.pririto.trans;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.translate.xuedianba.R;
import android.view.ViewGroup;

import com.pririto.trans.bean.AdManager;
import com.pririto.trans.bean.Event;
import com.pririto.trans.bean.IMessageHandler;
import com.pririto.trans.bean.SettingConfig;
import com.pririto.trans.bean.WeakHandler;
import com.pririto.trans.view.CropImageView;

import java.util.Random;

/**
 * 欢迎页
 */
public class WelcomeActivity extends BaseActivity
        implements IMessageHandler, AgreementDialogFragment.OnAgreementActionListener {
    private static final String TAG = "WelcomeActivity";

    private static final String EXTRA_IS_AD_JUMP = "EXTRA_IS_AD_JUMP";
    //显示跳转
    private static final int MESSAGE_SHOW_JUMP = 1;
    //广告播放完毕
    private static final int MESSAGE_AD_TIME_OVER = 2;
    // 广告获取失败
    private static final int MESSAGE_AD_FAILED = 3;
    //tick
    private static final int MESSAGE_SHOW_JUMP_TICK = 4;

    private final int mCountDownMin = 1;
    private int mCountDown = 5;
    /**
     * Timings in milliseconds: a 1 s minimum display, a 5 s ad or poster, and a 6 s hard cap.
     */
    private final int SHOW_TIME_LOWEST = 1000;
    private final int SHOW_AD_TIME = 5 * 1000;
    private final int SHOW_TIME_MAX = 6 * 1000;
    /**
     * Set by the 1 s timer, by the cap, or at once when the activity is restored.
     */
    private boolean isShowOvertime = false;//是否显示完毕
    /**
     * Starts true when no ad is due; otherwise it turns true when the ad or poster ends, is
     * clicked, fails over, or the cap fires.
     */
    private boolean isAdShowOvertime = false;//广告是否显示完毕
    //使用弱引用的 Handler，避免内存泄漏
    private final Handler mHandler = new WeakHandler(this);

    private ViewGroup mAdLayout;
    private CropImageView mPosterView;
    /**
     * Ensures MainActivity is started and finish() is called at most once, even though several
     * paths call jump.
     */
    private boolean mIsMainJumped;
    //是否恢复到页面就跳转
    private boolean mIsResumeToJumpe;
    private boolean mIsShowPrivacyDialog;
    private boolean mIsPaused;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored activity skips the minimum display time and jumps on its next resume.
        if (null != savedInstanceState) {
            mIsResumeToJumpe = true;
            isShowOvertime = true;
        }
        setContentView(R.layout.activity_welcome);
        // Without agreement only the dialog appears, and bindView waits until showPrivacyDialog
        // finds no agreement is needed.
        if (!IsAgreePrivacy) {
            showPrivacyDialog();
        } else {
            bindView();
        }
    }

    /**
     * Chooses the splash content. A VIP user, or a non-VIP user with showTimes under 3, gets no ad
     * and jumps at 1 s. With showTimes of 3 or more, an SDK ad plays if AppConfig supplies one,
     * and otherwise the local poster is shown.
     */
    private void bindView() {
        AdManager.AdSub adSub = null;
        boolean isVip = false;
        boolean jumpHasAD = false;
        int showTimes = 0;
        SettingConfig.getInstance().clearOldVipInfo();
        if (IsAgreePrivacy) {
            isVip = AccountManager.getInstance().isVip();
            if (!isVip) {
                showTimes = SettingConfig.getInstance().getShowTimes();
            }
            if (isVip || showTimes < 3){
                mCountDown = mCountDownMin;
            } else {
                adSub = AppConfig.getAdSub();
                if (null == adSub) {
                    mCountDown = mCountDownMin;
                    //没有配置广告
                } else {
                    jumpHasAD = true;
                }
            }
        } else {
            //未同意隐私
            mCountDown = mCountDownMin;
        }
        mAdLayout = findViewById(R.id.adLayout);
        mPosterView = findViewById(R.id.posterView);

        if (jumpHasAD) {
            loadAD(adSub);
        } else if (!isVip && showTimes >= 3 && IsAgreePrivacy) {
            // This branch catches the case where no ad is configured, so the poster replaces the
            // missing SDK ad.
            mPosterView.post(this::loadLocalAds);
        } else {
            isAdShowOvertime = true;
        }

        //1秒后倒计时，尝试跳转下一页
        mHandler.postDelayed(() -> {
            isShowOvertime = true;
            jump();
        }, SHOW_TIME_LOWEST);

        //6秒后倒计时，直接跳转下一页
        mHandler.postDelayed(() -> {
            isShowOvertime = true;
            isAdShowOvertime = true;
            jump();
        }, SHOW_TIME_MAX);
        //更新最新用户信息
        AccountManager.getInstance().updateUserInfo();
        //获取系统配置
        DataHelper.getSysConfig();
    }

    private void loadLocalAds() {
        // One random choice fixes both the image and the click target, because the lambda captures
        // openVipPage.
        boolean openVipPage = new Random().nextBoolean();
        if (openVipPage) {
            mPosterView.setImageResource(R.drawable.ic_welcome_1);
        } else {
            mPosterView.setImageResource(R.drawable.ic_welcome_2);
        }
        mPosterView.setCropOffset(.5f,.8f,true);
        // A tap marks the ad done but does not jump; leaving for the target pauses this screen,
        // and onResume jumps on return.
        mPosterView.setOnClickListener(v -> {
            isAdShowOvertime = true;
            if (openVipPage){
                PayActivity.start(this);
            } else {
                MainActivity.gotoAlbumWeApp(this);
            }
        });
        int showTime = SHOW_AD_TIME;
        // Schedules ticks at delays 5000, 4000, 3000, 2000 and 1000 with arg1 0 through 4000, so
        // each message's arg1 equals the milliseconds left when it arrives.
        for (int time = showTime; time > 0; time -= 1000) {
            Message message = mHandler.obtainMessage(MESSAGE_SHOW_JUMP_TICK);
            message.arg1 = showTime - time;
            mHandler.sendMessageDelayed(message, time);
        }
        mPosterView.postDelayed(()->{
            isAdShowOvertime = true;
            jump();
        }, showTime);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, jump refuses to navigate, so timers that fire in the background are
        // retried by onResume.
        mIsPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;
        // The first resume after agreement only arms mIsResumeToJumpe, and later resumes, such as
        // returning from a clicked ad, call jump.
        if (IsAgreePrivacy) {
            if (mIsResumeToJumpe) {
                jump();
            }
            mIsResumeToJumpe = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXTRA_IS_AD_JUMP,mIsResumeToJumpe);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onHandleMessage(Message msg) {
        if (null == msg) {
            return;
        }
        if (MESSAGE_AD_TIME_OVER == msg.what) {
            isAdShowOvertime = true;
            jump();
        } else if (MESSAGE_SHOW_JUMP == msg.what) {
        } else if (MESSAGE_AD_FAILED == msg.what) {
            // A failed SDK ad falls back to the local poster, which starts its own 5 s countdown.
            loadLocalAds();
        } else if (MESSAGE_SHOW_JUMP_TICK == msg.what) {
            int tick = msg.arg1;
        }
    }

    /**
     * 跳转到下一页
     */
    private void jump() {
        // For example, at 1 s with an ad still playing, isAdShowOvertime is false, so nothing
        // happens until the ad ends or the 6 s cap fires.
        if (isShowOvertime && isAdShowOvertime && !mIsMainJumped && IsAgreePrivacy && !mIsPaused) {
            mIsMainJumped = true;
            MainActivity.start(this);
            finish();
        }
    }

    private void loadAD(AdManager.AdSub adSub) {
        if (adSub == null) {
            return;
        }
        // An ad that presents schedules the end at 5 s, and dismissing it ends it at once. A click
        // only sets the flags and arms the resume jump, so navigation waits until the user
        // returns.
        adSub.showAD(this,mAdLayout,3000L, new AdManager.AdSimpleListener(this) {
            @Override
            public void onAdPresent() {
                super.onAdPresent();
                mHandler.sendEmptyMessage(MESSAGE_SHOW_JUMP);
                mHandler.sendEmptyMessageDelayed(MESSAGE_AD_TIME_OVER, SHOW_AD_TIME);
            }

            @Override
            public void onAdFailed(String msg) {
                super.onAdFailed(msg);
                mHandler.sendEmptyMessage(MESSAGE_AD_FAILED);
            }

            @Override
            public void onAdClick() {
                super.onAdClick();
                mIsResumeToJumpe = true;
                isShowOvertime = true;
                isAdShowOvertime = true;
            }

            @Override
            public void onAdDismissed() {
                super.onAdDismissed();
                mHandler.sendEmptyMessage(MESSAGE_AD_TIME_OVER);
            }

            @Override
            public void onAdTick(long millisUntilFinished) {
                super.onAdTick(millisUntilFinished);
            }
        });
    }

    private void showPrivacyDialog() {
        if (IsAgreePrivacy) {
            return;
        }
        if (mIsShowPrivacyDialog) {
            return;
        }
        // When no agreement dialog is needed, the user is treated as agreed and bindView runs
        // directly; mIsShowPrivacyDialog, kept in sync by the attach and detach callbacks, stops a
        // second dialog.
        if (SettingConfig.getInstance().needShowAppAgreement()) {
            AgreementDialogFragment.showAsDialog(getSupportFragmentManager(), false);
            mIsShowPrivacyDialog = true;
        } else {
            IsAgreePrivacy = true;
            bindView();
        }
    }

    @Override
    public void onAgreementAttach() {
        mIsShowPrivacyDialog = true;
    }

    @Override
    public void onAgreementDetach() {
        mIsShowPrivacyDialog = false;
    }

    @Override
    protected void onEventBus(Event event) {
        // After agreement both flags are forced and MESSAGE_AD_TIME_OVER makes onHandleMessage
        // call jump, skipping ads entirely; jump still needs IsAgreePrivacy to be true.
        if ("AgreeComplete".equals(event.getAction())) {
            isShowOvertime = true;
            isAdShowOvertime = true;
            //更新最新用户信息
            AccountManager.getInstance().updateUserInfo();
            //获取系统配置
            DataHelper.getSysConfig();
            mHandler.sendEmptyMessage(MESSAGE_AD_TIME_OVER);
        }
    }

    @Override
    protected boolean canUseWithoutAgreement() {
        // Always true, because this screen hosts the agreement dialog itself.
        return true;
    }

    @Override
    protected boolean useLightSystemBarAppearance() {
        return false;
    }
}
