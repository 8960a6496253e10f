/*
 * The app's main translation screen. It takes speech from a recognizer or text typed into the edit
 * box, adds the user's line and each translated reply to a chat list, and can read results aloud
 * through TtsHelper. Chat entries are also written to a chat_history database table. Translation
 * callbacks post their results to mHandler, and onHandleMessage hands them to onTransSuccess or
 * onTransYueSuccess on the main thread. A banner cycle driven by MESSAGE_SCHEDULE and gated by
 * needShowAd alternates network banners with local promotional views; VIP status from
 * AccountManager hides ads and raises the input length cap. Translation direction and recognition
 * language are kept in SharedPreferences and read again in onResume; the recognizer is started
 * lazily through initIFly before speech, reading and several navigation actions.
 */
package com.pririto.trans;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.translate.xuedianba.R;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.pririto.trans.bean.AdManager;
import com.pririto.trans.bean.Event;
import com.pririto.trans.bean.IMessageHandler;
import com.pririto.trans.bean.SettingConfig;
import com.pririto.trans.bean.UmengHelper;
import com.pririto.trans.bean.UpdateManager;
import com.pririto.trans.bean.WeakHandler;
import com.pririto.trans.db.ChatRecordDbAdapter;
import com.pririto.trans.server.ApiService;
import com.pririto.trans.server.DataListener;
import com.pririto.trans.server.ListenerHelper;
import com.pririto.trans.server.OkHttpUtil;
import com.pririto.trans.speech.ArsHelper;
import com.pririto.trans.speech.ArsIFlyHelper;
import com.pririto.trans.speech.IArsHelper;
import com.pririto.trans.speech.TtsHelper;
import com.pririto.trans.util.Logger;
import com.pririto.trans.util.ShareHelper;
import com.pririto.trans.util.Utils;
import com.pririto.trans.view.BaseDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@RuntimePermissions
public class MainActivity extends BaseActivity implements View.OnClickListener,
        IMessageHandler, BaseDialogFragment.IBaseDialogClickListener,
        LanguageFragment.OnActionListener, VolumeDialogFragment.OnArsActionListener {
    /**
     * Preference keys for the recognition language index and the translation target index; being
     * public, they can be read outside this class.
     */
    public static final String SPEAK_LANGUAGE = "speak_language";
    public static final String TO_LANGUAGE_ID = "langrage_id";
    private static final String TAG = "MainActivity";
    /**
     * Bundle key under which onSaveInstanceState stores mToLanguage and initData reads it back.
     */
    private static final String EXTRA_TRANS_TO_LANGUAGE = "EXTRA_TRANS_TO_LANGUAGE";
    private static final String ExtraDataLogin = "ExtraDataLogin";
    private static final int REQ_CODE_DICT = 1;
    private static final int REQ_CODE_LOGIN = 2;
    /**
     * Request code for PhotoTranslateActivity; onActivityResult only acts on this code.
     */
    private static final int REQ_CODE_TAKE_PHOTO = 3;
    /**
     * Codes posted to mHandler and switched on in onHandleMessage, so every value in this group
     * must stay distinct from the others.
     */
    private static final int MESSAGE_TRANS_OK = 301;
    private static final int MESSAGE_TRANS_ERROR = 302;
    private static final int MESSAGE_TRANS_YUE_OK = 303;
    private static final int MESSAGE_STOP_RECORDING = 401;
    private static final int MESSAGE_SCHEDULE = 4;
    private static final int MESSAGE_AD_CONFIG_INFO = 1;
    private static final int MESSAGE_AD_HIDE = 2;
    private static final int MESSAGE_SCROLL_TO_BOTTOM = 3;
    private static final int MESSAGE_AD_RESHOW = 5;
    private static final int MESSAGE_SHOW_BUY_VIP = 11;
    private static final int MESSAGE_SHOW_TOO_LONG = 12;
    private static final int MESSAGE_REQ_PERMISSION = 101;
    /**
     * Action menu labels for a chat entry; onContentClicked's switch matches these exact strings,
     * so renaming a label here needs the same change in that switch.
     */
    private static final String[] sJumpPageCiDian = new String[]{"复制", "分享", "发送文本", "收藏"};
    private static final String[] sJumpPageSlowAndCiDian = new String[]{"复制", "分享", "发送文本", "慢速朗读", "收藏"};
    private static final String[] sJumpPageFangCiDian = new String[]{"复制", "分享", "发送文本", "方言朗读", "收藏"};
    private static final String[] sJumpPage = new String[]{"复制", "分享", "发送文本", "收藏"};
    /**
     * Slot kinds passed to showAdView, chosen either by the network banner callback or at random
     * by randomShowLocalAds.
     */
    private static final int AD_TYPE_VIP = 0;
    private static final int AD_TYPE_NET = 1;
    private static final int AD_TYPE_PHOTO_PRINT = 2;
    private static final int AD_TYPE_ALBUM = 3;
    /**
     * Static so that the static gotoInstallPhotoprintApp can fall back to it; it is filled from
     * preferences in bindView and from the server config in getAdConfig.
     */
    private static String mPhotoprintAdUrl = "";
    /**
     * Delay for MESSAGE_AD_RESHOW after returning from the VIP page. onAdDismissed sets it to 0,
     * and being static it stays 0 for the rest of the process.
     */
    private static int AD_RESHOW_SPAN = 60 * 1000;
    /**
     * Static flags outlive a single activity instance. mIsSystemAdConfigShow turns false when the
     * ad config says to hide or there is no network, and isShowLoginDialog lets the login tip
     * appear once per process.
     */
    private static boolean mIsSystemAdConfigShow = true;
    private static boolean isShowLoginDialog = false;
    private static boolean LoginDialogShowed = false;
    public static boolean IS_NEED_CHECK_UPDATE = true;
    /**
     * Guards the launch counter in onCreate so it is bumped once per process; exitApp clears it so
     * the next onCreate counts again.
     */
    private static boolean isStated = false;
    /**
     * sessionTransCount resets with each instance, while transCount counts translations for
     * logged-out users and is saved in onPause and restored in onCreate.
     */
    private int sessionTransCount = 0;
    private int transCount = 0;
    /**
     * Built with this activity as its IMessageHandler; every code that onHandleMessage switches on
     * is posted through this handler.
     */
    private final Handler mHandler = new WeakHandler(this);
    /**
     * Guards each mDataArrays change together with its notifyDataSetChanged, including the history
     * batch that loadHistory posts back to the UI thread.
     */
    private final Object lock = new Object();
    /**
     * Backing list of ChatViewAdapter; its indexes match adapter positions, which shareEntity and
     * favoriteEntity use to find the neighbouring entry of a pair.
     */
    private final List<ChatMsgEntity> mDataArrays = new ArrayList<>();
    private boolean mAutoSound = true;
    private TtsHelper mReader = new TtsHelper();
    private ChatRecordDbAdapter mDbHelper;
    private ChatRecordDbAdapter mDbFavorite;
    private ChatViewAdapter mAdapter;
    /**
     * Holds recognizer text across partial results until onArsResult receives finished, then is
     * emptied.
     */
    private String mRecognizeString = "";
    /**
     * System.nanoTime() of the last back press that showed the exit hint.
     */
    private long waitingStartTime;
    private TextView mBtnTitle;
    private DrawerLayout mDrawer;


    private ListView mListView;
    private EditText mInputEdit;
    private TextView mSpeakLanguageView;
    private View mAdCloseView;
    private View mAdVipView;
    private View mAdAlbumAppView;

    private View mAdPrintAppView;
    /**
     * Wall-clock millis of the last local ad swap; showAdView allows at most one swap every 3000
     * ms for the local slot kinds.
     */
    private long mLastAdChangeTime;

    private View mAdLayout;
    private FrameLayout mBannerAdLayout;
    private AdManager.AdSub mAdSub;
    private AdManager.AdSub mInterstitialAdSub;
    private boolean needShowInterstitialAd;
    /**
     * Set once a banner is presented; loadAd returns early while it is true, so a shown banner is
     * not replaced on every schedule tick. needShowAd and MESSAGE_AD_RESHOW clear it.
     */
    private boolean isAdSuccessOnce;
    private AudioManager Audiomgr;
    private boolean isActivityResume;
    private boolean isJumpedToVipView;
    private boolean mIsUserNewLogin;
    /**
     * Prevents a second never-ask-again dialog from stacking on top of the first; cleared when
     * that dialog is dismissed.
     */
    private boolean mIsShowNeverAskAgainDialog;
    /**
     * True between onStart and onStop; schedule ticks load banners only while it is set.
     */
    private boolean mIsStarted;
    private boolean mIsSystemAdShow = true;
    /**
     * Last needShowAd value that updateAdLayout applied; initView sets it to true to match the
     * layout it has just made visible.
     */
    private boolean mLastShowAd;
    private boolean firstInAutoSound;
    private int mTimes = 0;
    private int speakLanguageId = 0;           //0普通话；1英语；2粤语；3河南话
    private String mSpeakLanguageCode = TtsHelper.RecognizeCode[0]; //语音识别语言代码
    private int lastToLanguage = -1;
    private int toLanguageIndex = 0;//翻译为的语言
    private TtsHelper.Language mToLanguage = TtsHelper.getDefaultLanguage(); //翻译为的语言信息
    private boolean isSpeakZh = true;   //should i speak chinese
    private SharedPreferences mSettings;
    private String mUserId;
    private LanguageFragment mFragment;
    private boolean needSpeakTip;
    private boolean isAdCloseJump2VipView;
    /**
     * Turned off by showVipTipFromCloseAd so updateAdLayout and onAdReceive do not show the banner
     * area again; onPause turns it back on.
     */
    private boolean canShowADAgain = true;
    private IArsHelper ars;

    /**
     * Volume dialog listener set through onArsSetListener and cleared in onArsDetach; recognizer
     * callbacks forward to it only while it is non-null.
     */
    private OneSentenceRecognizerListener mVolumeDialogListener;
    /**
     * True while loadHistory reads the database; showArsDialog refuses to start recognition during
     * that time.
     */
    private boolean mIsLoadingDb;
    private boolean isIFlyInit = false;
    /**
     * Set only when ACTION_DOWN actually started a hold-to-talk session, so ACTION_UP dismisses
     * the recognizer only for a press that opened it.
     */
    private boolean isTouchDown;

    /**
     * A null context is ignored rather than starting the activity.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh launch reads the intent extras and a recreation reads the saved state; the
        // preference read a few lines below then sets mToLanguage again from the stored target
        // index.
        initData(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);
        setContentView(R.layout.activity_main);
        mUserId = AccountManager.getInstance().getUserId();
        mSettings = SettingConfig.getInstance().getSettings();
        isAdCloseJump2VipView = SettingConfig.getInstance().needAdCloseJump2VipView();
        // The logged-out translation counter is restored only when no user id is present.
        if (TextUtils.isEmpty(mUserId)) {
            transCount = SettingConfig.getInstance().getTransCount();
        }
        mReader.onCreate(this);
        Audiomgr = (AudioManager) getSystemService(AUDIO_SERVICE);
        initView();
        bindView();

        toLanguageIndex = mSettings.getInt(TO_LANGUAGE_ID, 0);
        mToLanguage = TtsHelper.getLanguageById(toLanguageIndex);

        // The stored index is used directly as an index into TtsHelper.RecognizeCode, so it has to
        // lie within that array's bounds.
        speakLanguageId = mSettings.getInt(SPEAK_LANGUAGE, 0);
        mSpeakLanguageCode = TtsHelper.RecognizeCode[speakLanguageId];
        int transType = mSettings.getInt("translate_type", 0);
        DataHelper.updateTransType(transType);

        // This editor collects the changes made during onCreate and is applied once near the end;
        // the helpers called in between open and apply their own editors.
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString("iat_language_preference", TtsHelper.RecognizeCode[speakLanguageId]);
        // Passing true means an English recognizer (index 1) calls settranslateway(0, false,
        // true), which switches to foreign-to-Chinese translation with the recommended target.
        updateSpeakUi(speakLanguageId, true);

        updateTitle();
        //NEED initView() inited.
        if (!isSpeakZh && toLanguageIndex == 1 && speakLanguageId != 2) {
            toastLong("请设置粤语识别引擎");
        }
        // lastToLanguage starts at -1, so the first pass through here always shows the
        // target-language toast.
        if (lastToLanguage != toLanguageIndex) {
            lastToLanguage = toLanguageIndex;
            toastLong("互译语言：" + mToLanguage.name);
        }

        mTimes = SettingConfig.getInstance().getShowTimes();

        // First launch defaults to reading the greeting aloud; the flag is then stored as false so
        // later launches stay silent.
        firstInAutoSound = mSettings.getBoolean("kaichang_auto_sound", true);
        if (firstInAutoSound) {
            editor.putBoolean("kaichang_auto_sound", false);
        }

        // The greeting is added synchronously before loadHistory posts the stored rows, so it is
        // the first entry in the list, and loaded history comes after it.
        firstInSpeakTip();

        // Touching the input usually brings up the keyboard; scrolling to the bottom 500 ms later
        // keeps the latest entry visible. removeMessages merges repeated touches into one scroll,
        // and returning false lets the EditText still handle the touch.
        mInputEdit.setOnTouchListener((view, motionEvent) -> {
            mHandler.removeMessages(MESSAGE_SCROLL_TO_BOTTOM);
            mHandler.sendEmptyMessageDelayed(MESSAGE_SCROLL_TO_BOTTOM, 500);
            return false;
        });

        getAdConfig();

        DataHelper.getSysConfig();

        //    初始化本地数据库
        loadHistory();
        updateVipUI();

        // Only the first onCreate of the process stores times + 1; mTimes itself keeps the value
        // read above, which needShowAd compares with 3.
        if (!isStated) {
            isStated = true;
            editor.putInt("times", mTimes + 1);
        }

        editor.apply();
        getVipInfo();
        checkUpdate();
        // When ads are already due, the first schedule tick runs 300 ms after creation instead of
        // waiting for updateAdLayout to notice a change.
        if (needShowAd()) {
            needShowInterstitialAd = SettingConfig.getInstance().needShowInterstitialAd();
            mHandler.removeMessages(MESSAGE_SCHEDULE);
            mHandler.sendEmptyMessageDelayed(MESSAGE_SCHEDULE, 300);
        }
    }

    private void firstInSpeakTip() {
        // The prompt is built from the selected recognizer name and passed with showRecord false,
        // so it is shown but never written to the database.
        String speak = "您请说" + TtsHelper.RecognizeName[speakLanguageId] + "，我来翻译";
        contentShowRecord(speak, "zh", "小秘书", false);
        if (firstInAutoSound) {
            mReader.readAsset(speak);
        }
    }

    private void updateVipUI() {
        if (AccountManager.getInstance().isVip()) {
            // VIP users may enter up to 600 characters and get a plain "limit reached" toast;
            // others are capped at 300 and get the buy-VIP dialog through MESSAGE_SHOW_BUY_VIP.
            InputFilter[] filter = {new LengthFilter(600, mHandler, MESSAGE_SHOW_TOO_LONG)};
            mInputEdit.setFilters(filter);
        } else {
            InputFilter[] filter = {new LengthFilter(300, mHandler, MESSAGE_SHOW_BUY_VIP)};
            mInputEdit.setFilters(filter);
        }
        updateAdLayout();
    }

    private void updateAdLayout() {
        if (mAdLayout == null) {
            return;
        }
        // Acts only when needShowAd differs from the last applied value, so repeated calls do not
        // restart the schedule. Example: a user who just became VIP flips the result to false,
        // which hides the area and closes the banner.
        boolean needShowAd = needShowAd();
        if (needShowAd != mLastShowAd) {
            mLastShowAd = needShowAd;
            mHandler.removeMessages(MESSAGE_SCHEDULE);
            if (needShowAd) {
                // canShowADAgain decides only the visibility here; the schedule is restarted in
                // either case.
                if (canShowADAgain) {
                    mAdLayout.setVisibility(View.VISIBLE);
                }
                mHandler.sendEmptyMessageDelayed(MESSAGE_SCHEDULE, 1000);
            } else {
                if (mAdCloseView != null) {
                    mAdCloseView.setVisibility(View.GONE);
                }
                mAdLayout.setVisibility(View.GONE);

                if (mAdSub != null) {
                    mBannerAdLayout.removeAllViews();
                    mAdSub.close();
                    mAdSub = null;
                }
            }
        }
    }

    /**
     * Ads are due only when the privacy agreement is accepted, both server flags allow ads, the
     * user is not VIP and mTimes is at least 3. A false result also clears isAdSuccessOnce, so the
     * next time ads are due loadAd requests a new banner.
     */
    private boolean needShowAd() {
        boolean ret = IsAgreePrivacy && mIsSystemAdConfigShow && mIsSystemAdShow && !AccountManager.getInstance().isVip();
        ret = ret && (mTimes >= 3);
        if (!ret) {
            isAdSuccessOnce = false;
        }
        return ret;
    }

    @Override
    public void onHandleMessage(Message msg) {
        if (msg == null) {
            return;
        }

        switch (msg.what) {
            case MESSAGE_SHOW_TOO_LONG:
                toast("已达最大文本长度");
                break;
            case MESSAGE_SHOW_BUY_VIP:
                // The reason and its counter are recorded on PayActivity before the dialog, so a
                // later purchase page can see why it was opened.
                PayActivity.BuyVipReason = PayActivity.REASON_MORE_TRANS;
                PayActivity.BuyVipReasonTranMore++;

                BaseDialogFragment.IBaseDialogClickListener listener = new BaseDialogFragment.IBaseDialogClickListener() {
                    @Override
                    public void onDialogConfirmClicked(String extraData) {
                        gotoBuyVipView();
                    }

                    @Override
                    public void onDialogCancelClicked(String extraData) {

                    }
                };

                BaseDialogFragment.showAsDialog(getSupportFragmentManager(),
                        null,
                        "文本长度超出限制，开通会员提升",
                        "",
                        false, false, "开通会员",
                        true, listener);
                break;
            case MESSAGE_AD_CONFIG_INFO:
                updateAdLayout();
                break;
            case MESSAGE_AD_HIDE:
                mIsSystemAdConfigShow = false;
                updateAdLayout();
                break;
            case MESSAGE_AD_RESHOW:
                // Clearing isAdSuccessOnce lets loadAd request a new banner, and the schedule tick
                // runs at once instead of after its usual delay.
                if (needShowAd()) {
                    isAdSuccessOnce = false;
                    mHandler.sendEmptyMessage(MESSAGE_SCHEDULE);
                }
                break;
            case MESSAGE_SCHEDULE:
                // Each tick loads a banner only while the activity is started and reposts itself
                // every 31 s; once needShowAd turns false the tick is not reposted, which ends the
                // loop.
                if (needShowAd()) {
                    if (mIsStarted) {
                        loadAd();
                    }
                    mHandler.sendEmptyMessageDelayed(MESSAGE_SCHEDULE, 31 * 1000);
                }
                break;
            case MESSAGE_SCROLL_TO_BOTTOM:
                if (mListView != null) {
                    mListView.setSelection(mListView.getCount() - 1);
                }
                break;
            case MESSAGE_TRANS_OK:
                // instanceof also rejects a null obj, so a message without a result object is
                // dropped.
                if (msg.obj instanceof DataHelper.TransInfo) {
                    onTransSuccess((DataHelper.TransInfo) msg.obj);
                }
                break;
            case MESSAGE_TRANS_YUE_OK:
                //语音广东话翻译，待播报翻译的广东话文本
                if (msg.obj instanceof DataHelper.TransInfo) {
                    onTransYueSuccess((DataHelper.TransInfo) msg.obj);
                }
                break;
            case MESSAGE_TRANS_ERROR:
                toast(msg.obj);
                break;

            case MESSAGE_REQ_PERMISSION:
                // Posted by onSpeakBtnTouch when the microphone permission is missing, so the
                // request runs after the touch event has finished.
                beginRecordWithPermissionCheck();
                break;
        }
    }

    private void initView() {
        mDrawer = findViewById(R.id.drawer_layout);
        mDrawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {

            }

            // Any drawer state change hides the language picker and refreshes the account and VIP
            // labels, so they match the current login state when the drawer opens.
            @Override
            public void onDrawerStateChanged(int newState) {
                if (mFragment != null) {
                    hideLanguageFragment();
                }
                updateMenuView();
            }
        });

        // All drawer entries share onMenuClicked, which closes the drawer after handling the tap.
        final View.OnClickListener ml = this::onMenuClicked;
        findViewById(R.id.nav_account).setOnClickListener(ml);

        findViewById(R.id.nav_vip).setOnClickListener(ml);
        findViewById(R.id.nav_evaluation).setVisibility(View.GONE);
        findViewById(R.id.nav_comment).setOnClickListener(ml);
        findViewById(R.id.nav_share).setOnClickListener(ml);
        findViewById(R.id.nav_favorite).setOnClickListener(ml);
        findViewById(R.id.nav_setting).setOnClickListener(ml);
        findViewById(R.id.nav_print).setOnClickListener(ml);

        findViewById(R.id.nav_album).setOnClickListener(ml);
        findViewById(R.id.nav_about).setOnClickListener(ml);

        findViewById(R.id.rl_user_agreement).setOnClickListener(ml);
        findViewById(R.id.rl_privacy_agreement).setOnClickListener(ml);
        findViewById(R.id.rl_sdk_info).setOnClickListener(ml);
        findViewById(R.id.rl_user_info).setOnClickListener(ml);

        mListView = findViewById(R.id.listview);

        final TextView btnSend = findViewById(R.id.btn_send);
        // The send button works as press-and-hold: the touch listener's return value decides
        // whether the later ACTION_UP reaches it, so returning false on ACTION_DOWN ends the
        // gesture.
        btnSend.setOnClickListener(null);
        btnSend.setText("按住说话");
        btnSend.setOnTouchListener((view, event) -> onSpeakBtnTouch(event.getAction()));

        findViewById(R.id.btn_more).setOnClickListener(this);
        findViewById(R.id.btn_language).setOnClickListener(this);
        findViewById(R.id.btn_cidian).setOnClickListener(this);
        findViewById(R.id.btn_camera).setOnClickListener(this);

        mSpeakLanguageView = findViewById(R.id.btn_change_language);
        mSpeakLanguageView.setOnClickListener(this);

        mAdLayout = findViewById(R.id.ad_line);
        mBannerAdLayout = findViewById(R.id.layout_adview);
        mAdCloseView = findViewById(R.id.ad_close);
        mAdCloseView.setOnClickListener(this);

        mAdVipView = findViewById(R.id.imageAdVipView);
        mAdVipView.setOnClickListener(this);

        mAdAlbumAppView = findViewById(R.id.imageAdAlbumView);
        mAdAlbumAppView.setOnClickListener(this);
        mAdPrintAppView = findViewById(R.id.imageAdPhotoPrintView);
        mAdPrintAppView.setOnClickListener(this);
        // Once sized, the ad area starts visible with mLastShowAd true, so the first
        // updateAdLayout that finds ads not due hides it.
        layoutAdView();
        mAdLayout.setVisibility(View.VISIBLE);
        mLastShowAd = true;

        mBtnTitle = findViewById(R.id.title_text);
        mBtnTitle.setOnClickListener(this);
        findViewById(R.id.btn_translate).setOnClickListener(this);
        mInputEdit = findViewById(R.id.edit_input);
    }

    /**
     * Picks the click-mode helper or the alternative one according to
     * TtsHelper.isArsRecordClickMode(); each comes from its class's getInstance().
     */
    private static IArsHelper getArs() {
        IArsHelper ars = null;
        if (TtsHelper.isArsRecordClickMode()) {
            ars = ArsHelper.getInstance();
        } else {
            ars = ArsIFlyHelper.getInstance();
        }
        return ars;
    }

    /**
     * Each banner view gets the screen width and a height of width / 6.4, rounded. Example: a 1080
     * px wide screen gives 1080 / 6.4 = 168.75, rounded to 169 px.
     */
    private void layoutAdView() {
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        LinearLayout.LayoutParams adVipViewLayoutParam = new LinearLayout.LayoutParams(
                screenSize.x, Math.round(screenSize.x / 6.4f));
        mAdLayout.setLayoutParams(adVipViewLayoutParam);

        RelativeLayout.LayoutParams adLayoutParam = new RelativeLayout.LayoutParams(
                screenSize.x, Math.round(screenSize.x / 6.4f));
        mBannerAdLayout.setLayoutParams(adLayoutParam);

        RelativeLayout.LayoutParams adViewLayoutParam = new RelativeLayout.LayoutParams(
                screenSize.x, Math.round(screenSize.x / 6.4f));
        mAdVipView.setLayoutParams(adViewLayoutParam);

        RelativeLayout.LayoutParams adAlbumLayoutParam = new RelativeLayout.LayoutParams(
                screenSize.x, Math.round(screenSize.x / 6.4f));
        mAdAlbumAppView.setLayoutParams(adAlbumLayoutParam);
    }

    private void updateMenuView() {
        TextView navAccount = findViewById(R.id.nav_account);
        if (navAccount != null) {
            navAccount.setText(TextUtils.isEmpty(mUserId) ? "账号登录" : "我的账号");
        }

        TextView navVip = findViewById(R.id.nav_vip);
        if (navVip != null) {
            if (AccountManager.getInstance().isVip()) {
                navVip.setText("会员中心");
            } else {
                navVip.setText("开通会员");
            }
        }
    }


    /**
     * The banner's views are removed from the container before the ad object is closed, and the
     * field is nulled so later calls do nothing.
     */
    private void destroyAdView() {
        if (mAdSub != null) {
            if (mBannerAdLayout != null) {
                mBannerAdLayout.removeAllViews();
            }
            mAdSub.close();
            mAdSub = null;
        }
    }

    /**
     * Does nothing while a banner is presented; otherwise it tears down the previous banner and
     * asks AppConfig for an ad source, falling back to a random local promotion when none is
     * returned.
     */
    private void loadAd() {
        if (isAdSuccessOnce) {
            return;
        }
        destroyAdView();
        mAdSub = AppConfig.getAdSub();
        if (mAdSub == null) {
            randomShowLocalAds();
            return;
        }
        Logger.d(TAG, "AD showBanner");
        mAdSub.showBanner(this, mBannerAdLayout, new AdManager.AdSimpleListener(this) {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdReceive() {
                // The area is made visible only while no banner is marked presented and the
                // close-ad prompt has not disabled reshowing.
                super.onAdReceive();
                if (!isAdSuccessOnce && canShowADAgain) {
                    mAdLayout.setVisibility(View.VISIBLE);
                }

                showAdView(AD_TYPE_NET);
            }

            @Override
            public void onAdPresent() {
                super.onAdPresent();
                mAdCloseView.setVisibility(View.VISIBLE);
                //设置开始显示时间
                if (0 == SettingConfig.getInstance().getAdShowStartTime()) {
                    SettingConfig.getInstance().setAdShowStartTime();
                }
                // The banner counts as presented only while ads are still due; otherwise
                // isAdSuccessOnce stays as needShowAd left it.
                if (!needShowAd()) {
                    return;
                }

                isAdSuccessOnce = true;
            }

            @Override
            public void onAdFailed(String err) {
                super.onAdFailed(err);
                // A failed network banner falls back to a local promotion, but only while ads are
                // due.
                if (needShowAd()) {
                    randomShowLocalAds();
                }
            }

            @Override
            public void onAdDismissed() {
                super.onAdDismissed();
                boolean needShowAd = needShowAd();

                //设置关闭广告跳转界面开关
                isAdCloseJump2VipView = SettingConfig.getInstance().needAdCloseJump2VipView();
                // The teardown and navigation go through runOnUiThread so they run on the main
                // thread whichever thread the callback comes from.
                runOnUiThread(() -> {
                    destroyAdView();

                    if (mAdCloseView != null) {
                        mAdCloseView.setVisibility(View.GONE);
                    }
                    if (mAdLayout != null) {
                        mAdLayout.setVisibility(View.GONE);
                    }

                    // The schedule stops after a close. A non-VIP user either goes straight to the
                    // VIP page with AD_RESHOW_SPAN set to 0, so onResume posts the reshow at once,
                    // or sees the offer dialog.
                    mHandler.removeMessages(MESSAGE_SCHEDULE);
                    if (!AccountManager.getInstance().isVip()) {
                        if (SettingConfig.getInstance().needAdCloseJump2VipView()) {
                            AD_RESHOW_SPAN = 0;//立刻再次出现
                            isJumpedToVipView = true;
                            gotoBuyVipView();
                        } else {
                            showVipTipFromCloseAd();
                        }
                    }
                });
            }
        });
    }


    /**
     * Fetches the recognizer helper and installs this screen's listener on it; called from
     * initIFly and again on each resume once initialized.
     */
    private void initArs() {
        ars = getArs();
        ars.initDialog(this);
        ars.setListener(new IArsHelper.ArsListener() {
            @Override
            public void onArsInit(int code) {
                if (code == 0) {
                    Logger.d(TAG, "SpeechRecognizer init() success");
                } else {
                    Logger.e(TAG, "SpeechRecognizer init() code = " + code);
                }
            }

            @Override
            public void onArsResult(String text, boolean finished) {
                // The volume dialog gets only the final text of a session, before the text goes
                // into the shared buffer.
                if (mVolumeDialogListener != null && finished) {
                    mVolumeDialogListener.recognizeResult(text, null);
                }
                if (text == null) {          //  如果识别结果为空
                    text = "";
                }
                // Partial results are concatenated until finished. Example: "你好" then "世界" with
                // finished true yields "你好世界", and the buffer is emptied for the next session.
                mRecognizeString += text;
                if (finished) {
                    Logger.i(TAG, "onArsResult:" + text);
                    final String content = mRecognizeString;
                    mRecognizeString = "";
                    // An empty final result shows a toast instead of adding a chat entry.
                    if (content.isEmpty()) {
                        toast("你似乎没有说话!");
                    } else {
                        // Analytics event with the recognizer code and text length, sent only for
                        // non-empty results.
                        UmengHelper.onEvent(MainActivity.this, "speechRecognize", new HashMap<String, Object>() {{
                            put("code", mSpeakLanguageCode);
                            put("length", content.length());
                        }});

                        //  粤语
                        if (speakLanguageId == 2) {
                            //先出显示自己的粤语内容，再显示转的自己的普通话内容
                            onRecognizeSuccess(content, TtsHelper.RecognizeCode[speakLanguageId], true, false);
                            // frompuyu true sends the result back as MESSAGE_TRANS_YUE_OK, whose
                            // handler passes the Mandarin text to onRecognizeSuccess with mine
                            // false, so it is translated onward without a second user entry.
                            translate(content, "yue", "zh", true);
                        } else {
                            // For every other recognizer the text becomes the user's entry and is
                            // translated straight away.
                            onRecognizeSuccess(content, TtsHelper.RecognizeCode[speakLanguageId], true, true);
                        }
                    }
                }
            }

            @Override
            public void onArsError(int code, String errorMsg) {
                // The volume dialog is closed with a null result on any error, whether or not a
                // message is given.
                if (mVolumeDialogListener != null) {
                    mVolumeDialogListener.recognizeResult(null, null);
                }
                if (errorMsg == null) {
                    Logger.e(TAG, "RecognizerError");
                } else {
                    Logger.e(TAG, "RecognizerError:" + errorMsg);
                    // Error code 20006 opens the never-ask-again settings dialog instead of an
                    // error toast, unless that dialog is already showing.
                    if (20006 == code) {
                        if (!mIsShowNeverAskAgainDialog) {
                            runOnUiThread(() -> showNeverAskForBeginRecord());
                        }
                    } else {
                        toastError(errorMsg);
                    }
                }
            }

            @Override
            public void onArsStartRecord() {
                if (mVolumeDialogListener != null) {
                    mVolumeDialogListener.didStartRecord();
                }
            }

            @Override
            public void onArsStopRecord() {
                if (mVolumeDialogListener != null) {
                    mVolumeDialogListener.didStopRecord();
                }
            }

            @Override
            public void recordAudioData(int curVolume, int maxVolume, int volumeThreshold) {
                if (mVolumeDialogListener != null) {
                    mVolumeDialogListener.recordAudioData(curVolume, maxVolume, volumeThreshold);
                }
            }
        });
    }

    /**
     * Starts a recognition session unless history is still loading. The volume dialog is shown for
     * every engine type except 2, and the language comes from the iat_language_preference value
     * kept by the language pickers.
     */
    private void showArsDialog() {
        if (mIsLoadingDb) {
            return;
        }
        //      获取语音听写（语音识别）语言偏好
        String language = mSettings.getString("iat_language_preference", "mandarin");
        Logger.i(TAG, "ARS RECOGNIZE_LANGUAGE:" + language);

        IArsHelper ars = this.ars;
        if (ars == null) {
            ars = getArs();
            this.ars = ars;
        }
        ars.setLanguage(language, true);

        int engineType = this.ars.engineType();
        if (2 != engineType) {
            VolumeDialogFragment.showAsDialog(getSupportFragmentManager(), true);
        }

        ars.show();
    }

    /**
     * Falls back to TtsHelper's default language when no saved or extra language is present.
     */
    private void initData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mToLanguage = savedInstanceState.getParcelable(EXTRA_TRANS_TO_LANGUAGE);
        }

        if (mToLanguage == null) {
            mToLanguage = TtsHelper.getDefaultLanguage();
        }
    }

    private void bindView() {
        mAdapter = new ChatViewAdapter(mDataArrays, new ChatListener());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener((adapterView, view, i, l) -> {
        });

        // The stored page address is used by gotoInstallPhotoprintApp as its last fallback.
        mPhotoprintAdUrl = mSettings.getString("ad_page_url", "https://www.example/");
    }

    /**
     * On ACTION_DOWN it initializes speech, defers the permission request by 20 ms when the
     * microphone is not granted, and gives up the gesture when onSpeakViewClicked refuses or the
     * engine type is 2. On ACTION_UP it dismisses the recognizer only after a press that started
     * one.
     */
    private boolean onSpeakBtnTouch(int action) {
        if (action == MotionEvent.ACTION_DOWN) {
            initIFly();
            if (!hasRecordPermission()) {
                mHandler.sendEmptyMessageDelayed(MESSAGE_REQ_PERMISSION, 20);
                return false;
            }
            if (!onSpeakViewClicked()) {
                return false;
            }

            if (ars != null && 2 == ars.engineType()) {
                return false;
            }
            isTouchDown = true;
        } else if (action == MotionEvent.ACTION_UP) {
            if (isTouchDown) {
                isTouchDown = false;
                if (ars != null) {
                    ars.dismiss();
                } else {
                    getArs().dismiss();
                }
            }
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // isTapTooFast drops taps that come too soon after the previous one.
        if (isTapTooFast()) {
            return;
        }
        int id = view.getId();
        if (id == R.id.btn_more) {
            showMenuLayout();
        } else if (id == R.id.btn_language) {
            showTransLanguageSelectDialog();
        } else if (id == R.id.btn_cidian) {
            gotoCiDianView();
        } else if (id == R.id.btn_camera) {
            // PhotoTranslateActivity.start builds the Intent; the recognized photo text comes back
            // in onActivityResult.
            startActivityForResult(PhotoTranslateActivity.start(this, 0), REQ_CODE_TAKE_PHOTO);
        } else if (id == R.id.btn_change_language) {
            showSpeakLanguageSelect();
        } else if (id == R.id.btn_translate) {
            initIFly();
            String text = mInputEdit.getText().toString();
            if (text.isEmpty()) {
                toast("请先输入需要翻译的内容吧");
            } else {
                // Typed text is added as the user's entry with no code, which onRecognizeSuccess
                // turns into "zh", and is then translated; the box is cleared afterwards.
                onRecognizeSuccess(mInputEdit.getText().toString(), null, true, true);
                mInputEdit.setText("");
            }
        } else if (id == R.id.title_text) {
            onTitleViewClicked();
        } else if (id == R.id.imageAdVipView || id == R.id.ad_close || id == R.id.ad_close2) {
            PayActivity.BuyVipReason = PayActivity.REASON_CLOSE_AD;
            PayActivity.BuyVipReasonAd++;
            gotoBuyVipView();
        } else if (id == R.id.imageAdAlbumView) {
            gotoAlbumWeApp(this);
        } else if (id == R.id.imageAdPhotoPrintView) {
            gotoInstallPhotoprintApp(this);
        }
    }

    /**
     * Returns false when recording must not start. A non-VIP user whose selected recognizer label
     * is not the first entry is sent to the VIP page. Otherwise the direction decides: Chinese
     * input always records, and in reverse mode only target indexes 0, 1 (VIP only) and 2 can
     * record.
     */
    private boolean onSpeakViewClicked() {
        //非会员只能使用普通话识别
        if (mSpeakLanguageView != null) {
            CharSequence language = mSpeakLanguageView.getText();
            if (language != null
                    && !AccountManager.getInstance().isVip()
                    && !TtsHelper.RecognizeName[0].equals(language.toString())) {
                mReader.readAsset("欢迎开通会员进行体验");
                gotoBuyVipView();
                return false;
            }
        }
        if (isSpeakZh) {
            doBeginRecord();
        } else {
            if (toLanguageIndex == 0) {//翻译为 推荐语言,
                doBeginRecord();
            } else if (toLanguageIndex == 1) {//翻译为 广东话
                if (AccountManager.getInstance().isVip()) {
                    //    粤语语音识别
                    speakLanguageId = 2;
                    mSpeakLanguageCode = TtsHelper.RecognizeCode[speakLanguageId];
                    updateSpeakUi(speakLanguageId, true);

                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putInt(SPEAK_LANGUAGE, speakLanguageId);
                    editor.putString("iat_language_preference", TtsHelper.RecognizeCode[speakLanguageId]);
                    editor.apply();

                    doBeginRecord();

                } else {
                    mReader.readAsset("粤语识别请开通会员体验");
                    PayActivity.BuyVipReason = PayActivity.REASON_ARS_GUANGDONG;
                    PayActivity.BuyVipReasonGd++;
                    gotoBuyVipView();
                    return false;
                }
            } else if (toLanguageIndex == 2) {
                doBeginRecord();
            } else {
                toast("语音识别不支持" + mToLanguage.name + ",请输入");
                return false;
            }
        }
        return true;
    }

    private void gotoBuyVipView() {
        PayActivity.start(this);
    }

    private void gotoEvaluationView() {
        IseActivity.start(this, null, IseActivity.TYPE_SENTENCE);
    }

    private void gotoLoginView() {
        LoginActivity.start(this);
    }

    private void gotoAccountView() {
        AccountActivity.start(this, false);
    }

    /**
     * Opens a mini program through ShareHelper when the app identified by weChatAppId is
     * installed; otherwise falls back to gotoInstallApp. Any exception is only logged.
     */
    public static void gotoAlbumWeApp(Activity activity) {
        UmengHelper.onEvent(activity, "weAppLiuyingClick");
        try {
            String weChatAppId = "YOUR_WECHAT_APP_ID";
            if (ShareHelper.isWeChatInstalled(activity, weChatAppId)) {
                String id = "YOUR_MINI_PROGRAM_ID";
                String path = "/pages/index/index";
                ShareHelper.gotoMiniApp(activity, id, path);
            } else {
                gotoInstallApp(activity, "com.example.album");
            }
        } catch (Exception e) {
            Logger.e(e);
        }

    }

    /**
     * Launches the package when it is installed and has a launcher intent; otherwise opens its
     * store details page. FLAG_ACTIVITY_NEW_TASK is added because the caller may pass a Context
     * that is not an Activity.
     */
    public static void gotoInstallApp(Context activity, String bundleName) {
        if (activity == null || TextUtils.isEmpty(bundleName)) {
            return;
        }
        UmengHelper.onEvent(activity, "appClick", new HashMap<String, Object>(){{
            put("appId", bundleName);
        }});
        if (Utils.isAppInstall(activity, bundleName)) {
            try {
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(bundleName);
                if (intent != null) {
                    activity.startActivity(intent);
                    return;
                } else {
                    Logger.d(TAG, "应用未找到!");
                }
            } catch (Exception e) {
                Logger.e(e);
            }
        }

        try {
            String marketUrl = "market://details?id=" + bundleName;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            Logger.e(e);
        }
    }
    /**
     * Same launch-or-store flow as gotoInstallApp, with one more step: when starting the store
     * intent throws, for example because no app handles it, the configured ad page URL is opened
     * in a browser.
     */
    public static void gotoInstallPhotoprintApp(Context activity) {
        String bundleName = "com.example.photoprint";
        UmengHelper.onEvent(activity, "appClick", new HashMap<String, Object>(){{
            put("appId", bundleName);
        }});
        if (Utils.isAppInstall(activity, bundleName)) {
            try {
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(bundleName);
                if (intent != null) {
                    activity.startActivity(intent);
                    return;
                } else {
                    Logger.d(TAG, "应用未找到!");
                }
            } catch (Exception e) {
                Logger.e(e);
            }
        }

        try {
            String marketUrl = "market://details?id=" + bundleName;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            // Returning here means the browser fallback runs only when the store intent throws.
            return;
        } catch (Exception e) {
            Logger.e(e);
        }
        try {
            Uri uri = Uri.parse(mPhotoprintAdUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (Exception urlLanuchErr) {
            Logger.e(urlLanuchErr);
            toast(activity, "页面打开失败，请在应用市场搜索“口袋冲印”");
        }
    }

    /**
     * Starts an asynchronous translation; results come back through mHandler, and frompuyu selects
     * the Cantonese-to-Mandarin path instead of the normal result path.
     */
    private void translate(String text, String fromCode, String toCode, boolean frompuyu) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        //推荐语言模式下，根据文本自动判定中英互译方向
        if (toLanguageIndex == 0 && "auto".equals(toCode)) {
            // Example: "你好" in recommended mode is sent to "en", while "hello" is sent to "zh".
            if (Utils.isChinese(text)) {
                toCode = "en";
            } else {
                toCode = "zh";
            }
        }

        DataHelper.OnDataListener<DataHelper.TransInfo> listener = new DataHelper.OnDataListener<DataHelper.TransInfo>() {

            @Override
            public void onError(int code, String msg) {
                // The error text always goes to the handler as a toast; code 845212 also opens
                // this app's store page.
                Message.obtain(mHandler, MESSAGE_TRANS_ERROR, msg).sendToTarget();
                if (845212 == code) {
                    try {
                        String marketUrl = "market://details?id=android.translate.xuedianba";
                        Intent mupdate = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(marketUrl));
                        mupdate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mupdate);
                    } catch (Exception e) {
                        Logger.e(e);
                    }
                }
            }

            @Override
            public void onSuccess(DataHelper.ResultData<DataHelper.TransInfo> transResult) {
                // A result counts only when it is non-null, reports success and carries data;
                // anything else is shown as a generic error.
                if (transResult != null && transResult.isSuccess() && transResult.data != null) {
                    Message.obtain(mHandler,
                            frompuyu ? MESSAGE_TRANS_YUE_OK : MESSAGE_TRANS_OK,
                            transResult.data).sendToTarget();
                } else {
                    Message.obtain(mHandler, MESSAGE_TRANS_ERROR, "出错了").sendToTarget();
                }
            }
        };

        DataHelper.getTransInfo(text, fromCode, toCode, listener);
        // toCode may have been reassigned above, so it is copied into a local that is effectively
        // final and can be used inside the anonymous map initializer.
        String resolvedToCode = toCode;
        UmengHelper.onEvent(this, "trans", new HashMap<String, Object>() {{
            put("from", fromCode);
            put("to", resolvedToCode);
            put("length", text.length());
        }});
    }


    /**
     * Translates the Mandarin text of a Cantonese recognition without adding it as a separate
     * entry.
     */
    private void onTransYueSuccess(DataHelper.TransInfo info) {
        if (info == null) {
            return;
        }
        //翻译为普通话
        String content = info.dst;
        if (!TextUtils.isEmpty(content)) {
            onRecognizeSuccess(content, null, false, true);
        }
    }

    //    翻译成功
    private void onTransSuccess(DataHelper.TransInfo info) {
        if (info == null) {
            return;
        }

        String content = info.dst;
        if (TextUtils.isEmpty(content)) {
            return;
        }

        // In recommended mode the target code comes from the server's info.to; otherwise from the
        // selected language's googleCode.
        String toCode = toLanguageIndex == 0 ? info.to : mToLanguage.googleCode;
        String toLangageName = "中英";
        // The sender name stays "中英" only when the result is Chinese and the target is LEnglish;
        // otherwise it becomes the target language's name. In reverse mode it is always "中英", and
        // the code is info.to in recommended mode or "zh" otherwise.
        if (isSpeakZh) {
            if (!"zh".equals(toCode) || mToLanguage.id != TtsHelper.Language.LEnglish.id) {
                toLangageName = mToLanguage.name;
            }
            contentShowRecord(content, toCode, toLangageName, true);
        } else {
            if (toLanguageIndex == 0) {
                toCode = info.to;
                contentShowRecord(content, toCode, toLangageName, true);
            } else {
                toCode = "zh";
                contentShowRecord(content, toCode, toLangageName, true);
            }
        }


        if (mAutoSound) {
            // When the sender name is the Cantonese entry, the result is read with the first
            // dialect voice, whatever TTS mode is set.
            if ("粤语".equals(toLangageName)) {
                mReader.read(TtsHelper.ZhFangYanCode[0], content, 0);
            } else if (TtsHelper.supportBaiDuTranTts()) {
                // Server audio in dstTts, when present, goes to mReader.saveTts instead of being
                // synthesized with read.
                if (!TextUtils.isEmpty(info.dstTts)) {
                    mReader.saveTts(content, toCode, info.dstTts, true);
                } else {
                    mReader.read(content, toCode);
                }

                if (!TextUtils.isEmpty(info.srcTts) && !TextUtils.isEmpty(info.src)) {
                    String srcCode = info.from;
                    // A source code of "auto" is resolved by BaseApplication.GetSourceType: 0
                    // means English, any other value Chinese.
                    if ("auto".equals(srcCode)) {
                        if (BaseApplication.GetSourceType(info.src) == 0) {
                            srcCode = "en";
                        } else {
                            srcCode = "zh";
                        }
                    }
                    mReader.saveTts(info.src, srcCode, info.srcTts, false);
                }
            } else {
                mReader.read(content, toCode);
            }

        }

        // Each translation by a logged-out user counts toward the login prompt.
        if (TextUtils.isEmpty(mUserId)) {
            showLoginTipDialog();
        }

        // sessionTransCount counts translations for this activity instance. Every 50th one arms the
        // interstitial. Showing happens only while resumed, and only when the flag is also set, by
        // config or by this counter.
        ++sessionTransCount;
        if (1 <= sessionTransCount && isActivityResume) {
            if (sessionTransCount % 50 == 0) {
                needShowInterstitialAd = true;
            }
            showInterstitialAd();
        }
    }

    /**
     * Adds an incoming entry and scrolls to the end. With showRecord true the entry is stored in
     * chat_history with flag 1 and its row id is kept on the entity; with false, as for tips, it
     * is shown only and does not survive a restart.
     */
    private void contentShowRecord(String content, String glcode, String sRcvName, boolean showRecord) {
        if (TextUtils.isEmpty(content)) {
            return;
        }

        ChatMsgEntity rcvEntity = new ChatMsgEntity();
        rcvEntity.setName(sRcvName);
        rcvEntity.setDate(getDate());
        rcvEntity.setMessage(content);
        rcvEntity.setGlCode(glcode);
        rcvEntity.setIsComMsg(true);

        //    存储到SQL
        if (showRecord) {
            if (!TextUtils.isEmpty(content)) //判断是否为空
            {
                // A new database adapter is created for every write and stored in mDbHelper.
                mDbHelper = new ChatRecordDbAdapter(getApplicationContext(), "chat_history");
                long rcv = mDbHelper.add(sRcvName, glcode, content, 1, getDate());
                rcvEntity.SetDbId(rcv);
            }
        }

        synchronized (lock) {
            mDataArrays.add(rcvEntity);
            mAdapter.notifyDataSetChanged();
        }

        if (mListView != null) {
            mListView.setSelection(mListView.getCount() - 1);
        }
    }


    /**
     * With mine set, adds the user's entry, stored with flag 0 and code "zh" when none is given.
     * With autoTrans set, translates it: Chinese-first mode goes from "auto" or "zh" to the target
     * code, and reverse mode goes from the target code to "auto" or "zh". "auto" is used in
     * recommended mode (index 0).
     */
    private void onRecognizeSuccess(String content, String glcode, boolean mine, boolean autoTrans) {
        if (TextUtils.isEmpty(content)) {
            return;
        }

        if (mine) {
            if (TextUtils.isEmpty(glcode)) {
                glcode="zh";
            }
            ChatMsgEntity sendEntity = new ChatMsgEntity();
            String sSndName = "我";
            sendEntity.setName(sSndName);
            sendEntity.setDate(getDate());
            sendEntity.setMessage(content);
            sendEntity.setIsComMsg(false);
            sendEntity.setGlCode(glcode);

            mDbHelper = new ChatRecordDbAdapter(getApplicationContext(), "chat_history");
            long snd = mDbHelper.add(sSndName, glcode, content, 0, getDate());

            sendEntity.SetDbId(snd);
            synchronized (lock) {
                mDataArrays.add(sendEntity);
                mAdapter.notifyDataSetChanged();
            }


            if (mListView != null) {
                mListView.setSelection(mListView.getCount() - 1);
            }
        }

        if (autoTrans) {
            String fromCode = toLanguageIndex == 0 ? "auto" : "zh";
            if (isSpeakZh) {
                translate(content, fromCode, mToLanguage.code, false);
            } else {
                translate(content, mToLanguage.code, fromCode, false);
            }
        }
    }

    /**
     * Builds a new formatter for each call, in the default locale, giving timestamps in the
     * "yyyy-MM-dd HH:mm:ss" pattern used for both display and database rows.
     */
    private String getDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return dateFormat.format(new Date(System.currentTimeMillis()));
    }


    /**
     * Clears history only when the auto_clear_history setting is on, releases the recognizer and
     * reader, and resets isStated so the next onCreate counts the launch again.
     */
    private void exitApp() {
    /*是否退出时自动清空聊天历史,默认不自动清空*/
        if (mSettings.getBoolean("auto_clear_history", false)) {
            clearhistory();
        }
        if (ars != null) {
            ars.destroy();
            ars = null;
        }
        mReader.onDestroy();
        finish();
        isStated = false;
    }

    /**
     * Recognizer picker: any entry after the first needs VIP, and a non-VIP choice records its
     * reason and opens the VIP page without changing anything. Otherwise the index is stored in
     * preferences and a spoken-language tip is added to the chat.
     */
    private void showSpeakLanguageSelect() {
        initIFly();
        AlertDialog dlg = new AlertDialog.Builder(this).setItems(TtsHelper.RecognizeNameTips, (dialog, which) -> {
            if (which > 0 && !AccountManager.getInstance().isVip()) {
                mReader.readAsset("欢迎开通会员进行体验");

                if (1 == which) {
                    PayActivity.BuyVipReason = PayActivity.REASON_ARS_ENGLISH;
                    PayActivity.BuyVipReasonEn++;
                } else if (2 == which) {
                    PayActivity.BuyVipReason = PayActivity.REASON_ARS_GUANGDONG;
                    PayActivity.BuyVipReasonGd++;
                } else if (3 == which) {
                    PayActivity.BuyVipReason = PayActivity.REASON_ARS_HENAN;
                    PayActivity.BuyVipReasonHe++;
                }
                gotoBuyVipView();
                return;
            }

            speakLanguageId = which;
            mSpeakLanguageCode = TtsHelper.RecognizeCode[speakLanguageId];
            updateSpeakUi(speakLanguageId, true);

            SharedPreferences.Editor editor = mSettings.edit();
            editor.putInt(SPEAK_LANGUAGE, speakLanguageId);
            editor.putString("iat_language_preference", TtsHelper.RecognizeCode[which]);
            editor.apply();

            String speaktiptxt = "您请说" + TtsHelper.RecognizeName[speakLanguageId];
            contentShowRecord(speaktiptxt, "zh", "小秘书", false);

        }).create();

        // The language button stays in its selected state while the dialog is showing.
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (mSpeakLanguageView != null) {
                    mSpeakLanguageView.setSelected(true);
                }
            }
        });
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mSpeakLanguageView != null) {
                    mSpeakLanguageView.setSelected(false);
                }
            }
        });

        dlg.show();
    }

    private void showMenuLayout() {
        if (mDrawer == null) {
            return;
        }

        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        } else {
            mDrawer.openDrawer(Gravity.START);
        }
    }


    private void showSpeakFangyanDialog(String mes) {
        if (TextUtils.isEmpty(mes)) {
            return;
        }
        // The chosen row indexes TtsHelper.ZhFangYanCode, so that array must line up with
        // ZhFangYanName.
        new AlertDialog.Builder(this).setItems(TtsHelper.ZhFangYanName, (dialog, which) -> mReader.read(TtsHelper.ZhFangYanCode[which], mes, 0)).show();
    }

    private void showTransLanguageSelectDialog() {
        showLanguageFragment(toLanguageIndex);
    }


    /**
     * Flips the translation direction for this session; isSpeakZh is never written to preferences,
     * so a new instance starts in the Chinese-first direction unless the English recognizer forces
     * reverse.
     */
    private void onTitleViewClicked() {
        isSpeakZh = !isSpeakZh;
        updateTitle();
        if (!isSpeakZh && toLanguageIndex == 1 && speakLanguageId != 2) {
            toastLong("请设置识别粤语，自动翻译为普通话");
        }
    }

    /**
     * Stores the target index but not the direction. The target toast appears only when notify is
     * set and the index differs from the last one announced.
     */
    private void settranslateway(int id, boolean isSpeakZh, boolean notify) {
        toLanguageIndex = id;
        mToLanguage = TtsHelper.getLanguageById(id);
        this.isSpeakZh = isSpeakZh;

        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(TO_LANGUAGE_ID, toLanguageIndex);
        editor.apply();
        updateTitle();

        if (notify) {
            if (lastToLanguage != toLanguageIndex) {
                lastToLanguage = toLanguageIndex;
                toastLong("互译语言：" + mToLanguage.name);
            }
        }
    }

    //    清空聊天历史记录
    private void clearhistory() {
        // Deletes every stored row before emptying the list, so nothing returns on the next load.
        mDbHelper = new ChatRecordDbAdapter(getApplicationContext(), "chat_history");
        mDbHelper.deleteall();
        synchronized (lock) {
            mDataArrays.clear();
            mAdapter.notifyDataSetChanged();
        }
    }

    private void gotoSettingView() {
        initIFly();
        SettingActivity.start(this);
    }

    private void gotoCollectionView() {
        initIFly();
        CollectionActivity.start(this);
    }

    /**
     * Volume keys change the music stream with the system UI and a feedback sound and consume the
     * event; any other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                Audiomgr.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Audiomgr.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Back closes the drawer first, then the language picker; otherwise a second press within 2000
     * ms exits. The nanoTime difference is divided by 1,000,000 to get ms. Example: a second press
     * 1,500 ms later exits, while one after 2,500 ms shows the hint again and restarts the window.
     */
    @Override
    protected boolean onBackPressedCompat() {
        //        判断当前抽屉开启状态
        if (mDrawer != null && mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
            return true;
        }

        if (mFragment != null && mFragment.isVisible()) {
            hideLanguageFragment();
            return true;
        }

        long currentStartTime = System.nanoTime();
        long time = (currentStartTime - waitingStartTime) / (1000 * 1000);
        if (time < 2000) {
            exitApp();
            return true;
        }
        waitingStartTime = System.nanoTime();
        toast("再按一次退出应用");
        return true;
    }

    /**
     * Refreshes account data only for a logged-in user with network; a logged-in user without
     * network sees a network error.
     */
    private void getVipInfo() {
        if (TextUtils.isEmpty(AccountManager.getInstance().getUserId())) {
            return;
        }

        if (!BaseApplication.isNetOk()) {
            toastNetError();
            return;
        }

        AccountManager.getInstance().updateUserInfo();
    }


    /**
     * Fetches ad config at most once per 24 h (86,400,000 ms since the last saved fetch). With no
     * network, system ads are turned off for the rest of the process through the static flag.
     */
    private void getAdConfig() {
        long lastUpdateTime = mSettings.getLong("lastUpdateAdTime", 0);
        if (lastUpdateTime + 24 * 60 * 60 * 1000L > System.currentTimeMillis()) {
            return;
        }
        if (!BaseApplication.isNetOk()) {
            mIsSystemAdConfigShow = false;
            return;
        }

        ListenerHelper<DataHelper.AdConfig> listener = new ListenerHelper<>(new DataListener<DataHelper.AdConfig>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(int code, String msg) {
            }

            @Override
            public void onSuccess(DataHelper.AdConfig info) {
                if (info == null) {
                    return;
                }

                // The new values take effect at once for this process: the photo-print fallback
                // page, the system ad switch, the TTS voice mode and the translation type.
                mIsSystemAdConfigShow = true;
                mPhotoprintAdUrl = info.getAdHomeUrl();
                mIsSystemAdShow = info.getAdShow() > 0;
                TtsHelper.setVoiceMode(info.getTtsType());
                DataHelper.updateTransType(info.getTransType());

                //update for next start
                if (mSettings != null) {
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putString("ad_download_url", info.getAdApkDownUrl());
                    editor.putString("ad_page_url", info.getAdHomeUrl());
                    editor.putBoolean("ad_show", info.getAdShow() > 0);
                    editor.putBoolean("ad_close_show", info.getAdCloseShow() > 0);
                    editor.putInt("voice_mode", info.getTtsType());
                    editor.putInt("translate_type", info.getTransType());
                    editor.putLong("lastUpdateAdTime", System.currentTimeMillis()).apply();
                    editor.apply();
                }

                // Switching back to the main thread through the handler lets updateAdLayout touch
                // views safely from this network callback.
                if (mIsSystemAdShow) {
                    Message.obtain(mHandler, MESSAGE_AD_CONFIG_INFO)
                            .sendToTarget();
                } else {
                    Message.obtain(mHandler, MESSAGE_AD_HIDE)
                            .sendToTarget();
                }
            }
        });

        try {
            // The Retrofit client is built for each fetch. An HTTP error response still calls
            // onResult with response.body(), while network failures and build exceptions report
            // -1.
            listener.onStart();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.client())
                    .build();
            ApiService apiService = retrofit.create(ApiService.class);
            Call<DataHelper.ResultData<DataHelper.AdConfig>> c = apiService.adConfig(DataHelper.createBaseParamMap());
            c.enqueue(new Callback<DataHelper.ResultData<DataHelper.AdConfig>>() {
                @Override
                public void onResponse(@NonNull Call<DataHelper.ResultData<DataHelper.AdConfig>> call, @NonNull Response<DataHelper.ResultData<DataHelper.AdConfig>> response) {
                    listener.onResult(response.body());
                }

                @Override
                public void onFailure(@NonNull Call<DataHelper.ResultData<DataHelper.AdConfig>> call, @NonNull Throwable t) {
                    Logger.e(t);
                    listener.onError(-1, "出错了!");
                }
            });
        } catch (Exception e) {
            Logger.e(e);
            listener.onError(-1, "出错了!");
        }
    }


    /**
     * With isFirstUserTap set, choosing the English recognizer (index 1) also resets the target to
     * recommended and switches to reverse mode; the label is set only for an index inside
     * RecognizeName.
     */
    private void updateSpeakUi(int index, boolean isFirstUserTap) {
        //英语识别时切换为外语译中文模式
        if (index == 1 && isFirstUserTap) {
            settranslateway(0, false, isFirstUserTap);
        }

        if (index >= 0 && index < TtsHelper.RecognizeName.length) {
            mSpeakLanguageView.setText(TtsHelper.RecognizeName[index]);
        }
    }

    /**
     * Stops the ad schedule and closes both ad objects before releasing speech resources, so no
     * queued tick or callback can touch a finished screen.
     */
    @Override
    protected void onDestroy() {
        mHandler.removeMessages(MESSAGE_SCHEDULE);
        if (mAdSub != null) {
            if (mBannerAdLayout != null) {
                mBannerAdLayout.removeAllViews();
            }
            mAdSub.close();
            mAdSub = null;
        }

        if (mInterstitialAdSub != null) {
            mInterstitialAdSub.close();
            mInterstitialAdSub = null;
        }
        unInitIFly();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(EXTRA_TRANS_TO_LANGUAGE, mToLanguage);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIsStarted = true;
    }

    @Override
    protected void onStop() {
        mIsStarted = false;
        super.onStop();
    }

    /**
     * Reads again everything other screens may have changed while this one was hidden: user id, ad
     * flag, auto-read, VIP limits and the recognizer language.
     */
    @Override
    public void onResume() {
        super.onResume();
        isActivityResume = true;
        // The recognizer is a singleton that the dictionary screen also sets its listener on.
        if (isIFlyInit) {
            initArs();
        }
        mUserId = AccountManager.getInstance().getUserId();
        mIsSystemAdShow = mSettings.getBoolean("ad_show", true);
        mAutoSound = mSettings.getBoolean("auto_sound", true);
        updateVipUI();
        speakLanguageId = mSettings.getInt(SPEAK_LANGUAGE, 0);
        mSpeakLanguageCode = TtsHelper.RecognizeCode[speakLanguageId];
        mSettings.edit().putString("iat_language_preference", TtsHelper.RecognizeCode[speakLanguageId]).apply();

        updateSpeakUi(speakLanguageId, false);
        if (needSpeakTip) {
            needSpeakTip = false;
            firstInSpeakTip();
        }

        // After a jump to the VIP page the reshow waits AD_RESHOW_SPAN, which is 0 after the
        // close-banner path; otherwise a hidden ad area is retried after 1 s.
        if (isJumpedToVipView) {
            isJumpedToVipView = false;
            mHandler.removeMessages(MESSAGE_SCHEDULE);
            mHandler.sendEmptyMessageDelayed(MESSAGE_AD_RESHOW, AD_RESHOW_SPAN);
        } else {
            if (mAdLayout.getVisibility() != View.VISIBLE) {
                mHandler.removeMessages(MESSAGE_SCHEDULE);
                mHandler.sendEmptyMessageDelayed(MESSAGE_AD_RESHOW, 1000);
            }
        }
    }

    /**
     * Saves the logged-out translation counter for the next instance and lets the ad area show
     * again on return.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause");
        isActivityResume = false;
        canShowADAgain = true;
        if (TextUtils.isEmpty(mUserId)) {
            SettingConfig.getInstance().setTransCount(transCount);
        }
    }

    /**
     * Delivered on the main thread. VIP or account changes refresh the limits at once while
     * resumed; otherwise a fresh login is noted and onResume refreshes the UI.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    protected void onEventBus(Event event) {
        if ("VIP".equals(event.getAction()) || "ACCOUNT".equals(event.getAction())) {
            String oldUserId = mUserId;
            mUserId = AccountManager.getInstance().getUserId();
            if (isActivityResume) {
                updateVipUI();
            } else {
                if (TextUtils.isEmpty(oldUserId) && !TextUtils.isEmpty(mUserId)) {
                    mIsUserNewLogin = true;
                }
            }
            // A logged-out user whose counter is 0 gets the saved count back, so logging out does
            // not reset progress toward the login prompt.
            if (transCount == 0 && TextUtils.isEmpty(mUserId)) {
                transCount = SettingConfig.getInstance().getTransCount();
            }
        } else if ("DATA_MAIN_CLEARED".equals(event.getAction())) {
            synchronized (lock) {
                mDataArrays.clear();
                mAdapter.notifyDataSetChanged();
            }
        } else if ("TTS_NOT_SUPPORT_LANG".equals(event.getAction())) {
            toastLongInCenter("该语种暂不支持朗读");
        }
    }

    /**
     * The collection table adapter is opened on first use and reused; flag 0 marks the user's text
     * and 1 a translation, as in chat_history.
     */
    private void addToCollectionDb(String name, String glCode, String content, int flag, String time) {
        if (mDbFavorite == null) {
            mDbFavorite = new ChatRecordDbAdapter(getApplicationContext(), "collection");
        }
        mDbFavorite.add(name, glCode, content, flag, time);
    }

    /**
     * Reads all stored chat rows on a background thread and appends them on the UI thread under
     * the lock; mIsLoadingDb stays true until the read ends, so recording cannot start during the
     * load.
     */
    private void loadHistory() {
        try {
            mIsLoadingDb = true;
            new Thread(() -> {
                try {
                    mDbHelper = new ChatRecordDbAdapter(getApplicationContext(), "chat_history");
                    final List<ChatMsgEntity> chatEntityList = mDbHelper.getAll();
                    mIsLoadingDb = false;
                    runOnUiThread(() -> {
                        synchronized (lock) {
                            mDataArrays.addAll(chatEntityList);
                            mAdapter.notifyDataSetChanged();
                        }

                        if (mListView != null) {
                            mListView.setSelection(mListView.getCount() - 1);
                        }
                    });
                } catch (Exception e) {
                    Logger.e(e);
                } finally {
                    mIsLoadingDb = false;
                }
            }).start();
        } catch (Exception e) {
            Logger.e(e);
            mIsLoadingDb = false;
        }
    }

    /**
     * Does nothing unless the ad area is visible. A network banner always brings up the VIP view
     * and close button, while each local kind swaps views at most once per 3000 ms; for example, a
     * second call 1,200 ms after a swap changes nothing.
     */
    private void showAdView(int index) {

        if (mAdLayout == null || mAdLayout.getVisibility() != View.VISIBLE) {
            return;
        }

        if (index == AD_TYPE_VIP) {
            if (System.currentTimeMillis() - mLastAdChangeTime >= 3000) {
                mLastAdChangeTime = System.currentTimeMillis();
                mAdVipView.setVisibility(View.VISIBLE);
                mAdPrintAppView.setVisibility(View.GONE);
                mAdAlbumAppView.setVisibility(View.GONE);
                mAdCloseView.setVisibility(View.VISIBLE);
            }
            return;
        } else if (index == AD_TYPE_NET) {
            mAdVipView.setVisibility(View.VISIBLE);
            mAdPrintAppView.setVisibility(View.GONE);
            mAdAlbumAppView.setVisibility(View.GONE);
            mAdCloseView.setVisibility(View.VISIBLE);
            return;
        }

        if (index == AD_TYPE_PHOTO_PRINT) {
            if (System.currentTimeMillis() - mLastAdChangeTime >= 3000) {
                mLastAdChangeTime = System.currentTimeMillis();
                mAdVipView.setVisibility(View.GONE);
                mAdPrintAppView.setVisibility(View.VISIBLE);
                mAdAlbumAppView.setVisibility(View.GONE);
                mAdCloseView.setVisibility(View.VISIBLE);
            }
            return;
        }

        if (index == AD_TYPE_ALBUM) {
            if (System.currentTimeMillis() - mLastAdChangeTime >= 3000) {
                mLastAdChangeTime = System.currentTimeMillis();
                mAdVipView.setVisibility(View.GONE);
                mAdAlbumAppView.setVisibility(View.VISIBLE);
                mAdPrintAppView.setVisibility(View.GONE);
                mAdCloseView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void gotoCiDianView() {
        initIFly();
        CiDianActivity.start(this, null, 1);
    }


    /**
     * Changing direction also clears the input and updates its hint to the expected source
     * language.
     */
    private void updateTitle() {
        if (isSpeakZh) {
            updateTitle("中文 > " + mToLanguage.name);
            mInputEdit.setText("");
            mInputEdit.setHint("请输入中文");
        } else {
            updateTitle(mToLanguage.name + " > 中文");
            mInputEdit.setText("");
            mInputEdit.setHint("请输入" + mToLanguage.name);
        }
    }

    /**
     * Only the ">" character gets the accent colour; a title without ">" leaves the current title
     * unchanged.
     */
    private void updateTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            return;
        }
        int xIndex = title.indexOf(">");
        if (xIndex < 0) {
            return;
        }
        SpannableString spanText = new SpannableString(title);
        spanText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.TextAccentPressed)),
                xIndex, xIndex + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        mBtnTitle.setText(spanText);
    }

    private void showShare(String name, String content, String glCode) {
        Logger.d(TAG, "分享:" + name + ",text:" + content + ",url:" + glCode);
        ShareHelper.shareToOther(this, "分享", name + "：" + content);
    }

    /**
     * Creates only the last directory level, skips the copy when the target file already exists,
     * and copies in 4096-byte chunks; errors are only logged.
     */
    public static void copyAssestToSDcard(Context context, String assetname, String sdcardpath, String filename) {
        String filepath = sdcardpath + "/" + filename;
        File file = new File(sdcardpath);

        if (!file.exists()) {
            file.mkdir();
        }

        try {
            File tmpfile = new File(filepath);
            if (!tmpfile.exists()) {

                try (InputStream in = context.getResources().getAssets().open(assetname);
                     FileOutputStream fos = new FileOutputStream(filepath)) {
                    byte[] buffer = new byte[4096];
                    int count = 0;

                    while ((count = in.read(buffer)) > 0) {
                        fos.write(buffer, 0, count);
                    }
                }
            }

        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Draws from 0 to 299: below 100 shows the album promo, below 200 the photo-print promo,
     * otherwise the VIP promo, about a third each.
     */
    private void randomShowLocalAds() {
        runOnUiThread(() -> {
            Random rand = new Random();
            int index = rand.nextInt(300);
            if (index < 100) {
                showAdView(AD_TYPE_ALBUM);
            } else if (index < 200) {
                showAdView(AD_TYPE_PHOTO_PRINT);
            } else {
                showAdView(AD_TYPE_VIP);
            }
        });
    }

    //关闭广告开通会员开关，点击开通会员提示对话框的取消按钮，恢复以前的广告显示
    private void showVipTipFromCloseAd() {
        // Keeps the ad area hidden while the offer is open; either button schedules a reshow after
        // AD_RESHOW_SPAN, and confirm also opens the VIP page.
        canShowADAgain = false;
        BaseDialogFragment.IBaseDialogClickListener listener = new BaseDialogFragment.IBaseDialogClickListener() {
            @Override
            public void onDialogCancelClicked(String extraData) {
                mHandler.sendEmptyMessageDelayed(MESSAGE_AD_RESHOW, AD_RESHOW_SPAN);
            }

            @Override
            public void onDialogConfirmClicked(String extraData) {
                mHandler.sendEmptyMessageDelayed(MESSAGE_AD_RESHOW, AD_RESHOW_SPAN);
                gotoBuyVipView();
            }
        };
        BaseDialogFragment.showAsDialog(getSupportFragmentManager(), "限时特惠开通会员权益",
                "1. 清爽免广告\n2. 支持长文本翻译\n3. VIP专享英文语音识别\n4. VIP专享粤语语音识别",
                3, Utils.dip2px(this, 17.0f),
                "取消", "开通会员", listener);
    }


    /**
     * Recognized photo text is placed in the input box for the user to review and translate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_TAKE_PHOTO && resultCode == RESULT_OK && data != null) {
            mInputEdit.setText(data.getStringExtra("photo_content"));
        }
    }

    /**
     * Dialogs report back through extraData tags; only the update tag has a cancel action.
     */
    @Override
    public void onDialogCancelClicked(String extraData) {
        if ("UpdateExtraData".equals(extraData)) {
            UpdateManager.getUpdateManager().sendUpdateCancel();
        }
    }

    @Override
    public void onDialogConfirmClicked(String extraData) {
        if (ExtraDataLogin.equals(extraData)) {
            gotoLoginView();
        } else if ("UpdateExtraData".equals(extraData)) {
            UpdateManager.getUpdateManager().doUpdate(this);
        } else {
            Logger.w(TAG, "未知操作！");
        }
    }


    @Override
    public void onLanguageCancel() {
        hideLanguageFragment();
    }

    /**
     * Choosing a target always returns to the Chinese-first direction, and an English recognizer
     * is switched back to Mandarin, because English recognition forces reverse mode in
     * updateSpeakUi.
     */
    @Override
    public void onLanguageDone(TtsHelper.Language language) {
        hideLanguageFragment();
        if (language != null) {
            toLanguageIndex = language.id;
            mToLanguage = TtsHelper.getLanguageById(toLanguageIndex);
            isSpeakZh = true;
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putInt(TO_LANGUAGE_ID, toLanguageIndex);
            updateTitle();

            if (speakLanguageId == 1) {
                //切换到普通话
                speakLanguageId = 0;
                mSpeakLanguageCode = TtsHelper.RecognizeCode[speakLanguageId];
                updateSpeakUi(speakLanguageId, true);

                editor.putInt(SPEAK_LANGUAGE, speakLanguageId);
                editor.putString("iat_language_preference", TtsHelper.RecognizeCode[speakLanguageId]);
            }

            editor.apply();
            //显示转为的语言
            if (lastToLanguage != toLanguageIndex) {
                lastToLanguage = toLanguageIndex;
                toastLong("互译语言：" + mToLanguage.name);
            }
        }
    }

    @Override
    public void onArsAttach() {

    }

    /**
     * The volume dialog's listener lives only between its set and detach calls, so recognizer
     * callbacks after detach reach nothing.
     */
    @Override
    public void onArsDetach() {
        mVolumeDialogListener = null;
    }

    @Override
    public void onArsSetListener(OneSentenceRecognizerListener listener) {
        mVolumeDialogListener = listener;
    }

    /**
     * Beginning from the volume dialog makes the same dismiss call as releasing the talk button;
     * cancel goes to the recognizer's cancel instead.
     */
    @Override
    public void onArsRecognizeBegin() {
        IArsHelper ars = this.ars;
        if (ars != null) {
            ars.dismiss();
        } else {
            getArs().dismiss();
        }
    }

    @Override
    public void onArsRecognizeCancel() {
        IArsHelper ars = this.ars;
        if (ars != null) {
            ars.cancel();
        } else {
            getArs().cancel();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets the generated dispatcher route the result to the annotated permission callbacks
        // below.
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(MainActivity.this, requestCode, grantResults);

    }

    private void doBeginRecord() {
        showArsDialog();
    }

    private void beginRecordWidthCheck() {
        MainActivityPermissionsDispatcher.beginRecordWithPermissionCheck(this);
    }

    /**
     * Only logs on grant; recording starts when the user presses the talk button again.
     */
    @NeedsPermission({Manifest.permission.RECORD_AUDIO})
    void beginRecord() {
        Logger.w(TAG, "reqPermission success");
    }

    @OnShowRationale({Manifest.permission.RECORD_AUDIO})
    void showRationaleForBeginRecord(final PermissionRequest request) {
        Logger.w(TAG, "showRationaleForBeginRecord");
        new AlertDialog.Builder(this).setMessage("需要麦克风录音权限才能正常使用语音识别并翻译")
                .setPositiveButton("开始授权", (dialog, which) -> request.proceed())
                .setNegativeButton("取消", (dialog, which) -> request.cancel()).show();
    }

    @OnPermissionDenied({Manifest.permission.RECORD_AUDIO})
    void showDeniedForBeginRecord() {
        Logger.w(TAG, "showDeniedForBeginRecord");
        toastLong("获取麦克风录音权限被拒绝，无法正常使用语音识别功能!");
    }

    /**
     * Shown at most once at a time. Cancel also closes any open recognizer, and the flag is
     * cleared on every dismissal so a later error can show the dialog again.
     */
    @OnNeverAskAgain({Manifest.permission.RECORD_AUDIO})
    void showNeverAskForBeginRecord() {
        Logger.w(TAG, "showNeverAskForBeginRecord");
        if (mIsShowNeverAskAgainDialog) {
            return;
        }
        mIsShowNeverAskAgainDialog = true;

        AlertDialog dialog = new AlertDialog.Builder(this).setMessage("在设置-应用-同声翻译超级版-权限中开启麦克风录音权限，以正常使用语音识别功能,是否现在去设置？")
                .setPositiveButton("去设置", (d, which) -> Utils.openAppSystemSettingView(MainActivity.this))
                .setNegativeButton("取消", (d, which) -> {
                    IArsHelper ars = MainActivity.this.ars;
                    if (ars != null) {
                        ars.dismiss();
                    } else {
                        getArs().dismiss();
                    }
                }).create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(d -> {
            mIsShowNeverAskAgainDialog = false;
        });

        dialog.show();
    }

    /**
     * Shown at most once per process through the static flag, and only while fragments can be
     * shown.
     */
    private void showLoginSyncVipInfoDialog() {
        if (LoginDialogShowed) {
            return;
        }
        if (!isFragmentResume()) {
            return;
        }

        LoginDialogShowed = true;

        BaseDialogFragment.showAsDialogWidthExtra(getSupportFragmentManager(),
                "请注册登录，否则将无法使用会员功能!",
                "取消",
                "登录", ExtraDataLogin);
    }

    /**
     * Checks for an app update only when enabled and online. Cancelling a forced update ends the
     * whole process through exitApp, finish and System.exit.
     */
    private void checkUpdate() {
        if (!IS_NEED_CHECK_UPDATE) {
            return;
        }
        if (!BaseApplication.isNetOk()) {
            return;
        }

        UpdateManager.getUpdateManager().setListener(new UpdateManager.OnUpdateListener() {
            @Override
            public void onForceUpdateCancel() {
                //we must exit application when use cancel update for Force update
                exitApp();
                finish();
                System.exit(0);
            }

            @Override
            public void onUpdateCancel() {
            }
        });

        UpdateManager.getUpdateManager().checkAppUpdate(this, this.getSupportFragmentManager(), false, null);
    }

    /**
     * Each drawer entry opens its target, and the drawer is closed afterwards whatever was tapped.
     */
    private void onMenuClicked(View v) {
        int i = v.getId();
        if (i == R.id.nav_account) {
            if (TextUtils.isEmpty(AccountManager.getInstance().getUserId())) {
                gotoLoginView();
            } else {
                gotoAccountView();
            }
        } else if (i == R.id.nav_vip) {
            gotoBuyVipView();
        } else if (i == R.id.nav_evaluation) {
            gotoEvaluationView();
        } else if (i == R.id.nav_comment) {
            BaseApplication.gotoMarket(this);
        } else if (i == R.id.nav_share) {
            BaseApplication.shareApp(this);
        } else if (i == R.id.nav_favorite) {
            gotoCollectionView();
        } else if (i == R.id.nav_setting) {
            gotoSettingView();
        } else if (i == R.id.nav_print) {
            gotoInstallPhotoprintApp(this);
        } else if (i == R.id.nav_album) {
            gotoAlbumWeApp(this);
        } else if (i == R.id.nav_about) {
            AboutActivity.start(this);
        } else if (i == R.id.rl_user_agreement) {
            WebViewActivity.startAppUserAgreementView(this);
        } else if (i == R.id.rl_privacy_agreement) {
            WebViewActivity.startAppPrivacyView(this);
        } else if (i == R.id.rl_sdk_info) {
            WebViewActivity.startSdkInfoView(this);
        } else if (i == R.id.rl_user_info) {
            gotoPersonalInfoView();
        }
        mDrawer.closeDrawer(Gravity.START);
    }

    /**
     * Without an account, the personal info entry opens login instead.
     */
    private void gotoPersonalInfoView() {
        if (AccountManager.getInstance().getAccount() == null) {
            LoginActivity.start(this);
        } else {
            PersonalInfoActivity.start(this);
        }
    }


    /**
     * Reuses a picker already attached under its class-name tag and updates its selection, or
     * creates one in languageFragmentLayout; the new one is committed with state loss allowed.
     */
    private void showLanguageFragment(int id) {
        initIFly();
        FragmentManager fm = getSupportFragmentManager();
        String tag = LanguageFragment.class.getName();
        mFragment = (LanguageFragment) fm.findFragmentByTag(tag);
        if (mFragment != null) {
            fm.beginTransaction().show(mFragment).commit();
            mFragment.updateData(id);
        } else {
            mFragment = LanguageFragment.newInstance(id);
            fm.beginTransaction().replace(R.id.languageFragmentLayout, mFragment, tag).commitAllowingStateLoss();
        }
    }

    /**
     * Removes the picker only while it is visible, then forgets it, so showLanguageFragment builds
     * a new one next time.
     */
    private void hideLanguageFragment() {
        FragmentManager fm = getSupportFragmentManager();
        String tag = LanguageFragment.class.getName();
        if (mFragment == null) {
            mFragment = (LanguageFragment) fm.findFragmentByTag(tag);
        }

        if (mFragment == null) {
            return;
        }

        if (mFragment.isVisible()) {
            fm.beginTransaction().remove(mFragment).commitAllowingStateLoss();
            mFragment = null;
        }
    }

    /**
     * Shares an entry together with its partner. A translation is joined to the user's entry just
     * before it, and a user entry to the translation just after it, for example "你好：Hello".
     * Without a partner, the text is shared with a source line added.
     */
    private void shareEntity(ChatMsgEntity item, final int position) {
        if (item == null) {
            return;
        }
        final String message = item.getMessage();
        if (TextUtils.isEmpty(message)) {
            return;
        }
        //翻译结果：与上一条我方内容一起分享
        if (item.isComMsg()) {
            ChatMsgEntity entity = null;
            String friend = "";
            int index = position - 1;
            if (index >= 0) {
                entity = mDataArrays.get(index);
                friend = entity.getMessage();
            }
            if (entity != null && !entity.isComMsg()) {
                ShareHelper.shareToOther(this, "分享", friend + "：" + message);
            } else {
                ShareHelper.shareToOther(this, "分享", message + "\n来自：@同声翻译超级版");
            }
            return;
        }

        //我方内容：与下一条翻译结果一起分享
        ChatMsgEntity entity = null;
        String my = "";
        int index = position + 1;
        if (index < mDataArrays.size()) {
            entity = mDataArrays.get(index);
            my = entity.getMessage();
        }

        if (entity != null && entity.isComMsg()) {
            ShareHelper.shareToOther(this, "分享", message + "：" + my);
        } else {
            ShareHelper.shareToOther(this, "分享", message + "\n来自：@同声翻译超级版");
        }
    }


    /**
     * Saves the pair in conversation order, the user's text first with flag 0 and the translation
     * with flag 1, whichever of the two was tapped; an entry without a partner is saved alone.
     */
    private void favoriteEntity(ChatMsgEntity item, final int position) {
        if (item == null) {
            return;
        }
        final String message = item.getMessage();
        final String glCode = item.getGlCode();
        final String name = item.getName();
        final String date = item.getDate();
        //来自我
        if (!item.isComMsg()) {
            addToCollectionDb(name, glCode, message, 0, date);

            int pairIndex = position + 1;
            if (pairIndex < mDataArrays.size()) {
                ChatMsgEntity pairItem = mDataArrays.get(pairIndex);
                if (pairItem.isComMsg()) {
                    final String msg = pairItem.getMessage();
                    final String glcode = pairItem.getGlCode();
                    final String pairName = pairItem.getName();
                    final String time = pairItem.getDate();
                    addToCollectionDb(pairName, glcode, msg, 1, time);
                }
            }
        } else {
            int pairIndex = position - 1;

            if (pairIndex >= 0) {
                ChatMsgEntity pairItem = mDataArrays.get(pairIndex);
                if (!pairItem.isComMsg()) {
                    final String msg = pairItem.getMessage();
                    final String glcode = pairItem.getGlCode();
                    final String pairName = pairItem.getName();
                    final String time = pairItem.getDate();
                    addToCollectionDb(pairName, glcode, msg, 0, time);
                }
            }

            addToCollectionDb(name, glCode, message, 1, date);

        }

        toast("已收藏");
    }

    /**
     * Counts every logged-out translation. The dialog opens on the 11th, for example, if the
     * screen is resumed; the counter then resets to 0 and the static flag keeps it from showing
     * again this process.
     */
    private void showLoginTipDialog() {
        ++transCount;
        if (isShowLoginDialog || transCount <= 10 || !isActivityResume) {
            return;
        }
        isShowLoginDialog = true;

        transCount = 0;
        SettingConfig.getInstance().setTransCount(0);
        BaseDialogFragment.showAsDialogWidthExtra(getSupportFragmentManager(),
                "登录后享受更多功能",
                "取消",
                "登录", ExtraDataLogin);
    }

    //添加插屏广告
    private void showInterstitialAd() {
        // The flag is consumed only when ads are due, so an armed interstitial waits for the next
        // translation while ads are off.
        if (!needShowInterstitialAd) {
            return;
        }

        if (!needShowAd()) {
            return;
        }
        needShowInterstitialAd = false;

        mInterstitialAdSub = AppConfig.getAdSub();
        if (mInterstitialAdSub != null) {
            mInterstitialAdSub.showInterstitialAD(this);
        }
    }

    /**
     * Shows the app's explanation dialog first; only confirming it starts the generated permission
     * check.
     */
    private void beginRecordWithPermissionCheck() {
        showPermissionReqInfoDialog(new String[]{Manifest.permission.RECORD_AUDIO},
                "需要申请“麦克风录音权限”用于语音识别进行翻译。",
                new BaseActivity.IPermissionReqInfo() {
                    @Override
                    public void onCancel() {
                        toastLong("请求授权被拒绝，无法录制声音。");
                    }

                    @Override
                    public void onConfirm() {
                        beginRecordWidthCheck();
                    }

                    @Override
                    public void onGranted() {
                    }
                });
    }

    private void gotoGradeView(Context context, String text) {
        IseActivity.start(context, text, IseActivity.TYPE_SENTENCE);
    }

    private void test() {
    }

    /**
     * Caps the text at mMax characters and posts mMessage to the handler when input is refused or
     * a long paste is cut.
     */
    public static class LengthFilter implements InputFilter {
        private final int mMax;
        private final int mMessage;
        private final Handler mHandler;

        public LengthFilter(int max, Handler handler, int message) {
            this.mMax = max;
            mHandler = handler;
            this.mMessage = message;
        }

        @Override
        public CharSequence filter(CharSequence src, int start,
                                   int end, Spanned dst, int dstart, int dend) {
            // Room left is mMax minus the characters that stay after replacing dstart..dend.
            // Example: max 300 with 295 present and nothing replaced leaves 5, so a 10-character
            // paste keeps its first 5.
            int keep = mMax - (dst.length() - (dend - dstart));

            // No room left: any non-empty insertion is refused and reported; returning "" inserts
            // nothing.
            if (keep <= 0) {
                if (src != null && src.length() > 0) {
                    mHandler.sendEmptyMessage(mMessage);
                }
                return "";
            } else if (keep >= end - start) {
                return null; // keep original
            } else {
                keep += start;
                // Cutting between the two halves of a surrogate pair would leave half a character,
                // so the cut moves back one; if that empties the insertion, nothing is inserted.
                if (Character.isHighSurrogate(src.charAt(keep - 1))) {
                    --keep;
                    if (keep == start) {
                        return "";
                    }
                }

                // A trimmed insertion is reported only when the source itself is longer than mMax.
                if (src.length() > mMax) {
                    mHandler.sendEmptyMessage(mMessage);
                }
                return src.subSequence(start, keep);
            }
        }

    }

    private class ChatListener implements ChatViewAdapter.OnChatListener {
        /**
         * Share actions are dropped once the activity is finishing or destroyed, so no share sheet
         * is started from a dead screen.
         */
        private boolean isActivityDead() {
            return isFinishing() || isDestroyed();
        }

        @Override
        public void onRead(ChatMsgEntity item) {
            beginRead(item);
        }

        @Override
        public void onShare(String name, String content, String glCode) {
            if (isTapTooFast() || isActivityDead()) {
                return;
            }

            showShare(name, content, glCode);
        }

        @Override
        public void onShareText(String content) {
            if (isTapTooFast() || isActivityDead()) {
                return;
            }
            ShareHelper.shareToOther(MainActivity.this, "分享", content);
        }

        @Override
        public void onGrade(String content) {
            if (isTapTooFast()) {
                return;
            }
            gotoGradeView(MainActivity.this, content);
        }

        @Override
        public void onContentClicked(ChatMsgEntity item, final int position) {
            if (item == null || isTapTooFast()) {
                return;
            }
            initIFly();
            final String message = item.getMessage();
            final String glCode = item.getGlCode();

            final String[] items;

            // Entries that allow evaluation get extra actions: English entries add slow reading,
            // Chinese or code-less entries add dialect reading, and anything else gets the plain
            // set; a missing code is guessed from the text.
            if (item.canEvaluateFavorite()) {
                String detectedCode = "";
                int languageType = BaseApplication.GetSourceType(message);
                if (languageType == 0) {
                    detectedCode = "en";
                } else if (languageType == 1) {
                    detectedCode = "zh";
                }

                if ("en".equals(glCode) || TtsHelper.RECOGNIZE_CODE_EN.equals(glCode)) {
                    items = sJumpPageSlowAndCiDian;
                } else if (glCode == null && "en".equals(detectedCode)) {
                    items = sJumpPageSlowAndCiDian;
                } else if (glCode == null || "zh".equals(glCode) || TtsHelper.RECOGNIZE_CODE_MANDARIN.equals(glCode)) {
                    items = sJumpPageFangCiDian;
                } else {
                    items = sJumpPageCiDian;
                }
            } else {
                items = sJumpPage;
            }

            AlertDialog dlg = new AlertDialog.Builder(MainActivity.this)
                    .setItems(items, (dialog, which) -> {
                        // The tapped label is matched against fixed strings, so each label in the
                        // arrays above needs a case here to do anything.
                        String str = items[which];
                        if (str == null) {
                            return;
                        }
                        //点击item之后的执行方法
                        switch (str) {
                            case "复制":
                                if (Utils.copyToClipboard(MainActivity.this, message)) {
                                    toast("内容已经复制至剪贴板");
                                }
                                break;
                            case "慢速朗读":
                                mReader.readEn(message, 1);
                                break;
                            case "分享":
                                shareEntity(item, position);
                                break;
                            case "发送文本":
                                ShareHelper.shareToOther(MainActivity.this, "翻译分享", message);
                                break;
                            case "英汉词典":
                                CiDianActivity.start(MainActivity.this, message, 1);
                                break;
                            case "方言朗读":
                                showSpeakFangyanDialog(message);
                                break;
                            case "收藏":
                                favoriteEntity(item, position);
                                break;

                        }
                    }).create();
            dlg.show();
        }

    }


    /**
     * Reading is ignored for fast taps, null items or a dead activity; speech is initialized first
     * because reading needs it.
     */
    private void beginRead(ChatMsgEntity item) {
        if (isTapTooFast() || item == null || isActivityDead()) {
            return;
        }
        initIFly();
        BaseApplication.read(mReader, item, true);
    }

    /**
     * Runs the application-level speech init and installs the recognizer listener once; later
     * calls return at once until unInitIFly clears the flag.
     */
    private void initIFly() {
        if (isIFlyInit) {
            return;
        }
        isIFlyInit = true;

        BaseApplication app = (BaseApplication) getApplication();
        app.IFlyInit();
        initArs();
    }

    /**
     * Releases the application-level speech engine and clears the flag, so a later initIFly would
     * initialize it again.
     */
    private void unInitIFly() {
        BaseApplication app = (BaseApplication) getApplication();
        app.IFlyunInit();
        isIFlyInit = false;
    }
}
