/*
 * Shows a list of the personal information the app gathers, with an intro text and three clickable
 * rows for private, account and device data. Each row opens one shared RecyclerView detail list.
 * onCreate builds the three lists once from the current account and from fixed device entries,
 * then wires the clicks. The single InfoAdapter is reused: each row swaps its list into it and
 * makes it visible. The detailShow flag and the slide-back setting are changed together, so the
 * title-bar back, system back and swipe first close an open detail list before the screen itself
 * can close.
 */
package com.pririto.trans;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.translate.xuedianba.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pririto.trans.util.Logger;
import com.pririto.trans.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PersonalInfoActivity extends BaseActivity {
    private static final String TAG = PersonalInfoActivity.class.getSimpleName();

    /**
     * A null context is silently ignored. The intent carries no extras, so the screen reads
     * everything it shows from AccountManager itself.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, PersonalInfoActivity.class);
        context.startActivity(intent);
    }

    private TextView mDescView;

    /**
     * True while the detail list is visible. Both back paths read it to decide whether back hides
     * the list or finishes the activity.
     */
    private boolean detailShow = false;
    private RecyclerView mDetailLayout;
    private final InfoAdapter mAdapter = new InfoAdapter();

    /**
     * Filled once in initData and not changed afterwards. The adapter copies whichever list is
     * chosen, so clearing the adapter leaves these intact.
     */
    private final ArrayList<PersonalInfo> mPrivateData = new ArrayList<>();
    private final ArrayList<PersonalInfo> mAccountData = new ArrayList<>();
    private final ArrayList<PersonalInfo> mDeviceData = new ArrayList<>();

    private void initTitleBarView() {
        View mBackView = findViewById(R.id.backView);
        TextView mTitleView = findViewById(R.id.titleView);
        mTitleView.setText("个人信息收集清单");

        mBackView.setOnClickListener(this::onViewClicked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        supportSlideBack();

        // initView must run before bindView, which dereferences mDescView and mDetailLayout. The
        // lists are also filled before any row can be clicked.
        initData();
        initTitleBarView();
        initView();
        bindView();
    }

    private void initData() {
        // Status strings reflect the account only as it was at creation. They are not refreshed if
        // the account changes while the screen is open.
        Account account = AccountManager.getInstance().getAccount();
        // TextUtils.isEmpty treats null and "" alike. Either gives the not-collected status, and
        // any non-empty number gives "collected 1 item".
        boolean tel = !TextUtils.isEmpty(account.getTel());
        PersonalInfo privateTel = new PersonalInfo(
                "手机号码",
                "注册创建账号和登录",
                "用户注册、登录",
                tel ? "已收集1条信息" : "未收集"
        );
        mPrivateData.add(privateTel);

        boolean wx = account.isWechatBind();
        PersonalInfo accountInfo = new PersonalInfo(
                "第三方账号",
                "使用第三方账号授权登录",
                "用户使用第三方账号登录",
                wx ? "已收集1条信息" : "未收集"
        );
        mAccountData.add(accountInfo);

        // The four device entries are fixed and always carry the not-collected status, whatever
        // the account state.
        PersonalInfo deviceId = new PersonalInfo(
                "设备标识(IMEI、IDFA、OPENUDID等)",
                "用于识别设备和安全保障等功能",
                "使用App过程中",
                "未收集"
        );
        mDeviceData.add(deviceId);

        PersonalInfo deviceInfo = new PersonalInfo(
                "设备型号和名称",
                "用于兼容性判断和安全保障等功能",
                "使用App过程中",
                "未收集"
        );
        mDeviceData.add(deviceInfo);

        PersonalInfo deviceMaker = new PersonalInfo(
                "设备制造商型",
                "用于兼容性判断和安全保障等功能",
                "使用App过程中",
                "未收集"
        );
        mDeviceData.add(deviceMaker);

        PersonalInfo systemDesc = new PersonalInfo(
                "操作系统版本",
                "用于兼容性判断和安全保障等功能",
                "使用App过程中",
                "未收集"
        );
        mDeviceData.add(systemDesc);
    }

    private void initView() {
        mDescView = findViewById(R.id.txt_desc);
        mDetailLayout = findViewById(R.id.layout_detail);
    }

    private void bindView() {
        mDescView.setText(
                "同声翻译超级版App将尽全力保护您的个人安全，并保障您在个人信息处理过程中的相关权益。"
                        + "为了向您提供同声翻译超级版的基本功能及附加功能，我们需要收集您在使用服务时通过您主动授权/提供等方式产生的个人信息。"
                        + "以下我们将逐一说明收集情况，方便您快速查阅。"
        );
        findViewById(R.id.rl_private_info).setOnClickListener(this::onViewClicked);
        findViewById(R.id.rl_account_info).setOnClickListener(this::onViewClicked);
        findViewById(R.id.rl_device_info).setOnClickListener(this::onViewClicked);
        // 3个独立的按钮
        mDetailLayout.setLayoutManager(new LinearLayoutManager(this));
        // The list's size does not depend on its content, so swapping data between categories
        // skips re-measuring the RecyclerView.
        mDetailLayout.setHasFixedSize(true);
        mDetailLayout.setAdapter(mAdapter);
    }

    private void onViewClicked(View view) {
        // Taps that isTapTooFast rejects are dropped entirely, including back taps.
        if (isTapTooFast()) {
            return;
        }
        int vid = view.getId();
        if (vid == R.id.backView) {
            // 返回按钮
            if (detailShow) {
                enableSlideBack();
                mDetailLayout.setVisibility(View.GONE);
                detailShow = false;
            } else {
                finish();
            }
        } else if (vid == R.id.rl_private_info) {
            showPrivateInfo();
        } else if (vid == R.id.rl_account_info) {
            showAccountInfo();
        } else if (vid == R.id.rl_device_info) {
            showDeviceInfo();
        } else {
            Logger.d(TAG, "未知点击控件！id=" + vid);
        }
    }

    @Override
    protected boolean onBackPressedCompat() {
        if (detailShow) {
            enableSlideBack();
            mDetailLayout.setVisibility(View.GONE);
            detailShow = false;
            return true;
        }
        return false;
    }

    private void showPrivateInfo() {
        // Swipe-back stays disabled while a detail list is shown, so only the back button or back
        // key can close it. The same three steps repeat in each show method with a different list.
        disableSlideBack();
        detailShow = true;
        mAdapter.setData(mPrivateData);
        mDetailLayout.setVisibility(View.VISIBLE);
    }

    private void showAccountInfo() {
        disableSlideBack();
        detailShow = true;
        mAdapter.setData(mAccountData);
        mDetailLayout.setVisibility(View.VISIBLE);
    }

    private void showDeviceInfo() {
        disableSlideBack();
        detailShow = true;
        mAdapter.setData(mDeviceData);
        mDetailLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Plain holder for one row of the detail list: item name, purpose, usage scene and collection
     * status text.
     */
    static class PersonalInfo {
        public String name;
        public String purpose;
        public String scene;
        public String situation;

        public PersonalInfo(String name, String purpose, String scene, String situation) {
            this.name = name;
            this.purpose = purpose;
            this.scene = scene;
            this.situation = situation;
        }
    }

    static class InfoAdapter extends RecyclerView.Adapter<InfoAdapter.InfoHolder> {
        private final ArrayList<PersonalInfo> mData = new ArrayList<>();

        /**
         * Copies the given list instead of keeping it, and null just empties the adapter. The full
         * notify rebinds every row, so switching from device (4 items) to account (1 item) leaves
         * exactly one row.
         */
        public void setData(List<PersonalInfo> data) {
            mData.clear();
            if (data != null) {
                mData.addAll(data);
            }
            notifyDataSetChanged();
        }

        /**
         * Appends rather than replaces and notifies only the new range. With 4 items, adding 2
         * inserts positions 4 and 5. A null or empty list does nothing.
         */
        public void addData(List<PersonalInfo> data) {
            if (data != null && !data.isEmpty()) {
                int start = getItemCount();
                mData.addAll(data);
                notifyItemRangeInserted(start, data.size());
            }
        }

        @NonNull
        @Override
        public InfoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_personal_info, parent, false);
            return new InfoHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull InfoHolder holder, int position) {
            // Out-of-range positions and null items are skipped. The holder then keeps whatever
            // text it showed before.
            if (position < mData.size()) {
                PersonalInfo item = mData.get(position);
                if (item != null) {
                    holder.update(item);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        /**
         * The four text views are looked up once when the holder is created, so each bind only
         * sets text.
         */
        static class InfoHolder extends RecyclerView.ViewHolder {
            private final TextView nameView;
            private final TextView purposeView;
            private final TextView sceneView;
            private final TextView situationView;

            public InfoHolder(@NonNull View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.txt_name);
                purposeView = itemView.findViewById(R.id.txt_purpose_detail);
                sceneView = itemView.findViewById(R.id.txt_scene_detail);
                situationView = itemView.findViewById(R.id.txt_situation_detail);
            }

            public void update(PersonalInfo item) {
                // All four fields pass through the same StringUtils.convert call before being
                // shown.
                nameView.setText(StringUtils.convert(item.name));
                purposeView.setText(StringUtils.convert(item.purpose));
                sceneView.setText(StringUtils.convert(item.scene));
                situationView.setText(StringUtils.convert(item.situation));
            }
        }
    }
}
