/*
 * Runs a voice-and-text dictionary screen in which typed or spoken words become dictionary
 * entries, kept both in a history database and in a chat-style list. Typed text and speech results
 * both pass through getDictInfo, which normalises the word and posts MESSAGE_DICT_OK; the handler
 * then stores the entry, may read it aloud and opens the web definition view. When language index
 * 2 is selected, speech is first translated from "yue" to "zh" and comes back through the same
 * handler. A second handler loop, MESSAGE_SCHEDULE, refreshes a banner ad every 31 seconds while
 * needShowAd holds, and falls back to rotating local promo views when no network ad is available.
 * Microphone access goes through an info dialog first and then through the PermissionsDispatcher
 * callbacks before the recogniser dialog opens.
 */
package com.pririto.trans;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.app.Service;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.translate.xuedianba.R;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririto.trans.bean.AdManager;
import com.pririto.trans.bean.Event;
import com.pririto.trans.bean.IMessageHandler;
import com.pririto.trans.bean.SettingConfig;
import com.pririto.trans.bean.WeakHandler;
import com.pririto.trans.db.CiDianRecordDbAdapter;
import com.pririto.trans.speech.ArsHelper;
import com.pririto.trans.speech.ArsIFlyHelper;
import com.pririto.trans.speech.IArsHelper;
import com.pririto.trans.speech.TtsHelper;
import com.pririto.trans.util.Logger;
import com.pririto.trans.util.ShareHelper;
import com.pririto.trans.util.Utils;
import com.pririto.trans.view.BaseDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class CiDianActivity extends BaseActivity implements IMessageHandler,View.OnClickListener, VolumeDialogFragment.OnArsActionListener {
    final static private String TAG = CiDianActivity.class.getSimpleName();
    private static final String CIDIAN_SPEAK_LANGUAGE = "cidian_speak_language";

    /**
     * Every async result (dictionary, translation, ad schedule, scroll) is posted here so that
     * onHandleMessage deals with it in one place, not inside the callback that produced it.
     */
    private Handler mHandler = new WeakHandler(this);

    /**
     * Message codes for onHandleMessage. MESSAGE_SCHEDULE drives the ad refresh loop, and the
     * other codes carry results from getDictInfo and translatenoui.
     */
    final private static int MESSAGE_SCHEDULE = 1;
    final private static int MESSAGE_LISTVIEW_SCROLL_TO_BOTTOM = 2;
    final private static int MESSAGE_DICT_OK = 11;
    final private static int MESSAGE_TRANS_YUE_OK = 21;
    final private static int MESSAGE_TRANS_ERROR = 22;

    /**
     * Set between onStart and onStop; the ad loop keeps ticking while stopped, but it only loads
     * an ad while this is true.
     */
    private boolean mIsStarted;
    /**
     * Set once a network banner has shown while ads are still wanted; loadAd then stops replacing
     * the banner. needShowAd clears it whenever ads are not wanted.
     */
    private boolean isAdSuccessOnce;
    private View mAdVipView;
    private View mAdAlbumAppView;
    private View mAdPrintAppView;
    private View mAdCloseView;
    private boolean isAdCloseJump2VipView;

    private ListView mListView;
    private CiDianViewAdapter mAdapter;
    /**
     * Backing list for mAdapter; every change to it happens under lock, because loadHistory also
     * touches the database from a worker thread.
     */
    private final List<ChatMsgEntity> mDataArrays = new ArrayList<>();
    private EditText mInputEdit;
    private SharedPreferences mSettings;
    private AudioManager Audiomgr ;
    private CiDianRecordDbAdapter mDbHelper;
    /**
     * Guards mDataArrays, mAdapter updates and the creation and use of mDbHelper.
     */
    private final Object lock = new Object();
    private View mAdLayout;
    private FrameLayout mBannerAdLayout;
    /**
     * Last visibility applied by updateAdLayout; only a change in needShowAd against this value
     * triggers a show or a hide.
     */
    private boolean mLastShowAd;

    /**
     * Set by the volume dialog through onArsSetListener and cleared in onArsDetach; every
     * recogniser callback checks it for null.
     */
    private OneSentenceRecognizerListener mVolumeDialogListener;

    private TextView mBtnClean;
    private TextView mSpeakLanguageView;

    /**
     * Usage count from SettingConfig; needShowAd requires at least 3 before ads appear.
     */
    private int mTimes;
    private boolean mIsSystemAdShow;
    private boolean mIsVip;
    /**
     * Keeps the never-ask-again dialog from stacking, because it can be opened both by the
     * permission library and by recogniser error 20006.
     */
    private boolean mIsShowNeverAskAgainDialog;

    /**
     * Opens the dictionary for a result, passing an optional starting word that onCreate looks up
     * right away.
     */
    public static void start(Activity activity, String word, int requestCode) {
        Intent intent = new Intent(activity, CiDianActivity.class);
        intent.putExtra(EXTRA_WORD, word);
        activity.startActivityForResult(intent, requestCode);
    }

    // 上一次切换本地广告的时间
    private long mLastAdChangeTime;

    private static final String EXTRA_WORD = "INIT_WORD";
    private static final int AD_TYPE_VIP = 0;//开通VIP
    private static final int AD_TYPE_NET = 1;//网络图片
    private static final int AD_TYPE_PHOTO_PRINT = 2;//照片打印
    private static final int AD_TYPE_ALBUM = 3;//电子相册

    /**
     * Filled from the intent extra in initdata; it stays empty when the activity starts without
     * one, and then no first lookup is made.
     */
    private String mInitWord = "";
    private String sresult = null;
    /**
     * Collects partial recognition results until the last one arrives, and is also reused to hold
     * the translated text in the MESSAGE_TRANS_YUE_OK path.
     */
    private String mRecognizeString = "";

    /**
     * Index into the TtsHelper language tables. Index 0 is free, the other indices need VIP, and
     * index 2 sends speech through translation before the lookup.
     */
    private int currentSpeakLanguageId = 0;

    private AdManager.AdSub mAdSub;
    private TtsHelper mReader = new TtsHelper();

    /**
     * Turned off when the VIP tip follows an ad close, so updateAdLayout does not bring the ad
     * back at once; onPause turns it on again.
     */
    private boolean canShowADAgain = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order of steps matters. initArs needs mSettings and must run before initView, which
        // reads ars.engineType(). initdata must run before the mInitWord lookup. updateSpeakUi and
        // the input listeners need the views that initView creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cidian);
        supportSlideBack();

        isAdCloseJump2VipView = SettingConfig.getInstance().needAdCloseJump2VipView();

        mSettings = SettingConfig.getInstance().getSettings();

        initArs();

        Audiomgr = (AudioManager)getSystemService(Service.AUDIO_SERVICE);

        mTimes = SettingConfig.getInstance().getShowTimes();

        mIsSystemAdShow = mSettings.getBoolean("ad_show", true);
        mIsVip = AccountManager.getInstance().isVip();

        DataHelper.updateYoudaoApiUrl(SettingConfig.getInstance().getYoudaoHead());

        mReader.onCreate(this);

        initdata();

        initView();

        // Writes the stored language index back as its recogniser code, so the preference that
        // initArs read matches the selector. For example, a stored 0 writes RecognizeCode[0].
        currentSpeakLanguageId = mSettings.getInt(CIDIAN_SPEAK_LANGUAGE, 0);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString("iat_language_preference", TtsHelper.RecognizeCode[currentSpeakLanguageId]);
        editor.apply();
        updateSpeakUi(currentSpeakLanguageId);
        mInputEdit.setText("");
        // Touching the input usually brings up the keyboard and shrinks the list, so the list is
        // scrolled to the bottom 500 ms later. Removing any pending scroll first keeps repeated
        // taps down to a single scroll. Returning false lets the EditText still handle the touch.
        mInputEdit.setOnTouchListener((c, e) -> {
            mHandler.removeMessages(MESSAGE_LISTVIEW_SCROLL_TO_BOTTOM);
            mHandler.sendEmptyMessageDelayed(MESSAGE_LISTVIEW_SCROLL_TO_BOTTOM, 500);
            return false;
        });

        mInputEdit.setOnFocusChangeListener((c,hasfocus)->{
            Logger.i(TAG, "setOnFocusChangeListener:" + hasfocus);
        });

        // A second chance to scroll to the latest entry once the history has probably loaded. It
        // only fires when there are more than 2 rows.
        mListView.postDelayed(() -> {
            if (mListView != null && mListView.getCount() > 2) {
                mListView.setSelection(mListView.getCount() - 1);
            }
        }, 1000);

        loadHistory();

        if (!TextUtils.isEmpty(mInitWord)) {
            getDictInfo(mInitWord);
        }
        // initView left mLastShowAd true, so this call only hides the ad area when needShowAd is
        // false; the case where ads are shown is started just below.
        updateAdLayout();

        if (needShowAd()) {
            mHandler.removeMessages(MESSAGE_SCHEDULE);
            mHandler.sendEmptyMessageDelayed(MESSAGE_SCHEDULE, 300);
        }
    }

    private void initView() {
        mListView = findViewById(R.id.listview);

        TextView translatebtn = findViewById(R.id.btn_send);
        // Engine type 2 in click mode starts recording on a tap through onClick. Every other setup
        // uses press-and-hold, in which releasing the button ends the session.
        if (TtsHelper.isArsRecordClickMode() && null != this.ars && 2 == this.ars.engineType()) {
                translatebtn.setText("点击说话");
                translatebtn.setOnClickListener(this);
        } else {
            translatebtn.setText("按住说话");
            translatebtn.setOnTouchListener(new View.OnTouchListener(){
                private boolean isTouchDown;
                @Override
                public boolean onTouch(View v, MotionEvent evt) {
                    int action = evt.getAction();
                    // Returning false on ACTION_DOWN means this view gets no further events for
                    // that gesture, so no ACTION_UP follows when permission is missing or the
                    // engine is type 2.
                    if (MotionEvent.ACTION_DOWN == action) {
                        if (!hasRecordPermission()) {
                            beginRecordWithPermissionCheck();
                            return false;
                        }
                        beginRecordWidthCheck();
                        if (null != ars && 2 == ars.engineType()) {
                            return false;
                        }
                        isTouchDown = true;
                    } else if (MotionEvent.ACTION_UP == action) {
                        // Only a press that actually started recording ends it on release, so a
                        // release after a refused permission does not dismiss anything.
                        if (isTouchDown) {
                            isTouchDown = false;
                            if (ars != null) {
                                ars.dismiss();
                            } else {
                                getArs().dismiss();
                            }
                        }
                    }
                    return true ;
                }
            });
        }

        mBtnClean = findViewById(R.id.btn_clean);
        mBtnClean.setOnClickListener(this);

        findViewById(R.id.btn_back).setOnClickListener(this);
        mSpeakLanguageView = findViewById(R.id.btn_change_language);
        mSpeakLanguageView.setOnClickListener(this);

        mAdLayout = findViewById(R.id.ad_line);

        mBannerAdLayout = findViewById(R.id.layout_adview);

        mAdVipView = findViewById(R.id.imageAdVipView);
        mAdVipView.setOnClickListener(this);
        mAdAlbumAppView = findViewById(R.id.imageAdAlbumView);
        mAdAlbumAppView.setOnClickListener(this);
        mAdPrintAppView = findViewById(R.id.imageAdPhotoPrintView);
        mAdPrintAppView.setOnClickListener(this);

        mAdCloseView = findViewById(R.id.ad_close);
        mAdCloseView.setOnClickListener(this);

        layoutAdView();
        // Starts visible with mLastShowAd true, matching the state that updateAdLayout compares
        // against in onCreate.
        mAdLayout.setVisibility(View.VISIBLE);
        mLastShowAd = true;

        TextView translateTextBtn = findViewById(R.id.btn_translate);
        translateTextBtn.setText("搜索");
        translateTextBtn.setOnClickListener(this);
        mInputEdit = findViewById(R.id.edit_input);
        mInputEdit.setHint("请输入中英文词组");
        mAdapter = new CiDianViewAdapter(mDataArrays, mDictListener);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Gives the ad strip and its banner, VIP and album views the full screen width and a height of
     * width/6.4. For example, 1080 px wide gives Math.round(168.75) = 169 px high.
     */
    private void layoutAdView() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        mAdLayout.setLayoutParams(new LinearLayout.LayoutParams(size.x, Math.round(size.x/6.4f)));

        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(size.x, Math.round(size.x/6.4f));
        mBannerAdLayout.setLayoutParams(rllp);

        rllp = new RelativeLayout.LayoutParams(size.x, Math.round(size.x/6.4f));
        mAdVipView.setLayoutParams(rllp);

        rllp = new RelativeLayout.LayoutParams(size.x, Math.round(size.x/6.4f));
        mAdAlbumAppView.setLayoutParams(rllp);
    }

    /**
     * Picks one local promo with equal odds: 0–99 shows the album view, 100–199 the photo print
     * view and 200–299 the VIP view. It runs on the UI thread because ad failure callbacks may
     * call it from elsewhere.
     */
    private void randomShowLocalAds() {

        runOnUiThread(()-> {
            Random rand = new Random();
            int randomNumber = rand.nextInt(300);
            if (randomNumber < 100) {
                setCurrentAd(AD_TYPE_ALBUM);
            } else if (randomNumber < 200) {
                setCurrentAd(AD_TYPE_PHOTO_PRINT);
            } else {
                setCurrentAd(AD_TYPE_VIP);
            }
        });
    }

    /**
     * Acts only when needShowAd differs from the last applied state. Showing restarts the 300 ms
     * ad schedule; hiding stops the schedule, hides the close button and releases any network
     * banner.
     */
    private void updateAdLayout() {
        if (mAdLayout == null) {
            return;
        }
        boolean show = needShowAd();

        if (show != mLastShowAd) {
            mLastShowAd = show;
            mHandler.removeMessages(MESSAGE_SCHEDULE);
            if (show) {
                // After the VIP tip from an ad close, the schedule restarts but the strip stays
                // hidden until onPause turns canShowADAgain back on.
                if (canShowADAgain) {
                    mAdLayout.setVisibility(View.VISIBLE);
                }
                mHandler.sendEmptyMessageDelayed(MESSAGE_SCHEDULE,300);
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

    private IArsHelper ars;

    /**
     * Takes the recogniser singleton chosen by getArs and routes its callbacks both to the volume
     * dialog listener and to the lookup flow. Its language comes from the saved
     * "iat_language_preference", or "mandarin" when that preference is unset.
     */
    private void initArs() {
        ars = getArs();
        ars.initDialog(this);
        ars.setListener(new IArsHelper.ArsListener(){
            @Override
            public void onArsInit(int nCode) {
                if (nCode == 0) {
                    Logger.d(TAG, "SpeechRecognizer init() success");
                } else {
                    Logger.e(TAG, "SpeechRecognizer init() code = " + nCode);
                }
            }

            @Override
            public void onArsResult(String result, boolean isLast) {
                // The volume dialog only gets the final result, while every partial result is
                // appended below.
                if (null!=mVolumeDialogListener && isLast) {
                    mVolumeDialogListener.recognizeResult(result, null);
                }
                if (null == result) {
                    result = "";
                }
                // 显示
                mRecognizeString += result;

                // For index 2, mRecognizeString is not cleared here; the MESSAGE_TRANS_YUE_OK or
                // MESSAGE_TRANS_ERROR handler replaces or clears it once the translation returns.
                if (isLast) {
                    if (currentSpeakLanguageId == 2) {
                        // 翻译
                        translatenoui(mRecognizeString);
                    } else {
                        // 字典
                        getDictInfo(mRecognizeString);
                        mRecognizeString = "";
                    }
                }
            }

            @Override
            public void onArsError(int nCode, String msg) {
                if (null!=mVolumeDialogListener) {
                    mVolumeDialogListener.recognizeResult(null, null);
                }
                if (null == msg) {
                    Logger.e(TAG, "RecognizerError");
                } else {
                    Logger.e(TAG, "RecognizerError:" + msg);

                    // 录音失败，提示去设置中开启录音权限
                    if (20006 == nCode && !mIsShowNeverAskAgainDialog) {
                        runOnUiThread(()->showNeverAskForBeginRecord());
                    }
                }

            }

            @Override
            public void recordAudioData(int curVolume, int maxVolume, int volumeThreshold) {
                if (null!=mVolumeDialogListener) {
                    mVolumeDialogListener.recordAudioData(curVolume, maxVolume, volumeThreshold);
                }
            }

            @Override
            public void onArsStartRecord() {
                if (null!=mVolumeDialogListener) {
                    mVolumeDialogListener.didStartRecord();
                }
            }

            @Override
            public void onArsStopRecord() {
                if (null!=mVolumeDialogListener) {
                    mVolumeDialogListener.didStopRecord();
                }
            }
        });

        String language = mSettings.getString("iat_language_preference", "mandarin");
        ars.setLanguage(language,false);
    }

    /**
     * Opens the volume dialog first so that it can register its listener through onArsSetListener
     * before the recogniser starts reporting.
     */
    private void showIatDialog() {
        if (ars==null) {
            ars = getArs();
        }
        VolumeDialogFragment.showAsDialog(getSupportFragmentManager(), true);
        ars.show();
    }

    /**
     * Reads the starting word from the intent extras. An intent with no extras leaves mInitWord
     * empty, and any exception is only logged.
     */
    private void initdata() {
        try {
            Bundle b = getIntent().getExtras();
            if (b == null) {
                return;
            }
            mInitWord = b.getString(EXTRA_WORD);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    @Override
    public void onClick(View view) {
        // Taps that arrive too soon after the last one are dropped for every button.
        if (isTapTooFast()) {
            return;
        }
        int id = view.getId();
        if (id == R.id.btn_send) {
            // Without microphone permission, the explanation dialog comes first; its confirm
            // button then goes through the permission check.
            if (!hasRecordPermission()) {
                beginRecordWithPermissionCheck();
                return;
            }
            beginRecordWidthCheck();
        } else if (id == R.id.btn_clean) {
            showClearAlterDialog();
        } else if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.btn_change_language) {
            showSpeakLanguageSelectDialog();
        } else if (id == R.id.btn_translate) {

            // 翻译
            String src = null;
            if (null != mInputEdit) {
                src = mInputEdit.getText().toString();
            }
            // An empty input only shows a prompt. Otherwise the input is cleared after the lookup
            // is queued, because getDictInfo has already copied the text.
            if (TextUtils.isEmpty(src)) {
                toast("请先输入需要翻译的内容吧");
                return;
            }
            getDictInfo(src);
            mInputEdit.setText("");
        } else if (id == R.id.title_text) {
            // 标题点击不处理
        } else if (id == R.id.ad_close || id == R.id.ad_close2) {
            // Closing the ad and tapping the VIP promo both record the same buy reason and add one
            // to the ad counter before opening the payment screen.
            PayActivity.BuyVipReason = PayActivity.REASON_CLOSE_AD;
            PayActivity.BuyVipReasonAd ++;
            gotoBuyVipView();
        } else if (id == R.id.imageAdVipView) {
            PayActivity.BuyVipReason = PayActivity.REASON_CLOSE_AD;
            PayActivity.BuyVipReasonAd ++;
            gotoBuyVipView();
        } else if (id == R.id.imageAdAlbumView) {
            MainActivity.gotoAlbumWeApp(this);
        } else if (id == R.id.imageAdPhotoPrintView) {
            MainActivity.gotoInstallPhotoprintApp(this);
        }
    }

    // 粤语翻译成中文
    private void translatenoui(String tobetransword) {
        // Results are not handled here but posted to mHandler. A response that succeeds without
        // data is reported as an error, just like a network failure.
        DataHelper.getTransInfo(tobetransword, "yue", "zh", new DataHelper.OnDataListener<DataHelper.TransInfo>() {
            @Override
            public void onError(int code, String message) {
                Message.obtain(mHandler, MESSAGE_TRANS_ERROR, message).sendToTarget();
            }

            @Override
            public void onSuccess(DataHelper.ResultData<DataHelper.TransInfo> response) {
                if (response !=null && response.isSuccess() && response.data!=null) {
                    sresult = response.data.dst;
                    Message.obtain(mHandler, MESSAGE_TRANS_YUE_OK, sresult).sendToTarget();
                } else {
                    Message.obtain(mHandler, MESSAGE_TRANS_ERROR, "出错了").sendToTarget();
                }
            }
        });
    }

    /**
     * Builds a list entry from a dictionary result. It is saved to the history table only when its
     * content is non-empty, and an unsaved entry keeps whatever default id ChatMsgEntity has. The
     * entry is always shown, and the list then scrolls to it.
     */
    private void contentShowRecorder(DataHelper.DictInfo dictionary, String glCode) {

        if (null == dictionary) {
            return;
        }

        ChatMsgEntity entity = new ChatMsgEntity();
        entity.setName(dictionary.inputword);
        entity.setDate(getDate());
        entity.setMessage(dictionary.content);
        entity.setVoiceMessage(dictionary.voicecontent);
        entity.setGlCode(glCode);
        entity.setIsComMsg(true);
        synchronized (lock) {
            if (!TextUtils.isEmpty(dictionary.content)) {
                // A new adapter is created on every call, inside the lock, because loadHistory and
                // the delete and clear paths all replace the shared mDbHelper.
                mDbHelper = new CiDianRecordDbAdapter(getApplicationContext(), "cidian_history");
                long dbId = mDbHelper.add(dictionary.voicecontent, glCode, dictionary.inputword,
                        dictionary.content, 1, getDate());
                entity.SetDbId(dbId);
            }
            mDataArrays.add(entity);

            mAdapter.notifyDataSetChanged();
        }

        mListView.setSelection(mListView.getCount() - 1);
    }

    /**
     * Lowercases the word and strips punctuation and the listed symbols. For example, "Hello,
     * World!" becomes "hello world". Empty input does nothing. The same string fills the name,
     * content and voice fields, and delivery goes through MESSAGE_DICT_OK, not a direct call.
     */
    private void getDictInfo(String inputWord) {
        if (TextUtils.isEmpty(inputWord)) {
            return;
        }
        String s_inputword = inputWord.toLowerCase();
        String pattern = "[\\p{P}+~$`^=|<>～｀＄＾＋＝｜＜＞￥×]";
        s_inputword = s_inputword.replaceAll(pattern, "");
        DataHelper.DictInfo dict = new DataHelper.DictInfo();
        dict.inputword =  s_inputword;
        dict.content =  s_inputword;
        dict.voicecontent =  s_inputword;

        Message.obtain(mHandler, MESSAGE_DICT_OK, dict).sendToTarget();
    }

    /**
     * Timestamp for list entries and database rows, formatted with a fixed US locale so that its
     * digits and layout do not depend on the device language.
     */
    private String getDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return format.format(new Date());
    }

    private void showSpeakLanguageSelectDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setItems(TtsHelper.RecognizeNameTips, (di, which) -> {
                    // Index 0 is always accepted. A non-VIP user who picks any other index only
                    // hears a prompt, has the matching buy reason and counter recorded, and is
                    // sent to the payment screen; the current language stays as it was.
                    if (0 != which && !mIsVip) {
                        mReader.readAsset("欢迎开通会员进行体验");
                        if (1 == which) {
                            PayActivity.BuyVipReason = PayActivity.REASON_ARS_ENGLISH;
                            PayActivity.BuyVipReasonEn ++;
                        } else if (2 == which) {
                            PayActivity.BuyVipReason = PayActivity.REASON_ARS_GUANGDONG;
                            PayActivity.BuyVipReasonGd ++;
                        } else if (3 == which) {
                            PayActivity.BuyVipReason = PayActivity.REASON_ARS_HENAN;
                            PayActivity.BuyVipReasonHe ++;
                        }
                        gotoBuyVipView();
                    } else {

                        currentSpeakLanguageId = which;

                        updateSpeakUi(which);

                        // Stores both the index, which onCreate reads back, and the recogniser
                        // code, which initArs reads, so the two stay in step on the next launch.
                        SharedPreferences.Editor editor = mSettings.edit();
                        editor.putInt(CIDIAN_SPEAK_LANGUAGE, currentSpeakLanguageId);
                        editor.putString("iat_language_preference", TtsHelper.RecognizeCode[currentSpeakLanguageId]);
                        editor.apply();
                    }
                }).create();
        // Keeps the language button in its selected state while the list is open.
        dialog.setOnShowListener(d -> {
            if (null != mSpeakLanguageView) {
                mSpeakLanguageView.setSelected(true);
            }
        });
        dialog.setOnDismissListener(d -> {
            if (null != mSpeakLanguageView) {
                mSpeakLanguageView.setSelected(false);
            }
        });
        dialog.show();
    }

    /**
     * Removes every database row and empties the list together under lock, so the list never shows
     * rows that have already been deleted.
     */
    private void clearhistory() {
        synchronized (lock) {
            mDbHelper = new CiDianRecordDbAdapter(getApplicationContext(),
                    "cidian_history");
            mDbHelper.deleteAll();
            mDataArrays.clear();

            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys always control the media stream, which text-to-speech playback uses.
        // Returning true stops the default handling from changing some other stream.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                Audiomgr.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Audiomgr.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Shows the language name and sets the recogniser to the matching code; both tables are
     * indexed by the same value and must have the same length.
     */
    private void updateSpeakUi(int which) {
        mSpeakLanguageView.setText(TtsHelper.RecognizeName[which]);

        if (ars != null) {
            ars.setLanguage(TtsHelper.RecognizeCode[which],false);
        } else {
            getArs().setLanguage(TtsHelper.RecognizeCode[which],false);
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches and closes any network banner before the activity goes away.
        if (mAdSub != null) {
            if (mBannerAdLayout != null) {
                mBannerAdLayout.removeAllViews();
            }
            mAdSub.close();
            mAdSub = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reread on every resume so that changes to auto-read and VIP made on other screens, such
        // as settings or payment, take effect here.
        mAutoSound = mSettings.getBoolean("auto_sound", true);
        mIsVip = AccountManager.getInstance().isVip();
        updateAdLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
        canShowADAgain = true;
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

    @Override
    protected void onEventBus(Event event) {
        // VIP or account changes only touch the ad layout while the screen is resumed; otherwise
        // onResume calls updateAdLayout anyway.
        if ("VIP".equals(event.getAction()) || "ACCOUNT".equals(event.getAction())) {
            if (isActivityResume) {
                updateAdLayout();
            }
        } else if ("DATA_DICT_CLEARED".equals(event.getAction())) {
            // Another screen has already deleted the stored history, so only the in-memory list is
            // emptied here.
            synchronized (lock) {
                mDataArrays.clear();
                mAdapter.notifyDataSetChanged();
            }
        } else if ("TTS_NOT_SUPPORT_LANG".equals(event.getAction())) {
            toastLongInCenter("该语种暂不支持朗读");
        }
    }

    // 缓存中读取翻译记录
    private void loadHistory() {
        try {
            Thread t = new Thread(() -> {
                try {
                    ArrayList<ChatMsgEntity> historyAll;
                    synchronized (lock) {
                        mDbHelper = new CiDianRecordDbAdapter(getApplicationContext(),
                                "cidian_history");
                        historyAll = mDbHelper.getAll();
                    }
                    runOnUiThread(() -> {
                        synchronized (lock) {
                            mDataArrays.addAll(historyAll);
                            mAdapter.notifyDataSetChanged();
                        }
                        mListView.setSelection(mListView.getCount() - 1);
                    });
                } catch (Exception e) {
                    Logger.e(e);
                }
            });
            t.start();
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Callbacks from list rows: a tap opens the copy, share and delete menu, the speaker reads the
     * voice text in the entry's language, the evaluate button starts pronunciation scoring, and a
     * web link opens the web definition.
     */
    private CiDianViewAdapter.OnDictItemListener mDictListener = new CiDianViewAdapter.OnDictItemListener() {

        @Override
        public void onItemClicked(ChatMsgEntity entity, int position) {
            showItemClickDialog(entity, position);
        }

        @Override
        public void onSpeechClicked(ChatMsgEntity entity) {
            if (null == entity) {
                return;
            }
            String voiceMessage = entity.getVoiceMessage();
            String glCode = entity.getGlCode();
            mReader.read(voiceMessage, glCode, true);
        }

        @Override
        public void onSpeechEvaluateClicked(ChatMsgEntity entity) {
            if (null == entity) {
                return;
            }
            String voiceMessage = entity.getVoiceMessage();

            // 只保留非中文的ASCII字符，再去掉标点
            String asciiText = "";
            // Keeps ASCII characters and drops characters in U+4E00–U+9FA5 along with any other
            // non-ASCII text, then strips punctuation. For example, "hello 你好!" becomes "hello !"
            // and then "hello ".
            for (int i = 0; i < voiceMessage.length(); i++) {
                String ch = voiceMessage.substring(i, i+1);
                if(ch.matches("[\u4E00-\u9FA5]+")) {
                } else if (ch.matches("[\\x00-\\x7F]+")) {
                    asciiText = asciiText + ch;
                }
            }
            asciiText = asciiText.replaceAll("[\\p{P}+~$`^=|<>～｀＄＾＋＝｜＜＞￥×]", "");
            GoPingCe(asciiText);
        }

        @Override
        public void onNetDescription(ChatMsgEntity entity) {
            if (null == entity) {
                return;
            }
            gotoNetDescriptionView(entity.getName());
        }
    };

    /**
     * Opens the web definition page by appending the URL-encoded word to the configured base
     * address. An empty name does nothing.
     */
    private void gotoNetDescriptionView(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        WebViewActivity.start(this, "网络释义",
                SettingConfig.getInstance().getCibaHead()
                        + DataHelper.getURLEncodeStr(name));
    }

    // 弹出对话框
    private void showItemClickDialog(final ChatMsgEntity entity, final int position) {
        if (entity == null) {
            return;
        }
        // The chosen label is matched by its text, so the labels in this array and in the
        // comparisons below must stay identical.
        final String[] strings = {"复制", "分享文本", "删除"};
        AlertDialog dialog = new AlertDialog.Builder(CiDianActivity.this)
                .setItems(strings, (d, which) -> {
                    String type = strings[which];
                    if ("复制".equals(type)) {
                        if (Utils.copyToClipboard(this, entity.getMessage())) {
                            toast("内容已经复制至剪贴板");
                        }
                    } else if ("分享文本".equals(type)) {
                        ShareHelper.shareToOther(this, "分享", entity.getMessage());
                    } else if ("删除".equals(type)) {
                        deleteitem(entity.GetDbId(), position);
                        toast("已删除");
                    }
                }).create();
        dialog.show();
    }

    /**
     * Deletes the database row and the list item by position inside one lock; the position must
     * still match mDataArrays when the dialog is answered.
     */
    private void deleteitem(final long dbId, final int position) {
        synchronized (lock) {
            mDbHelper = new CiDianRecordDbAdapter(getApplicationContext(),
                    "cidian_history");
            mDbHelper.delete(dbId);
            mDataArrays.remove(position);
            mAdapter.notifyDataSetChanged();
        }
    }

    // 消息处理
    @Override
    public void onHandleMessage(Message msg) {
        if (null == msg) {
            return;
        }
        switch (msg.what) {
            // While ads are wanted, this reschedules itself every 31 s and loads only while
            // started. Once needShowAd turns false the loop stops, and updateAdLayout restarts it
            // later.
            case MESSAGE_SCHEDULE:
                if (needShowAd()) {
                    if (mIsStarted) {
                        loadAd();
                    }
                    mHandler.sendEmptyMessageDelayed(MESSAGE_SCHEDULE, 31*1000);
                }
                break;
            case MESSAGE_LISTVIEW_SCROLL_TO_BOTTOM:
                mListView.setSelection(mListView.getCount() - 1);
                break;
            case MESSAGE_DICT_OK:
                if (msg.obj instanceof DataHelper.DictInfo) {
                    DataHelper.DictInfo dict = (DataHelper.DictInfo) msg.obj;
                    // Every dictionary entry is stored with the code "en", which later controls
                    // how it is read aloud.
                    contentShowRecorder(dict, "en");
                    if (mAutoSound) {
                        if (!TextUtils.isEmpty(dict.voicecontent)) {
                            mReader.read(dict.voicecontent, "en");
                        }
                    }
                    if (!TextUtils.isEmpty(dict.inputword)) {
                        // Posted, not called directly, so the new list row is drawn before the web
                        // definition screen opens.
                        mHandler.post(()-> {
                            // 网络词典展示
                            gotoNetDescriptionView(dict.inputword);
                        });
                    }
                } else {
                    toast("获取词典失败");
                }
                break;
            case MESSAGE_TRANS_YUE_OK:
                // 显示
                mRecognizeString = (String) msg.obj;
                // 字典
                getDictInfo(mRecognizeString);
                mRecognizeString = "";
                break;
            case MESSAGE_TRANS_ERROR:
                mRecognizeString = "";
                toastError(msg.obj);
                break;
        }
    }

    private void showClearAlterDialog() {

        final AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);
        alterDiaglog.setTitle("清空提示");
        alterDiaglog.setMessage("是否清空所有词典记录？");
        alterDiaglog.setPositiveButton("清空", (dialog, which) -> {
            clearhistory();
            dialog.dismiss();
        });

        alterDiaglog.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        alterDiaglog.create().show();
    }

    /**
     * Ads need privacy consent, the ad setting, no VIP and at least 3 uses. Whenever they are not
     * wanted, isAdSuccessOnce is reset so that the next eligible period loads a fresh banner.
     */
    private boolean needShowAd() {
        boolean ret = IsAgreePrivacy && mIsSystemAdShow && !AccountManager.getInstance().isVip()
                && mTimes >= 3;
        if (!ret) {
            isAdSuccessOnce = false;
        }
        return ret;
    }

    /**
     * Each local promo is skipped if less than 3000 ms have passed since mLastAdChangeTime, or if
     * the ad strip is hidden. Otherwise it shows one promo view, hides the others and shows the
     * close button. AD_TYPE_NET changes nothing.
     */
    private void setCurrentAd(int whichOne) {
        switch (whichOne) {
            case AD_TYPE_VIP:
                if (System.currentTimeMillis() - mLastAdChangeTime < 3000) {
                    break;
                }

                if (mAdLayout.getVisibility() != View.VISIBLE) {
                    break;
                }

                mAdVipView.setVisibility(View.VISIBLE);
                mAdAlbumAppView.setVisibility(View.GONE);
                mAdPrintAppView.setVisibility(View.GONE);
                mAdCloseView.setVisibility(View.VISIBLE);
                break;
            case AD_TYPE_NET:
                break;
            case AD_TYPE_PHOTO_PRINT:
                if (System.currentTimeMillis() - mLastAdChangeTime < 3000) {
                    break;
                }

                if (mAdLayout.getVisibility() != View.VISIBLE) {
                    break;
                }

                mAdVipView.setVisibility(View.GONE);
                mAdAlbumAppView.setVisibility(View.GONE);
                mAdPrintAppView.setVisibility(View.VISIBLE);
                mAdCloseView.setVisibility(View.VISIBLE);
                break;
            case AD_TYPE_ALBUM:
                if (System.currentTimeMillis() - mLastAdChangeTime < 3000) {
                    break;
                }

                if (mAdLayout.getVisibility() != View.VISIBLE) {
                    break;
                }

                mAdVipView.setVisibility(View.GONE);
                mAdAlbumAppView.setVisibility(View.VISIBLE);
                mAdPrintAppView.setVisibility(View.GONE);
                mAdCloseView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the current network banner with a new one from AppConfig. When no provider is
     * returned, or the banner fails while ads are still wanted, local promos are shown instead.
     * After one success no further banners load until needShowAd resets the flag.
     */
    private void loadAd() {
        if (isAdSuccessOnce) {
            return;
        }

        if (null != mAdSub) {
            if (null != mBannerAdLayout) {
                mBannerAdLayout.removeAllViews();
            }
            mAdSub.close();
            mAdSub = null;
        }
        mAdSub = AppConfig.getAdSub();
        if (null == mAdSub) {
            randomShowLocalAds();
            return;
        }
        mAdSub.showBanner(this, mBannerAdLayout, new AdManager.AdSimpleListener(this) {
            @Override
            public void onAdPresent() {
                super.onAdPresent();
                mAdCloseView.setVisibility(View.VISIBLE);

                if (!CiDianActivity.this.needShowAd()) {
                    return;
                }

                isAdSuccessOnce = true;
            }

            @Override
            public void onAdFailed(String err) {
                super.onAdFailed(err);

                if (!CiDianActivity.this.needShowAd()) {
                    return ;
                }

                randomShowLocalAds();
            }

            @Override
            public void onAdDismissed() {
                super.onAdDismissed();

                // Called only for its side effect of clearing isAdSuccessOnce when ads are no
                // longer wanted.
                needShowAd();

                isAdCloseJump2VipView = SettingConfig.getInstance().needAdCloseJump2VipView();

                runOnUiThread(() -> {
                    if (null != mAdCloseView) {
                        mAdCloseView.setVisibility(View.GONE);
                    }

                    if (null != mAdLayout) {
                        mAdLayout.setVisibility(View.GONE);
                    }

                    // A non-VIP user who closes the ad is either sent straight to payment or shown
                    // the softer VIP tip, depending on the live config value.
                    if (!AccountManager.getInstance().isVip()) {
                        // 如果没有开通VIP，点击关闭广告则去付费
                        // 委婉提示
                        if (SettingConfig.getInstance().needAdCloseJump2VipView()) {
                            gotoBuyVipView();
                        } else {
                            showVipTipFromCloseAd();
                        }
                    }
                });
            }
        });
    }

    private boolean mAutoSound = true;

    private void GoPingCe(String text) {
        IseActivity.start(this, text, IseActivity.TYPE_SENTENCE);
    }

    /**
     * Goes through the PermissionsDispatcher helper: beginRecord runs when permission is held, and
     * otherwise the rationale, denied or never-ask callbacks below are used.
     */
    private void beginRecordWidthCheck() {
        CiDianActivityPermissionsDispatcher.beginRecordWithPermissionCheck(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // Passes results to the dispatcher so that a grant continues to beginRecord.
        CiDianActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @NeedsPermission(Manifest.permission.RECORD_AUDIO)
    void beginRecord() {
        Logger.w(TAG, "BeginRecord");
        showIatDialog();
    }

    @OnShowRationale(Manifest.permission.RECORD_AUDIO)
    void showRationaleForBeginRecord(PermissionRequest request) {
        Logger.w(TAG, "showRationaleForBeginRecord");
        // Proceeding asks the system again, and cancelling leads to the denied callback.
        new AlertDialog.Builder(this)
                .setMessage("需要麦克风录音权限才能正常使用语音识别")
                .setPositiveButton("开始授权", (dialog, which) -> {
                    request.proceed();
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    request.cancel();
                }).show();
    }

    @OnPermissionDenied(Manifest.permission.RECORD_AUDIO)
    void showDeniedForBeginRecord() {
        Logger.w(TAG, "showDeniedForBeginRecord");
        toastLong("获取麦克风录音权限被拒绝，无法正常使用语音识别功能!");
    }

    @OnNeverAskAgain(Manifest.permission.RECORD_AUDIO)
    void showNeverAskForBeginRecord() {
        if (mIsShowNeverAskAgainDialog) {
            return;
        }
        mIsShowNeverAskAgainDialog = true;
        Logger.w(TAG, "showNeverAskForBeginRecord");
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage("在设置-应用-同声翻译超级版-权限中开启麦克风录音权限，以正常使用语音识别功能,是否现在去设置？")
                .setPositiveButton("去设置", (di, which) -> {
                    Utils.openAppSystemSettingView(this);
                })
                .setNegativeButton("取消", (di, which) -> {
                    // Cancelling also closes the recogniser dialog that may have opened before the
                    // permission failure.
                    if (ars != null) {
                        ars.dismiss();
                    } else {
                        getArs().dismiss();
                    }
                }).create();
        // Cannot be dismissed by back or an outside tap, so the user must choose a button; the
        // dismiss listener then allows the dialog to open again.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(di -> {
            mIsShowNeverAskAgainDialog = false;
        });
        dialog.show();
    }

    /**
     * Click mode uses ArsHelper and every other mode uses ArsIFlyHelper. Both are singletons, so
     * other calls to getArs reach the same instance stored in ars.
     */
    private static IArsHelper getArs() {
        if(TtsHelper.isArsRecordClickMode()) {
            return ArsHelper.getInstance();
        } else {
            return ArsIFlyHelper.getInstance();
        }
    }

    @Override
    public void onArsAttach() {

    }

    @Override
    public void onArsDetach() {
        // Stops recogniser callbacks from reaching a volume dialog that has already been detached.
        mVolumeDialogListener = null;
    }

    @Override
    public void onArsSetListener(OneSentenceRecognizerListener listener) {
        mVolumeDialogListener = listener;
    }

    @Override
    public void onArsRecognizeBegin() {
        //开始
        if (ars != null) {
            ars.dismiss();
        } else {
            getArs().dismiss();
        }
    }

    @Override
    public void onArsRecognizeCancel() {
        if (ars != null) {
            ars.cancel();
        } else {
            getArs().cancel();
        }
    }

    /**
     * Shows an explanation before the system prompt; confirming runs the dispatcher check, and
     * cancelling only shows a toast.
     */
    private void beginRecordWithPermissionCheck() {
        showPermissionReqInfoDialog(new String[]{Manifest.permission.RECORD_AUDIO},
                "需要申请“麦克风录音权限”用于语音识别进行翻译。",
                new IPermissionReqInfo() {
                    @Override
                    public void onGranted() {

                    }

                    @Override
                    public void onConfirm() {
                        beginRecordWidthCheck();
                    }

                    @Override
                    public void onCancel() {
                        toastLong("请求授权被拒绝，无法录制声音。");
                    }
                });
    }

    // 委婉提示
    private void showVipTipFromCloseAd() {
        // Keeps the ad strip hidden until the next onPause, so it does not reappear behind or
        // right after this tip.
        canShowADAgain = false;
        BaseDialogFragment.showAsDialog(getSupportFragmentManager(), "限时特惠开通会员权益",
                "1. 清爽免广告\n" +
                        "2. 支持长文本翻译\n" +
                        "3. VIP专享英文语音识别\n" +
                        "4. VIP专享粤语语音识别",
                3, Utils.dip2px(this, 17),
                "取消", "开通会员", new BaseDialogFragment.IBaseDialogClickListener() {
                    @Override
                    public void onDialogCancelClicked(String dialogTag) {

                    }

                    @Override
                    public void onDialogConfirmClicked(String dialogTag) {
                        gotoBuyVipView();
                    }
                });
    }

    private void gotoBuyVipView() {
        PayActivity.start(this);
    }

}
