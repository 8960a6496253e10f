/*
 * Shows a text for practice that the user can hear read aloud. onCreate wires the views, takes the
 * text and a type from the launch extras that start sets, shows that text and prepares the
 * TtsHelper reader. Tapping the voice button passes the current text to sound, which chooses a
 * Chinese or English reading from BaseApplication.GetSourceType. Pressing the bottom area only
 * shows a notice that assessment is not open yet. Messages reaching onHandleMessage set the
 * RhythmView's visibility and bar height, and the volume keys change the music stream.
 */
package com.pririto.trans;

import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import com.pririto.trans.bean.IMessageHandler;
import com.pririto.trans.bean.WeakHandler;
import com.pririto.trans.speech.TtsHelper;
import com.pririto.trans.util.Logger;
import com.pririto.trans.util.Utils;
import com.pririto.trans.view.BaseDialogFragment;
import com.pririto.trans.view.RhythmView;

public class IseActivity extends BaseActivity implements View.OnClickListener,
        IMessageHandler, BaseDialogFragment.IBaseDialogClickListener {
    private TextView mResultEditText;
    private EditText mEvaTextEditText;
    private AudioManager Audiomgr;
    private Handler mHandler = new WeakHandler(this);

    private View mBottomLayout;
    private TextView mIseView;
    private RhythmView mRhythmView;

    /**
     * 读取界面传参
     */
    private String sinitword = "";
    /**
     * Starts as TYPE_SENTENCE, but initdata replaces it whenever launch extras exist;
     * Bundle.getInt gives 0 (TYPE_CHARACTER) when ISA_TYPE is absent from those extras.
     */
    private int mIsaType = IseActivity.TYPE_SENTENCE;

    /**
     * 关联的朗读对象
     */
    private TtsHelper mReader = new TtsHelper();



    private static final String PREFER_NAME = "ise_settings";

    private static String TAG = IseActivity.class.getSimpleName();


    /**
     * Message codes that onHandleMessage matches on msg.what; only MESSAGE_SHOW_VOLUME carries a
     * value, the level in arg1.
     */
    private static final int MESSAGE_VOLUME_SHOW = 11;
    private static final int MESSAGE_VOLUME_HIDE = 12;
    private static final int MESSAGE_SHOW_VOLUME = 1;

    public static final int TYPE_CHARACTER = 0;
    public static final int TYPE_WORD = 1;
    public static final int TYPE_SENTENCE = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ise);
        supportSlideBack();
        Audiomgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The order matters: initView finds the views and initdata fills sinitword, and
        // InitEvaText needs both.
        initView();
        initdata();
        InitEvaText(sinitword);

        mReader.onCreate(this);

        // While a finger is on the practice field, the parent may not intercept the gesture, so
        // the field can scroll its own text. The block is lifted again on ACTION_UP.
        mEvaTextEditText.setOnTouchListener((v, event) -> {
            if (v.getId() == R.id.ise_eva_text) {
                v.getParent().
                        requestDisallowInterceptTouchEvent(true);
                if ((event.getAction() & MotionEvent.ACTION_MASK) ==
                        MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
            // Returning false leaves the event to the EditText, so typing, cursor placement and
            // selection still work.
            return false;
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void initView() {
        mEvaTextEditText = findViewById(R.id.ise_eva_text);
        mResultEditText = findViewById(R.id.ise_result_text);

        mIseView = findViewById(R.id.iseView);
        mRhythmView = findViewById(R.id.view_rhythm);
        mBottomLayout = findViewById(R.id.bottomLayout);

        // Returning true consumes every touch on the bottom area. Only the finger-down action
        // resets the label and shows the not-yet-available notice.
        mBottomLayout.setOnTouchListener((v, event) -> {
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                mIseView.setText("按住开始评测");
                toast("语音评测功能暂未开放，敬请期待");
            }
            return true;
        });

        findViewById(R.id.tv_voice).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    private void initdata() {
        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle == null)
                return;
            // Stays null if the extras lack INIT_WORD; a missing bundle returns early and keeps
            // the empty-string default.
            sinitword = bundle.getString("INIT_WORD");
            mIsaType = bundle.getInt("ISA_TYPE");
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    @Override
    public void onClick(View v) {
        // Drops the click when isTapTooFast reports a repeated tap, so one quick double tap does
        // not start reading twice.
        if (isTapTooFast()) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.tv_voice) {
            sound(mEvaTextEditText.getText().toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void sound(final String speech) {
        if (TextUtils.isEmpty(speech)) {
            return;
        }
        int sourceType = BaseApplication.GetSourceType(speech);
        // source type 1 means Chinese text
        boolean isCh = sourceType == 1;
        // Any source type other than 1 is read as English.
        final String lang = isCh ? "zh" : "en";
        if (lang.equals("zh")) {
            // Chinese text goes to read with the fixed voice name and 0, while other text goes to
            // readEn with 1.
            mReader.read("xiaoyan", speech, 0);
        } else {
            mReader.readEn(speech, 1);
        }
    }

    /**
     * 初始化评测文本。
     */
    private void InitEvaText(String initword) {
        // The practice field gets the launch text, and the result field is emptied so only its
        // hint prompt shows.
        Utils.set(mEvaTextEditText, initword);
        mResultEditText.setText("");
        mResultEditText.setHint("请点击“开始评测”按钮");
    }

    /**
     * 根据id获取对应的ISA评测类型
     *
     * @param type the type of
     * @return ise type
     */
    private String GetIsaType(int type) {
        // Any type outside the three constants keeps this default, so 5 maps to "read_sentence"
        // just as TYPE_SENTENCE (2) does.
        String isatype="read_sentence";
        switch (type) {
            case TYPE_CHARACTER:
                isatype = "read_syllable";
                break;
            case TYPE_SENTENCE:
                isatype = "read_sentence";
                break;
            case TYPE_WORD:
                isatype = "read_word";
                break;
            default:
                break;
        }
        return isatype;
    }

    // 判断是否为硬件按键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Both volume keys adjust STREAM_MUSIC with the system volume panel and a feedback
                // sound, then return true so the key goes no further.
                Audiomgr.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Audiomgr.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                return true;

            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * The extra keys must match the ones initdata reads.
     */
    public static void start(Context context, String initword, int type) {
        Intent intent = new Intent(context, IseActivity.class);
        intent.putExtra("INIT_WORD", initword);
        intent.putExtra("ISA_TYPE", type);
        context.startActivity(intent);
    }

    @Override
    public void onHandleMessage(Message msg) {
        // Drops messages that arrive after the activity starts finishing or while isActivityResume
        // is false, so views are not touched off-screen.
        if (msg == null)
            return;
        if (isFinishing())
            return;
        if (!isActivityResume)
            return;
        if (MESSAGE_SHOW_VOLUME == msg.what) {
            final int volume = msg.arg1;
            if (mRhythmView != null) {
                // Scales the level against 45 and caps it at 1: a volume of 30 gives about 0.67,
                // and 90 gives 2, capped to 1.
                mRhythmView.setPerHeight(Math.min(1, volume / 45f));
            }
        } else if (MESSAGE_VOLUME_SHOW == msg.what) {
            if (mRhythmView != null) {
                mRhythmView.setVisibility(View.VISIBLE);
            }
        } else if (MESSAGE_VOLUME_HIDE == msg.what) {
            if (mRhythmView != null) {
                mRhythmView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onDialogConfirmClicked(String tag) {
        // Only the dialog tagged EXTRA_BUY_VIP leads to the payment screen; other tags are
        // ignored.
        if (EXTRA_BUY_VIP.equals(tag)) {
            gotoVipView();
        }
    }

    @Override
    public void onDialogCancelClicked(String tag) {

    }

    private void gotoVipView() {
        PayActivity.start(this);
    }

    private static final String EXTRA_BUY_VIP = "EXTRA_BUY_VIP";
}
