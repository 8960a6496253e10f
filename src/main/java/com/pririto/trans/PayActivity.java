/*
 * Sells membership plans. It loads the product list into a radio group, and the buy button opens a
 * payment-mode panel once the user is logged in and a valid product is selected. Tapping Alipay or
 * WeChat Pay creates a server order through AccountManager, then fetches prepay data for that
 * order and hands it to PayHelper. Order and prepay callbacks post codes to mHandler, and
 * onHandleMessage moves each step forward. After an Alipay success, the account is re-queried
 * every 500 ms until the VIP end time differs from the snapshot taken before paying. mIsLoading is
 * one busy flag shared by the product fetch and both prepay requests.
 */
package com.pririto.trans;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.translate.xuedianba.R;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pririto.trans.DataHelper.Product;
import com.pririto.trans.DataHelper.ResultData;
import com.pririto.trans.bean.Event;
import com.pririto.trans.bean.IMessageHandler;
import com.pririto.trans.bean.PayHelper;
import com.pririto.trans.bean.PrepayModel;
import com.pririto.trans.bean.SettingConfig;
import com.pririto.trans.bean.UmengHelper;
import com.pririto.trans.bean.VipOrder;
import com.pririto.trans.bean.WeakHandler;
import com.pririto.trans.server.ApiService;
import com.pririto.trans.server.BaseRequest;
import com.pririto.trans.server.DataListener;
import com.pririto.trans.server.ListenerHelper;
import com.pririto.trans.server.OkHttpUtil;
import com.pririto.trans.speech.TtsHelper;
import com.pririto.trans.util.Logger;
import com.pririto.trans.util.ShareHelper;
import com.pririto.trans.util.StringUtils;
import com.pririto.trans.view.BaseDialogFragment;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

//购买会员界面
public class PayActivity extends BaseActivity implements View.OnClickListener, IMessageHandler {
    private static final String TAG = PayActivity.class.getSimpleName();
    private TextView mTitleView;
    private TextView mVipDescView;
    private TextView txtVipProtocol;
    private RadioGroup mProductsGroupView;
    private View mPayModeLayout;

    private Button mBtnBuy;

    private TtsHelper ttsHelper = new TtsHelper();
    /**
     * This activity implements IMessageHandler; every message sent to this handler is dispatched
     * to onHandleMessage below.
     */
    private Handler mHandler = new WeakHandler(this);
    private RefreshLayout refreshLayout;
    /**
     * These keys are read by initData from either the launch intent extras or the saved state, and
     * written back in onSaveInstanceState.
     */
    private static final String EXTRA_SELECTED_PRODUCT = "EXTRA_SELECTED_PRODUCT";
    private static final String EXTRA_SHOW_MODE = "EXTRA_SHOW_MODE";
    private static final String EXTRA_PRODUCTS = "EXTRA_PRODUCTS";
    private static final String EXTRA_PAY_MODE = "EXTRA_PAY_MODE";
    private static final String EXTRA_LAST_VIP_END_TIME = "EXTRA_LAST_VIP_END_TIME";
    private static final String EXTRA_PAID_AMOUNT = "EXTRA_PAID_AMOUNT";
    private static final String EXTRA_IS_LOGIN = "EXTRA_IS_LOGIN";
    private static final String EXTRA_IS_JUMP_TO_LOGIN = "EXTRA_IS_JUMP_TO_LOGIN";

    /**
     * These are the values mPayMode can hold; its default of 0 means Alipay is preselected when
     * the panel first opens.
     */
    private static final int PAY_MODE_ALIPAY = 0;
    private static final int PAY_MODE_WXPAY = 1;

    /**
     * True while the payment-mode panel is visible; updatePayView reads it to choose the title and
     * slide-back, and onBack reads it to close the panel before finishing.
     */
    private boolean mIsPayModeShow;
    private View mAlipayLayout;
    private View mWepayLayout;
    private int mPayMode = 0;

    private Product mSelectedProduct;
    private final ArrayList<Product> mProducts = new ArrayList<>();
    /**
     * Message codes handled in onHandleMessage; each code must stay distinct from the others in
     * this class.
     */
    private static final int MESSAGE_CREATE_VIP_ORDER_BEGIN = 21;
    private static final int MESSAGE_CREATE_VIP_ORDER_OK = 22;
    private static final int MESSAGE_CREATE_VIP_ORDER_ERROR = 23;

    private static final int MESSAGE_SHOW_LOADING = 3;
    private static final int MESSAGE_HIDE_LOADING = 4;

    private static final int MESSAGE_GET_PREPAY_ID_SUCCESS = 112;
    private static final int MESSAGE_GET_PREPAY_ID_ERROR = 113;
    private String mUserId;

    private static final int MESSAGE_GET_PREPAY_ID_ALIPAY_SUCCESS = 201;
    private static final int MESSAGE_GET_PREPAY_ID_ALIPAY_ERROR = 202;

    private static final int MESSAGE_ALI_PAY_OK = 101;
    private static final int MESSAGE_ALI_PAY_IN_PROGRESS = 102;
    private static final int MESSAGE_ALI_PAY_ERROR = 103;

    /**
     * Snapshot of the account's VIP end time in milliseconds, taken in payOrder;
     * mVipUserInfoListener treats a different end time after payment as proof that the purchase
     * went through.
     */
    private long mLastVipTime;//上次会员到期时间
    /**
     * Price of the order being paid, reported as "amount" in the PAID analytics event.
     */
    private String mPaidAmount;
    /**
     * Captured in payOrder before paying, so the success dialog can say renewal instead of first
     * purchase.
     */
    private boolean mCurrentIsVip;
    /**
     * Set when Alipay reports success and reset to 0 once VIP is confirmed. isVipPaidSuccess
     * blocks new orders for 12 minutes after it, and isGetVipInfoOutOfTime stops polling 12
     * seconds after it. While it is 0, the first check is false and the second is true.
     */
    public static long USER_VIP_ORDER_PAID_SUCCESS_TIME = 0;//付款成功时间
    /**
     * Whether a user id existed when the activity was first created; together with isJumpToLogin
     * it detects a login started from this screen.
     */
    private boolean hasLoggedIn;
    private boolean isJumpToLogin;

    /**
     * Static flags read and cleared in onResume: PAID_RESULT closes the pay panel, and
     * NEED_REFRESH starts VIP polling with a confirming spinner.
     */
    public static boolean USER_VIP_ORDER_NEED_REFRESH_FLAG = false;
    public static boolean USER_VIP_ORDER_PAID_RESULT = false;
    /**
     * Only one request runs at a time. While a product fetch or a prepay request is in flight,
     * getProducts returns early and the prepay methods fail at once.
     */
    private boolean mIsLoading;
    /**
     * True when a fetch came from pull-to-refresh; the callbacks then finish the refresh animation
     * instead of dismissing the loading view.
     */
    private boolean isPullDown;

    private void showBuyVipSuccessDialog() {
        BaseDialogFragment.showAsDialog(getSupportFragmentManager(), null, mCurrentIsVip ? "会员续费成功!" : "会员开通成功!", true);
    }

    //购买付费会员的原因
    public static String BuyVipReason;// 从什么地方开始购买付费会员的
    /**
     * Static per-entry-point counters; on a PAID event, onEventBus reports each listed counter
     * whose value is above zero.
     */
    public static int BuyVipReasonHe;
    public static int BuyVipReasonTranMore;// 从翻译结果页更多
    public static int BuyVipReasonEn;//从英语课程
    public static int BuyVipReasonGd;// 从中译粤翻译结果
    public static int BuyVipReasonAd;// 从去除广告
    public static int BuyVipReasonEva;// 从评价选项开通会员

    public static String REASON_EVA = "REASON_EVA";
    public static String REASON_CLOSE_AD = "CLOSE_AD";
    public static String REASON_ARS_ENGLISH = "ARS_ENGLISH";
    public static String REASON_ARS_GUANGDONG = "ARS_GUANGDONG";
    public static String REASON_ARS_HENAN = "ARS_HENAN";
    public static String REASON_MORE_TRANS = "MORE_TRANS";

    /**
     * A null context is ignored, and any exception from startActivity is logged rather than
     * thrown.
     */
    public static void start(Context context) {
        if (null == context) {
            return;
        }
        try {
            context.startActivity(new Intent(context, PayActivity.class));
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters: login state is captured before views exist, views are found in
        // initView before bindView and getProducts touch them, and products are fetched only when
        // none were restored.
        super.onCreate(savedInstanceState);
        mUserId = AccountManager.getInstance().getUserId();

        // On recreation the original login state is restored instead of re-derived, so a login
        // finished while the activity was gone still counts as "was not logged in".
        if (null == savedInstanceState) {
            hasLoggedIn = !TextUtils.isEmpty(mUserId);
        } else {
            hasLoggedIn = savedInstanceState.getBoolean(EXTRA_IS_LOGIN, false);
        }

        // A fresh start reads the launch extras and a recreation reads the saved bundle; both use
        // the same EXTRA_ keys.
        initData(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);
        setContentView(R.layout.activity_pay);
        supportSlideBack();//滑动退出
        initView();
        bindView();

        if (mProducts.isEmpty()) {
            getProducts();
        }

        ttsHelper.onCreate(this, false);

        // With no user id, login opens right away; gotoLogin sets isJumpToLogin so the pay panel
        // opens when the user returns logged in.
        if (TextUtils.isEmpty(AccountManager.getInstance().getUserId())) {
            gotoLogin();
        }
    }

    private void updateUserVipInfoUI() {
        // A null account is shown as non-VIP with no end time.
        final Account ui = AccountManager.getInstance().getAccount();
        if (null != ui) {
            updateVipDesc(ui.isVip(), ui.getVipEndTime());
        } else {
            updateVipDesc(false, null);
        }
    }

    /**
     * Sets the title and buy-button text from vipValid. The description is hidden for non-members
     * and shows the end time after an HTML-styled label when one is given.
     */
    private void updateVipDesc(boolean vipValid, String vipEndTime) {
        mTitleView.setText(vipValid ? "会员中心" : "购买会员");
        mBtnBuy.setText(vipValid ? "会员继费" : "购买会员");

        if (vipValid) {
            if (TextUtils.isEmpty(vipEndTime)) {
                mVipDescView.setText("你已成为会员");
            } else {
                mVipDescView.setText(Html.fromHtml("你已成为会员&nbsp;&nbsp;&nbsp;&nbsp;<font color='#333333'>会员有效期至：</font>" + vipEndTime));
            }
            mVipDescView.setVisibility(View.VISIBLE);
        } else {
            mVipDescView.setText("");
            mVipDescView.setVisibility(View.GONE);
        }
    }

    /**
     * A null bundle leaves the defaults: panel hidden, Alipay mode, and an empty product list.
     * Keys missing from the bundle fall back to the Bundle getter defaults.
     */
    private void initData(Bundle savedInstanceState) {
        if (null == savedInstanceState) {
            return;
        }
        mPaidAmount = savedInstanceState.getString(EXTRA_PAID_AMOUNT);
        mSelectedProduct = savedInstanceState.getParcelable(EXTRA_SELECTED_PRODUCT);
        mIsPayModeShow = savedInstanceState.getBoolean(EXTRA_SHOW_MODE);
        // The list is cleared before adding so restoring never duplicates products.
        mProducts.clear();
        final ArrayList<Product> products = savedInstanceState.getParcelableArrayList(EXTRA_PRODUCTS);
        if (null != products) {
            mProducts.addAll(products);
        }
        mPayMode = savedInstanceState.getInt(EXTRA_PAY_MODE);
        mLastVipTime = savedInstanceState.getLong(EXTRA_LAST_VIP_END_TIME);
    }

    private void initView() {
        refreshLayout = findViewById(R.id.refreshLayout);
        mBtnBuy = findViewById(R.id.buyView);
        mBtnBuy.setOnClickListener(this);
        mTitleView = findViewById(R.id.titleView);
        findViewById(R.id.backView).setOnClickListener(this);
        mVipDescView = findViewById(R.id.vipDesc);
        txtVipProtocol = findViewById(R.id.txtVipProtocol);
        mProductsGroupView = findViewById(R.id.productsGroupView);
        mPayModeLayout = findViewById(R.id.payModeLayout);
        mWepayLayout = findViewById(R.id.wepayLayout);
        mAlipayLayout = findViewById(R.id.alipayLayout);
        findViewById(R.id.payModeCloseView).setOnClickListener(this);

        // The listener returns false, so it only logs an analytics event on finger-up and leaves
        // click handling to the view itself.
        findViewById(R.id.mailView).setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                UmengHelper.onEvent(this, "serviceClick");
            }
            return false;
        });
    }

    private void bindView() {
        // This title and button text can be overwritten right after by updatePayView and later by
        // updateVipDesc in onResume.
        boolean isVIP = AccountManager.getInstance().isVip();
        mTitleView.setText(isVIP ? "会员中心" : "购买会员");
        mBtnBuy.setText(isVIP ? "会员继费" : "购买会员");

        txtVipProtocol.setText(contentText());
        // LinkMovementMethod is what makes the ClickableSpan from contentText respond to taps.
        txtVipProtocol.setMovementMethod(LinkMovementMethod.getInstance());

        mWepayLayout.setOnClickListener(this);
        mAlipayLayout.setOnClickListener(this);

        // Load-more is turned off. A pull sets isPullDown before getProducts so its callbacks
        // finish the refresh, and it also refreshes account info.
        updatePayView();
        if (refreshLayout != null) {
            refreshLayout.setEnableLoadMore(false);
            refreshLayout.setOnRefreshListener(refreshLayout -> {
                Logger.i(TAG, "OnRefresh");
                isPullDown = true;
                getProducts();
                AccountManager.getInstance().updateUserInfo();
            });
        }
    }

    /**
     * The clickable span covers only the bracketed title: pos is 3 after the three-character
     * prefix, and the title adds 8 characters, so the span runs from 3 to 11. Tapping it opens the
     * agreement page; the link is drawn in the paint's link color and underlined.
     */
    private SpannableStringBuilder contentText() {
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("请阅读");
        int pos = builder.length();
        builder.append("《会员服务协议》");
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebViewActivity.start(PayActivity.this, "会员服务协议",
                        "https://api.translator.example/vip_protocol.html");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(true);
            }
        }, pos, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Slide-back is disabled while the panel is open, so backing out goes through onBack and
     * closes the panel first. The selected state of the two mode rows mirrors mPayMode; any other
     * value leaves them unchanged.
     */
    private void updatePayView() {
        if (!mIsPayModeShow) {
            enableSlideBack();
            mTitleView.setText("购买会员");
            mPayModeLayout.setVisibility(View.GONE);
        } else {
            disableSlideBack();
            mTitleView.setText("支付订单");
            mPayModeLayout.setVisibility(View.VISIBLE);
            if (PAY_MODE_ALIPAY == mPayMode) {
                mAlipayLayout.setSelected(true);
                mWepayLayout.setSelected(false);
            } else if (PAY_MODE_WXPAY == mPayMode) {
                mAlipayLayout.setSelected(false);
                mWepayLayout.setSelected(true);
            }
        }
    }

    @Override
    protected boolean onBackPressedCompat() {
        onBack();
        return true;
    }

    /**
     * Backing out takes two steps: the first press closes an open pay panel, and a second press
     * finishes the activity.
     */
    private void onBack() {
        if (mIsPayModeShow) {
            mIsPayModeShow = false;
            updatePayView();
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.i(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.i(TAG, "onResume");
        // The user id is re-read because a login may have finished in LoginActivity while this
        // screen was paused.
        mUserId = AccountManager.getInstance().getUserId();
        updateUserVipInfoUI();//更新会员信息

        // A user who was logged out at creation, was sent to login from here, and now has an id
        // gets the pay panel opened once; clearing isJumpToLogin stops it from reopening on later
        // resumes.
        if (!hasLoggedIn && isJumpToLogin && !TextUtils.isEmpty(mUserId)) {
            mIsPayModeShow = true;
            updatePayView();
            isJumpToLogin = false;
        } else {
            if (USER_VIP_ORDER_PAID_RESULT) {
                USER_VIP_ORDER_PAID_RESULT = false;
                mIsPayModeShow = false;
                updatePayView();
            }
            if (USER_VIP_ORDER_NEED_REFRESH_FLAG) {
                USER_VIP_ORDER_NEED_REFRESH_FLAG = false;
                // Polling repeats through mVipUserInfoListener every 500 ms until the VIP end time
                // changes or the 12-second window after USER_VIP_ORDER_PAID_SUCCESS_TIME runs out.
                showLoadingView(true, "支付结果确认中");
                // 先从服务器更新。
                updateUserVipInfoAfterPaid();
            }
        }

        // Shows a success dialog that was deferred because the VIP event arrived while the
        // activity was not resumed.
        if (needShowSuccessView) {
            needShowSuccessView = false;
            showBuyVipSuccessDialog();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The product list is saved so that a recreated activity skips the fetch in onCreate.
        outState.putParcelable(EXTRA_SELECTED_PRODUCT, mSelectedProduct);
        outState.putBoolean(EXTRA_SHOW_MODE, mIsPayModeShow);
        outState.putParcelableArrayList(EXTRA_PRODUCTS, mProducts);
        outState.putInt(EXTRA_PAY_MODE, mPayMode);
        outState.putLong(EXTRA_LAST_VIP_END_TIME, mLastVipTime);
        outState.putString(EXTRA_PAID_AMOUNT, mPaidAmount);
        outState.putBoolean(EXTRA_IS_LOGIN, hasLoggedIn);
        outState.putBoolean(EXTRA_IS_JUMP_TO_LOGIN, isJumpToLogin);
        super.onSaveInstanceState(outState);
    }

    /**
     * Set by the VIP event when isActivityResume is false, and consumed in onResume.
     */
    private boolean needShowSuccessView = false;

    @Override
    protected void onEventBus(final Event event) {
        if ("PAID".equals(event.getAction())) {
            //支付成功事件响应
            UmengHelper.onEvent(PayActivity.this, "vip_buy_success", new HashMap<String, Object>() {
                {
                    put("amount", mPaidAmount);
                    if (mSelectedProduct != null) {
                        put("price", mSelectedProduct.getPrice());
                        put("duration", mSelectedProduct.getDuration());
                    }
                    put("type", event.getWhat());
                    put("why", BuyVipReason);
                }
            });

            if (BuyVipReasonTranMore > 0) {
                UmengHelper.onEvent(this, "vip_buy_success_trans_more", BuyVipReasonTranMore);
            }

            if (BuyVipReasonEn > 0) {
                UmengHelper.onEvent(this, "vip_buy_success_en", BuyVipReasonEn);
            }

            if (BuyVipReasonGd > 0) {
                UmengHelper.onEvent(this, "vip_buy_success_gd", BuyVipReasonGd);
            }

            if (BuyVipReasonAd > 0) {
                UmengHelper.onEvent(this, "vip_buy_success_close_ad", BuyVipReasonAd);
            }

            if (BuyVipReasonEva > 0) {
                UmengHelper.onEvent(this, "vip_buy_success_eva", BuyVipReasonEva);
            }

        } else if ("ACCOUNT".equals(event.getAction())) {
            updateUserVipInfoUI();
            //从登陆页面返回
            if (!hasLoggedIn && isJumpToLogin && !TextUtils.isEmpty(AccountManager.getInstance().getUserId())) {
                mIsPayModeShow = true;//显示支付窗口
                updatePayView();
                isJumpToLogin = false;
            }
        } else if ("VIP".equals(event.getAction())) {
            // 当前Activity处于resume状态时才显示对话框，否则等到onResume时再显示
            if (isActivityResume) {
                showBuyVipSuccessDialog();
            } else {
                needShowSuccessView = true;
            }
        }
    }

    /**
     * Rebuilds one radio button per product, using the product id as the view id so that a checked
     * id maps back through setSelectedProduct. Example: with ids 3, 5 and 7 and a previous
     * selection of 5, the second button is toggled. If the previous id were 9, no button matches,
     * so the first button (id 3) is toggled after the listener is attached, and mSelectedProduct
     * becomes product 3.
     */
    private void updateProductUI() {
        if (null == mProductsGroupView || isFinishing()) {
            return;
        }

        mProductsGroupView.removeAllViews();
        // clearCheck reports an id of -1 to any attached listener, and the checkedId >= 0 test
        // ignores it.
        mProductsGroupView.clearCheck();
        final LayoutInflater inflater = getLayoutInflater();
        boolean selectedFound = false;
        for (Product product : mProducts) {
            RadioButton button = (RadioButton) inflater.inflate(R.layout.item_product_radio_button, mProductsGroupView, false);
            button.setId(product.getId());
            button.setTag(product);
            button.setText(Html.fromHtml(product.getDuration() + "个月 <font color='#d00000'>" +
                    product.getPriceFriendly() + "</font>元"));
            mProductsGroupView.addView(button);

            if (!selectedFound && null != mSelectedProduct && product.getId() == mSelectedProduct.getId()) {
                selectedFound = true;
                button.toggle();
            }
        }

        mProductsGroupView.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId >= 0) {
                setSelectedProduct(checkedId);
            }
        });

        if (mProductsGroupView.getChildCount() > 0 && !selectedFound) {
            RadioButton firstButton = (RadioButton) mProductsGroupView.getChildAt(0);
            firstButton.toggle();
        }
    }

    private void getProducts() {
        // When offline, a pull-to-refresh is finished as failed before the network toast.
        if (!BaseApplication.isNetOk()) {
            if (isPullDown) {
                isPullDown = false;
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh(false);
                }
            }
            toastNetError();
            return;
        }
        // A fetch already in flight absorbs a new request; a pull-to-refresh is simply ended
        // without starting a second call.
        if (mIsLoading) {
            if (isPullDown) {
                isPullDown = false;
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh();
                }
            }
            return;
        }
        mIsLoading = true;

        final ListenerHelper<ArrayList<Product>> listener = new ListenerHelper<>(
                new DataListener<ArrayList<Product>>() {
                    @Override
                    public void onStart() {
                        // Only non-pull fetches show a loading view, because a pull already shows
                        // its own refresh animation.
                        if (!isPullDown) {
                            showLoadingView(false);
                        }
                    }

                    @Override
                    public void onSuccess(ArrayList<Product> products) {
                        if (isPullDown) {
                            isPullDown = false;
                            if (refreshLayout != null) {
                                refreshLayout.finishRefresh(true);
                            }
                        } else {
                            dismissLoadingView();
                        }
                        // A null list keeps the current products and buttons unchanged.
                        if (null == products) {
                            return;
                        }
                        mProducts.clear();
                        mProducts.addAll(products);
                        updateProductUI();
                    }

                    @Override
                    public void onError(int code, String desc) {
                        if (isPullDown) {
                            isPullDown = false;
                            if (refreshLayout != null) {
                                refreshLayout.finishRefresh(false);
                            }
                        } else {
                            dismissLoadingView();
                        }
                        toast("套餐信息获取失败");
                    }
                });

        try {
            listener.onStart();

            // A new Retrofit instance is built for each call, with the shared OkHttp client and a
            // Gson converter.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.translator.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.client())
                    .build();

            ApiService apiService = retrofit.create(ApiService.class);

            // The request carries the base parameter map plus device info added by SettingConfig.
            Map<String, Object> param = DataHelper.createBaseParamMap();
            SettingConfig.getInstance().addDeviceInfo(param);

            Call<ResultData<ArrayList<Product>>> request = apiService.getProducts(param);
            request.enqueue(new Callback<ResultData<ArrayList<Product>>>() {
                @Override
                public void onResponse(Call<ResultData<ArrayList<Product>>> call,
                                       Response<ResultData<ArrayList<Product>>> response) {
                    // The busy flag is cleared before the result is delivered, so the success and
                    // error handlers can start another fetch. Retrofit runs these callbacks on the
                    // Android main thread by default.
                    mIsLoading = false;
                    listener.onResult(response.body());
                }

                @Override
                public void onFailure(Call<ResultData<ArrayList<Product>>> call, Throwable t) {
                    t.printStackTrace();
                    mIsLoading = false;
                    // A transport failure reaches the listener as error code -1.
                    listener.onError(-1, "出错了!");
                }
            });

        } catch (Exception e) {
            // Exceptions thrown while building or enqueuing also reset mIsLoading; otherwise every
            // later fetch would return early.
            Logger.e(e);
            mIsLoading = false;
            listener.onError(-1, "出错了!");
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that come too quickly after the previous one are dropped.
        if (isTapTooFast()) {
            return;
        }

        int id = v.getId();
        if (id == R.id.buyView) {
            showPayModeView();

        } else if (id == R.id.backView) {
            onBack();

        } else if (id == R.id.alipayLayout) {
            // Picking a mode starts order creation at once with the current product; there is no
            // separate confirm step.
            mPayMode = PAY_MODE_ALIPAY;
            updatePayView();
            //支付宝支付，直接走服务器下单流程
            payCreateVipOrder(mPayMode, mSelectedProduct);

        } else if (id == R.id.wepayLayout) {
            mPayMode = PAY_MODE_WXPAY;
            updatePayView();
            payCreateVipOrder(mPayMode, mSelectedProduct);

        } else if (id == R.id.payModeCloseView) {
            mIsPayModeShow = false;
            updatePayView();

        }
    }

    /**
     * Requires a logged-in user. getCheckedRadioButtonId returns -1 when nothing is checked, which
     * leaves mSelectedProduct null, and a missing product, an id of 0 or less, or an empty price
     * triggers a refetch instead of opening the panel.
     */
    private void showPayModeView() {
        if (TextUtils.isEmpty(mUserId)) {
            toast("请登录!");
            gotoLogin();
            return;
        }
        setSelectedProduct(mProductsGroupView.getCheckedRadioButtonId());

        if (null == mSelectedProduct || mSelectedProduct.getId() <= 0
                || TextUtils.isEmpty(mSelectedProduct.getPrice())) {
            getProducts();
            toast("正在获取套餐信息");
            return;
        }

        mIsPayModeShow = true;
        updatePayView();
    }

    /**
     * Linear search by id. The field is nulled first, so an unknown id such as -1 clears the
     * selection; with duplicate ids the first match wins.
     */
    private void setSelectedProduct(int id) {
        mSelectedProduct = null;
        for (Product product : mProducts) {
            if (product.getId() == id) {
                mSelectedProduct = product;
                return;
            }
        }
    }

    private void gotoLogin() {
        // Marks that the login began here, so onResume and the ACCOUNT event can open the pay
        // panel when a user id appears.
        isJumpToLogin = true;
        LoginActivity.start(this, true);
    }

    @Override
    public void onHandleMessage(Message msg) {
        if (null == msg) {
            return;
        }

        if (msg.what == MESSAGE_SHOW_LOADING) {
            showLoadingView(true);
        } else if (msg.what == MESSAGE_HIDE_LOADING) {
            dismissLoadingView();
        } else if (msg.what == MESSAGE_GET_PREPAY_ID_SUCCESS) {
            // A WeChat prepay success without a decoded model only removes the spinner.
            PrepayModel payInfo = (PrepayModel) msg.obj;
            if (null != payInfo) {
                payWepay(payInfo);
            } else {
                dismissLoadingView();
            }
        } else if (msg.what == MESSAGE_GET_PREPAY_ID_ERROR) {
            dismissLoadingView();
            String desc = (String) msg.obj;
            toast(desc != null ? desc : "获取支付单号失败!");

        } else if (msg.what == MESSAGE_ALI_PAY_OK) {
            // An Alipay success closes the panel, shows the confirming spinner that stays up
            // during VIP polling, and returns RESULT_OK to the caller.
            mIsPayModeShow = false;
            updatePayView();
            showLoadingView(true, "支付结果确认中");
            setResult(RESULT_OK);

        } else if (msg.what == MESSAGE_ALI_PAY_IN_PROGRESS) {
            dismissLoadingView();
            toast("支付确认中!");
        } else if (msg.what == MESSAGE_ALI_PAY_ERROR) {
            dismissLoadingView();
            toastLong("支付失败!" + msg.obj);

        } else if (msg.what == MESSAGE_GET_PREPAY_ID_ALIPAY_SUCCESS) {
            final PrepayModel payInfo = (PrepayModel) msg.obj;

            // The Alipay path continues only when the prepay model includes a non-empty Alipay
            // order string.
            if (payInfo != null && !TextUtils.isEmpty(payInfo.getAlipayInfo())) {
                payAlipay(payInfo.getAlipayInfo());
            } else {
                dismissLoadingView();
                toastLong("获取支付信息失败!");
            }

        } else if (msg.what == MESSAGE_GET_PREPAY_ID_ALIPAY_ERROR) {
            dismissLoadingView();
            String desc = (String) msg.obj;
            toast(desc != null ? desc : "获取支付单号失败!");

        } else if (msg.what == MESSAGE_CREATE_VIP_ORDER_BEGIN) {
            showLoadingView(true);

        } else if (msg.what == MESSAGE_CREATE_VIP_ORDER_OK) {
            //订单创建成功
            dismissLoadingView();
            // arg1 carries the pay mode captured in payCreateVipOrder. A non-VipOrder object,
            // including null, is dropped silently.
            if (msg.obj instanceof VipOrder) {
                payOrder((VipOrder) msg.obj, msg.arg1);
            }

        } else if (msg.what == MESSAGE_CREATE_VIP_ORDER_ERROR) {
            dismissLoadingView();
            // obj is null when decoding the order failed, and holds the server description on a
            // request error.
            toastError(msg.obj);
        }
    }

    /**
     * True within 12 minutes (720,000 ms) of the recorded success. Example: a success at time T
     * and a tap at T+5 minutes gives 300,000 < 720,000, so a new order is refused. When the time
     * is 0 the difference is huge, so the result is false.
     */
    private boolean isVipPaidSuccess() {
        return System.currentTimeMillis() - USER_VIP_ORDER_PAID_SUCCESS_TIME < 12 * 60 * 1000;
    }

    /**
     * Validates the product, logs the click, refuses new orders during the post-payment window,
     * and checks that WeChat is installed for WeChat Pay. Any mode other than the two constants is
     * rejected. The click is logged even when a later check stops the order.
     */
    private void payCreateVipOrder(final int payMode, Product product) {
        if (null == product || product.getId() <= 0 || TextUtils.isEmpty(product.getPrice())) {
            toast("数据错误!");
            return;
        }

        UmengHelper.onEvent(PayActivity.this, "vip_buy_click", new HashMap<String, Object>() {
            {
                put("why", BuyVipReason);
            }
        });

        if (isVipPaidSuccess()) {
            toast("支付信息确认中，请稍后!");
            return;
        }

        if (PAY_MODE_WXPAY == payMode) {
            if (!ShareHelper.isWeChatInstalled(this, "YOUR_WECHAT_APP_ID")) {
                toast("请先安装微信");
                return;
            }
        } else if (payMode != PAY_MODE_ALIPAY) {
            Logger.e(TAG, "payMode error:" + payMode);
            toast("暂不支持此支付方式!");
            return;
        }

        // Each outcome is turned into a handler message. payMode is copied into arg1 so the
        // order-success branch knows which prepay call to make; a decode exception becomes an
        // error with no description.
        final DataListener<String> dl = new DataListener<String>() {
            @Override
            public void onStart() {
                mHandler.obtainMessage(MESSAGE_CREATE_VIP_ORDER_BEGIN).sendToTarget();
            }

            @Override
            public void onSuccess(String result) {
                try {
                    final VipOrder order = BaseRequest.decode(result, VipOrder.class);
                    mHandler.obtainMessage(MESSAGE_CREATE_VIP_ORDER_OK, payMode, 0,
                            order).sendToTarget();
                } catch (Exception e) {
                    Logger.e(TAG, "创建订单异常", e);
                    mHandler.obtainMessage(MESSAGE_CREATE_VIP_ORDER_ERROR).sendToTarget();
                }
            }

            @Override
            public void onError(int error, String desc) {
                mHandler.obtainMessage(MESSAGE_CREATE_VIP_ORDER_ERROR, error, 0, desc).sendToTarget();
            }
        };

        AccountManager.createVipOrder(mUserId, product.getId(), product.getPrice(), dl);
    }

    /**
     * An order is usable only if it has an id, a price and a product, and its state is 0. The mode
     * check reads the field mPayMode, which the row click set just before creating the order.
     */
    private void payOrder(VipOrder order, int payMode) {
        if (TextUtils.isEmpty(order.getOrderId()) || TextUtils.isEmpty(order.getPrice())
                || order.getState() != 0 || null == order.getProduct()) {
            toast("无效订单!");
            return;
        }

        if (mPayMode != PAY_MODE_ALIPAY && PAY_MODE_WXPAY != mPayMode) {
            toast("暂不支持此支付方式!");
            return;
        }

        final ArrayList<String> orderNoList = new ArrayList<>();
        orderNoList.add(order.getOrderId());

        // The PayProduct is built from the order id, its price as text, a subject naming the
        // plan's month count, a fixed body, and a one-element list holding the order id.
        final PayHelper.PayProduct product = new PayHelper.PayProduct(
                order.getOrderId(),
                String.valueOf(order.getPrice()),
                "【同声翻译超级版" + order.getProduct().getDuration() + "个月会员】",
                "升级为会员，开启所有会员功能",
                orderNoList);

        payOrder(product, payMode);
    }

    private void payOrder(PayHelper.PayProduct payInfo, int payMode) {
        if (null == payInfo) {
            toast("请重新刷新订单");
            return;
        }
        if (TextUtils.isEmpty(payInfo.payNo)) {
            toast("数据错误,请重新刷新订单");
            return;
        }

        // If the first order id is already marked paid locally, no second payment starts for it.
        if (!payInfo.orderId.isEmpty()) {
            if (PayHelper.isLocalPaid(payInfo.orderId.get(0))) {
                toast("支付结果确认中,请刷新订单!");
                return;
            }
        }

        // Snapshots the VIP state before paying. The end time is the baseline the polling listener
        // compares against, and the VIP flag picks the dialog text. With no account, mLastVipTime
        // keeps its previous value.
        Account account = AccountManager.getInstance().getAccount();
        if (null != account) {
            mLastVipTime = account.getVipEndMillsTime();
            mCurrentIsVip = account.isVip();
        } else {
            mCurrentIsVip = false;
        }
        mHandler.sendEmptyMessage(MESSAGE_SHOW_LOADING);

        String noPrice = StringUtils.convert(payInfo.payNo);

        String tradeSubject = payInfo.subject;
        String tradeBody = payInfo.body;
        String paidPrice = payInfo.price;
        mPaidAmount = payInfo.price;

        // PayHelper's static PrepayOrders list is replaced, not appended to, so it holds only this
        // payment's order ids.
        PayHelper.PrepayOrders.clear();

        for (String s : payInfo.orderId) {
            PayHelper.PaidOrder paidOrder = new PayHelper.PaidOrder(s);
            PayHelper.PrepayOrders.add(paidOrder);
        }

        if (payMode == PAY_MODE_ALIPAY) {
            getAlipayPrepayInfo(payInfo.payNo);
        } else if (PAY_MODE_WXPAY == payMode) {
            payGetWepayInfo(payInfo.payNo);
        }
    }

    /**
     * Fails straight to the error message, without a description so the default text is shown,
     * when a product fetch or another prepay request holds mIsLoading, or when payNo is empty.
     */
    private void payGetWepayInfo(String payNo) {
        if (mIsLoading || TextUtils.isEmpty(payNo)) {
            Message.obtain(mHandler, MESSAGE_GET_PREPAY_ID_ERROR).sendToTarget();
            return;
        }
        if (!BaseApplication.isNetOk()) {
            Message.obtain(mHandler, MESSAGE_GET_PREPAY_ID_ERROR).sendToTarget();
            toastNetError();
            return;
        }
        mIsLoading = true;

        Map<String, Object> param = DataHelper.createBaseParamMap();
        param.put("payno", payNo);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.translator.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.client())
                .build();

        ApiService apiService = retrofit.create(ApiService.class);

        Call<ResultData<String>> request = apiService.getPrepayInfo(BaseRequest.create(null, param));
        request.enqueue(new Callback<ResultData<String>>() {
            @Override
            public void onResponse(Call<ResultData<String>> call,
                                   Response<ResultData<String>> response) {
                mIsLoading = false;

                try {
                    ResultData<String> result = response.body();
                    // Success requires a body, a success flag and non-null data. The data string
                    // is decoded into a PrepayModel, and a decode exception falls to the catch
                    // block as an error.
                    if (result != null && result.isSuccess() && result.data != null) {
                        PrepayModel request = BaseRequest.decode(result.data,
                                PrepayModel.class);
                        Message.obtain(mHandler, MESSAGE_GET_PREPAY_ID_SUCCESS, 1, 0, request).sendToTarget();
                    } else {
                        String desc = result == null ? null : result.desc;
                        Message.obtain(mHandler, MESSAGE_GET_PREPAY_ID_ERROR, desc).sendToTarget();
                        return;
                    }
                } catch (Exception e) {
                    Logger.e(e);
                    Message.obtain(mHandler, MESSAGE_GET_PREPAY_ID_ERROR).sendToTarget();
                }

            }

            @Override
            public void onFailure(Call<ResultData<String>> call, Throwable t) {
                t.printStackTrace();
                mIsLoading = false;
                Message.obtain(mHandler, MESSAGE_GET_PREPAY_ID_ERROR).sendToTarget();
            }
        });
    }

    /**
     * After PayHelper.wxPay is handed the prepay model, the spinner is hidden 2 seconds later
     * whatever happens next.
     */
    private void payWepay(PrepayModel payInfo) {
        PayHelper.wxPay(1, this, payInfo);
        mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_LOADING, 2000);
    }

    private void paySetPaySuccess() {
        ttsHelper.readAsset("恭喜您成为会员");
        updateUserVipInfoUI();//更新用户信息
    }

    /**
     * Polls until the payment shows up on the account. Example: paid at T with an unchanged end
     * time at T+0.5 s, 500 < 12000, so it polls again; at T+12.5 s it reports the result as
     * pending. A changed end time on a VIP account counts as success: the success time is reset to
     * 0, a VIP event is posted so onEventBus shows the dialog, and a spoken message plays.
     */
    private final DataListener<Account> mVipUserInfoListener = new DataListener<Account>() {
        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess(Account t) {
            // Stops polling once the activity is finishing.
            if (isFinishing()) {
                return;
            }
            if (null != t && t.isVip()) {
                final long endTime = t.getVipEndMillsTime();
                if (endTime != mLastVipTime) {
                    toastLong("开通会员成功!");
                    dismissLoadingView();
                    USER_VIP_ORDER_PAID_SUCCESS_TIME = 0;
                    Event.post(new Event("VIP"));
                    paySetPaySuccess();//语音播报
                } else {
                    // 会员到期时间尚未变化，订单信息可能还没同步完毕
                    if (isGetVipInfoOutOfTime()) {
                        dismissLoadingView();
                        toastLong("支付结果待确认!");
                    } else {//未超时则继续查询
                        updateUserVipInfoAfterPaid();
                    }
                }
            } else {
                // Non-VIP or null results follow the same retry-or-timeout rule as an unchanged
                // end time.
                if (isGetVipInfoOutOfTime()) {
                    dismissLoadingView();
                    toastLong("支付结果待确认!");
                } else {
                    updateUserVipInfoAfterPaid();
                }
            }
        }

        @Override
        public void onError(int error, String desc) {
            if (isFinishing()) {
                return;
            }
            if (isGetVipInfoOutOfTime()) {
                dismissLoadingView();
                toast("支付结果待确认!");
            } else {
                updateUserVipInfoAfterPaid();
            }
        }
    };

    private void updateUserVipInfoAfterPaid() {
        // Each call schedules exactly one query 500 ms later on mHandler; only the listener
        // schedules the next one.
        mHandler.postDelayed(() -> AccountManager.getInstance().updateUserInfo(mVipUserInfoListener), 500);
    }

    private boolean isGetVipInfoOutOfTime() {
        // With the success time at 0, this is true at once, so polling ends after the first
        // unchanged or failed result.
        return System.currentTimeMillis() - USER_VIP_ORDER_PAID_SUCCESS_TIME > 12000;
    }

    /**
     * Same flow as payGetWepayInfo but with the Alipay endpoint and message codes; the handler
     * also requires a non-empty Alipay order string in the model.
     */
    private void getAlipayPrepayInfo(String payNo) {
        if (mIsLoading || TextUtils.isEmpty(payNo)) {
            Message.obtain(mHandler, MESSAGE_GET_PREPAY_ID_ALIPAY_ERROR).sendToTarget();
            return;
        }
        if (!BaseApplication.isNetOk()) {
            Message.obtain(mHandler, MESSAGE_GET_PREPAY_ID_ALIPAY_ERROR).sendToTarget();
            toastNetError();
            return;
        }

        mIsLoading = true;

        Map<String, Object> param = DataHelper.createBaseParamMap();
        param.put("payno", payNo);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.translator.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.client())
                .build();

        ApiService apiService = retrofit.create(ApiService.class);

        Call<ResultData<String>> request = apiService.getAlipayPrepayInfo(BaseRequest.create(null, param));
        request.enqueue(new Callback<ResultData<String>>() {
            @Override
            public void onResponse(Call<ResultData<String>> call,
                                   Response<ResultData<String>> response) {
                mIsLoading = false;
                try {
                    ResultData<String> result = response.body();
                    if (result != null && result.isSuccess() && result.data != null) {
                        final PrepayModel request = BaseRequest.decode(result.data, PrepayModel.class);
                        Message.obtain(mHandler, MESSAGE_GET_PREPAY_ID_ALIPAY_SUCCESS, 0, 0, request).sendToTarget();
                    } else {
                        String desc = result == null ? null : result.desc;
                        Message.obtain(mHandler, MESSAGE_GET_PREPAY_ID_ALIPAY_ERROR, desc).sendToTarget();
                        return;
                    }
                } catch (Exception e) {
                    Logger.e(e);
                    Message.obtain(mHandler, MESSAGE_GET_PREPAY_ID_ALIPAY_ERROR).sendToTarget();
                }

            }

            @Override
            public void onFailure(Call<ResultData<String>> call, Throwable t) {
                t.printStackTrace();
                mIsLoading = false;
                Message.obtain(mHandler, MESSAGE_GET_PREPAY_ID_ALIPAY_ERROR).sendToTarget();
            }
        });
    }

    private void payAlipay(String alipayInfo) {
        // PayHelper reports the payment outcome through this listener, and every outcome is passed
        // on to onHandleMessage through mHandler.
        PayHelper.aliPay(1, this, alipayInfo, new PayHelper.AlipayListener() {
            @Override
            public void onPaySuccess() {
                Logger.d(TAG, "onPaySuccess");

                Message.obtain(mHandler, MESSAGE_ALI_PAY_OK).sendToTarget();

                // Posts PAID with what set to 0 for the analytics event. The success time is
                // recorded before polling starts, so the 12-second window and the 12-minute order
                // block both count from here.
                Event.post(new Event("PAID").setWhat(0));
                USER_VIP_ORDER_PAID_SUCCESS_TIME = System.currentTimeMillis();
                updateUserVipInfoAfterPaid();
            }

            @Override
            public void onPayInProgress() {
                Logger.i(TAG, "onPayInProgress");
                Message.obtain(mHandler, MESSAGE_ALI_PAY_IN_PROGRESS).sendToTarget();
            }

            @Override
            public void onPayError(String errorDesc) {
                Logger.e(TAG, "onPayError:" + errorDesc);
                Message.obtain(mHandler, MESSAGE_ALI_PAY_ERROR, errorDesc).sendToTarget();
            }
        });

        // The spinner-hiding message is scheduled 2 seconds out no matter which callback fires.
        mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_LOADING, 2000);
    }
}
