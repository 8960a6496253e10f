/*
 * Shows the result of a WeChat Pay payment. onCreate inflates the layout and hands the intent to
 * the SDK, which calls onResp with the outcome. onResp updates order state shared through static
 * members of PayHelper and PayActivity and posts an Event so other screens can react. For goods,
 * pending prepay orders move to the paid list; for a VIP order, PayActivity flags record success
 * and its time. On failure the prepay orders are dropped, a tip is shown, and the activity closes.
 */
package android.translate.xuedianba.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.translate.xuedianba.R;
import android.view.View;
import android.widget.TextView;

import com.pririto.trans.BaseActivity;
import com.pririto.trans.PayActivity;
import com.pririto.trans.bean.Event;
import com.pririto.trans.bean.PayHelper;
import com.pririto.trans.util.Logger;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	private static final String TAG = "WXPayEntryActivity";

    private IWXAPI api;

    private TextView mShowText;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initTitleBarView and initView, which look up views in this layout.
        setContentView(R.layout.activity_wxpay_entry);

        initTitleBarView();

        initView();

        // Views are looked up first because onResp writes the failure tip to mShowText.
        api = WXAPIFactory.createWXAPI(this, "");
        api.handleIntent(getIntent(), this);
    }

    private void initTitleBarView() {
        View llBack = findViewById(R.id.backView);
        TextView tvTitle = (TextView) findViewById(R.id.titleView);
        llBack.setOnClickListener((v)->{
            finish();
        });
        tvTitle.setText("");
    }

    private void initView() {
        mShowText = (TextView) findViewById(R.id.show_text);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        if(req == null) {
            return;
        }

        Logger.i(TAG, "onReq:" + "type=" + req.getType()
                + ",transaction=" + req.transaction
                + ",openId=" + req.openId);
    }

    @Override
    public void onResp(BaseResp resp) {
        // 标记用户尝试支付的VIP订单为未支付状态
        if (PayHelper.isPayVip()) {
            // Reset before the result is checked, so a cancelled or failed VIP payment leaves it
            // false and only the success branch sets it back to true.
            PayActivity.USER_VIP_ORDER_PAID_RESULT = false;
        }

        // A null response or one of another type only gets the VIP reset above and leaves the
        // activity open.
        if(resp != null && resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
            if (resp.errCode == 0) { // 支付成功
                String message = "";
                toastLong(message);

                // The goods branch is checked first and takes precedence over the VIP branch.
                if (PayHelper.isPayGoods()) {
                    // 将本次支付订单添加至已支付
                    PayHelper.PaidOrders.addAll(PayHelper.PrepayOrders);
                    // 清空预付订单
                    PayHelper.PrepayOrders.clear();

                    Event.post(new Event("GOODS"));

                    finish();
                } else if (PayHelper.isPayVip()) {
                    // Other screens read these static fields; the timestamp records when the VIP
                    // payment succeeded.
                    PayActivity.USER_VIP_ORDER_NEED_REFRESH_FLAG = true;
                    PayActivity.USER_VIP_ORDER_PAID_RESULT = true;
                    PayActivity.USER_VIP_ORDER_PAID_SUCCESS_TIME = System.currentTimeMillis();

                    Event.post(new Event("PAID").setWhat(1));
                    finish();
                }
            } else {
                String tip;
                // Only code -1 appends the SDK's error text to the tip.
                if (resp.errCode == -1) {
                    tip = "" + resp.errStr;
                } else if (resp.errCode == -2) {
                    tip = "";
                } else {
                    tip = "";
                }

                // Dropping the pending orders keeps them from being moved to PaidOrders by a later
                // success.
                PayHelper.PrepayOrders.clear();
                mShowText.setText(tip);
                toastLong(tip);

                finish();
            }
        }
    }
}
