/*
 * Shows the user's saved translations from the "collection" table of ChatRecordDbAdapter in a
 * list, with copy, share, read-aloud, evaluation and delete actions. onCreate sets up the TTS
 * helper, the list and its CollectionViewAdapter. loadHistory then reads the table on a worker
 * thread and swaps the rows into mDataArrays on the UI thread. Tapping an item's text opens a menu
 * whose entries depend on the item's language code; delete and clear-all change both the table and
 * the in-memory list. The lock object guards mDataArrays and mDbHelper, which the worker thread
 * and the UI-thread handlers both touch.
 */
package com.pririto.trans;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.translate.xuedianba.R;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.pririto.trans.bean.Event;
import com.pririto.trans.db.ChatRecordDbAdapter;
import com.pririto.trans.speech.TtsHelper;
import com.pririto.trans.util.Logger;
import com.pririto.trans.util.ShareHelper;
import com.pririto.trans.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class CollectionActivity extends BaseActivity implements
        android.view.View.OnClickListener {

    /**
     * Menu labels for Chinese items: copy, share, send text, dialect reading, delete. The click
     * handler matches on these exact strings, so a label changed here must be changed there too.
     */
    private static final String[] sJumpPageFang = {"复制", "分享", "发送文本",
            "方言朗读", "删除"};

    /**
     * The plain menu has no read-aloud entry; the slow variant adds slow reading before delete.
     * The same string-matching rule applies.
     */
    private static final String[] sJumpPage = {"复制", "分享", "发送文本", "删除"};
    private static final String[] sJumpPageSlow = {"复制", "分享", "发送文本", "慢速朗读",
            "删除"};

    private ListView mListView;
    private final List<ChatMsgEntity> mDataArrays = new ArrayList<>();
    private CollectionViewAdapter mAdapter;
    private ChatRecordDbAdapter mDbHelper;
    private AudioManager Audiomgr;
    /**
     * Needs onCreate(this) before any read call and onDestroy when the activity goes away; the
     * lifecycle methods below do both.
     */
    private TtsHelper mReader = new TtsHelper();

    private final Object lock = new Object();

    /**
     * Does nothing for a null context, and logs rather than throws any failure to start the
     * activity.
     */
    public static void start(Context context) {
        if (context == null)
            return;
        try {
            Intent starter = new Intent(context, CollectionActivity.class);

            context.startActivity(starter);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);

        supportSlideBack();

        // Order matters: initView finds the ListView, initData attaches the adapter to it, and
        // loadHistory needs that adapter to refresh the list on the UI thread.
        mReader.onCreate(this);
        Audiomgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        initView();
        initData();

        loadHistory();


    }

    private void initView() {
        mListView = findViewById(R.id.listview);

        findViewById(R.id.btn_clean).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    private void initData() {
        mAdapter = new CollectionViewAdapter(mDataArrays, mListener);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Offers the dialect names; the tapped index picks the entry at the same index in
     * ZhFangYanCode, so the two arrays are read as parallel lists.
     */
    public void showFangyanSelectDialog(final String content) {
        {
            AlertDialog.Builder dlg = new AlertDialog.Builder(CollectionActivity.this);
            dlg.setItems(TtsHelper.ZhFangYanName, (dialog, which) -> {
                        {
                            toast("方言合成中...");
                            mReader.read(TtsHelper.ZhFangYanCode[which],
                                    content, 0);
                        }
                    }
            ).show();
        }
    }

    private void clearHistory() {
        synchronized (lock) {
            // A fresh database adapter is built for each operation and stored under the lock
            // shared with loadHistory; the table is wiped before the list is emptied and the view
            // refreshed.
            mDbHelper = new ChatRecordDbAdapter(getApplicationContext(), "collection");
            mDbHelper.deleteall();
            mDataArrays.clear();
            mAdapter.notifyDataSetChanged();
        }
    }

    private void deleteItem(long dbId, int pos) {
        synchronized (lock) {
            mDbHelper = new ChatRecordDbAdapter(getApplicationContext(), "collection");
            mDbHelper.delete(dbId);
            // The position comes from the tapped row. If the list has since shrunk, the bounds
            // check skips the list removal, but the row is still deleted from the table by its
            // database id.
            if (pos >= 0 && pos < mDataArrays.size()) {
                mDataArrays.remove(pos);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mReader.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onEventBus(Event event) {
        // Handles a clear broadcast by emptying only the in-memory list; no table access happens
        // here.
        if ("DATA_FAVORITE_CLEARED".equals(event.getAction())) {
            synchronized (lock) {
                mDataArrays.clear();
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void loadHistory() {
        // 在子线程中读取数据库
        try {
            // Reads the table off the UI thread. The outer catch only covers a failure to create
            // or start the thread; the inner one covers any failure during the read.
            new Thread(() -> {
                try {
                    List<ChatMsgEntity> lMsg;
                    synchronized (lock) {
                        mDbHelper = new ChatRecordDbAdapter(getApplicationContext(), "collection");
                        lMsg = mDbHelper.getAll();
                    }

                    // Adapter changes must happen on the UI thread, so the result is posted back,
                    // replaces the whole list, and the view then scrolls to the last row.
                    runOnUiThread(() -> {
                        synchronized (lock) {
                            mDataArrays.clear();
                            mDataArrays.addAll(lMsg);
                            mAdapter.notifyDataSetChanged();
                        }
                        mListView.setSelection(mListView.getCount() - 1);
                    });
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
            ).start();
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    private void showClearAlterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("清空提示");
        builder.setMessage("是否清空所有收藏记录？");

        builder.setPositiveButton("清空", (dialog, which) -> {
            clearHistory();

            dialog.dismiss();
        });
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    @Override
    public void onClick(View v) {
        // Taps rejected by isTapTooFast are dropped before any dialog opens or the activity
        // finishes.
        if (isTapTooFast()) return;
        int id = v.getId();
        if (id == R.id.btn_clean) {
            showClearAlterDialog();
        } else if (id == R.id.btn_back) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys adjust STREAM_MUSIC with a sound and the system volume UI, and return true
        // so the default handling does not also act on them; other keys go to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:

                Audiomgr.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_PLAY_SOUND
                                | AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:

                Audiomgr.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND
                                | AudioManager.FLAG_SHOW_UI);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void gotoGradeView(String query) {
        IseActivity.start(this, query, IseActivity.TYPE_SENTENCE);
    }


    /**
     * Receives row taps from CollectionViewAdapter: the voice and avatar icons read the entry
     * aloud, the text opens the action menu, and the evaluate icon opens IseActivity.
     */
    private CollectionViewAdapter.OnCollectionListener mListener = new CollectionViewAdapter.OnCollectionListener() {
        @Override
        public void onReadClick(ChatMsgEntity entity) {
            BaseApplication.read(mReader, entity, true);

        }

        @Override
        public void onContentClick(final ChatMsgEntity entity, final int pos) {
            final String content = entity.getMessage();
            if (TextUtils.isEmpty(content)) {
                return;
            }

            final String glCode = entity.getGlCode();
            int sourceType = BaseApplication.GetSourceType(content);
            // sourceType 0 maps to "en", 1 maps to "zh", and any other value maps to an empty
            // string, which matches neither branch below that checks detectedCode.
            String detectedCode = sourceType == 0 ? "en" : sourceType == 1 ? "zh" : "";
            final String[] items;
            // "en" (or the English recogniser code), or no code with English text, gives slow
            // reading. Any other code but "zh" and the Mandarin recogniser code gives no reading.
            // Those two, or no code with non-English text, give dialect reading.
            if (glCode != null && (glCode.equals("en") || glCode.equals(TtsHelper.RECOGNIZE_CODE_EN)))//为英文
                items = sJumpPageSlow;
            else if (glCode == null && detectedCode.equals("en"))
                items = sJumpPageSlow;
            else if (glCode != null && !glCode.equals("zh") && !glCode.equals(TtsHelper.RECOGNIZE_CODE_MANDARIN))//其他语言
            {
                items = sJumpPage;
            } else {//中文，方言朗读
                items = sJumpPageFang;
            }
            // Example: glCode null with English text gives sourceType 0, detectedCode "en" and the
            // slow-reading menu; glCode "fr" gives the plain menu; glCode "zh" gives the dialect
            // menu.
            AlertDialog.Builder dlg = new AlertDialog.Builder(CollectionActivity.this);
            dlg.setItems(items, (dialog, which) -> {
                        // items is the array picked above, so which indexes it directly.
                        String text = items[which];

                        if (text.equals("复制")) {
                            if (Utils.copyToClipboard(CollectionActivity.this, content)) {
                                toast("内容已经复制至剪贴板");
                            }
                            return;
                        } else if (text.equals("分享")) {
                            // Share appends a source tag to the text, while send text below passes
                            // the content unchanged.
                            ShareHelper.shareToOther(CollectionActivity.this, "分享", content
                                    + "\n来自：@同声翻译超级版");
                            return;
                        } else if (text.equals("发送文本")) {
                            ShareHelper.shareToOther(CollectionActivity.this, "分享", content);
                            return;
                        } else if (text.equals("慢速朗读")) {
                            // Slow reading goes straight to the English reader without asking for
                            // a dialect.
                            mReader.readEn(content, 1);
                            return;
                        } else if (text.equals("方言朗读")) {
                            showFangyanSelectDialog(content);
                            return;
                        } else if (text.equals("删除")) {
                            // Removes the record from the table by its database id and the list
                            // entry by its tapped position.
                            deleteItem(entity.GetDbId(), pos);
                            toast("已删除");
                            return;
                        }

                    }
            ).show();
        }

        @Override
        public void onEvaluateClick(ChatMsgEntity entity) {
            // Empty messages are ignored; otherwise the text is passed as the query to IseActivity
            // in sentence mode.
            final String query = entity.getMessage();
            if (TextUtils.isEmpty(query)) {
                return;
            }
            gotoGradeView(query);


        }
    };


}
