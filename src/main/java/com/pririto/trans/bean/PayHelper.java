/*
 * Starts WeChat and Alipay payments and keeps local bookkeeping of paid orders. wxPay and aliPay
 * first store the order type in the static PayOrderType, which isPayVip and isPayGoods read
 * afterwards. aliPay runs the blocking Alipay call on a new thread, then alipayParseResult turns
 * the status code into AlipayListener callbacks posted to the main looper. PaidOrders holds
 * locally recorded orders: isLocalPaid counts an entry as paid for twelve minutes after it was
 * created, and paidSuccess removes entries by order id. Both of those methods synchronize on the
 * class.
 */
package com.pririto.trans.bean;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.pririto.trans.util.Logger;
import com.pririto.trans.util.Utils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Map;

public class PayHelper
{
    private static final String TAG = "PayHelper";

    public static final ArrayList<PaidOrder> PrepayOrders = new ArrayList<>();
    public static final ArrayList<PaidOrder> PaidOrders = new ArrayList<>();
    public static final int PayOrderTypeGoods = 0;
    public static final int PayOrderTypeVIP = 1;
    /**
     * Defaults to VIP until a pay method overwrites it with its payType argument, which is stored
     * without checking, so any value other than 0 or 1 makes both isPayVip and isPayGoods false.
     */
    private static int PayOrderType = PayOrderTypeVIP;//0 商品，1 会员

    public static boolean isPayVip()
    {
        return 1 == PayOrderType;
    }

    public static boolean isPayGoods()
    {
        return 0 == PayOrderType;
    }

    /**
     * The getters turn null fields into "" so callers never receive null.
     */
    public static class Pair
    {
        final String name;
        final String value;

        Pair(String name, String value)
        {
            this.name = name;
            this.value = value;
        }

        public String getName()
        {
            return name != null ? name : "";
        }

        public String getValue()
        {
            return value != null ? value : "";
        }
    }

    public interface AlipayListener
    {
        void onPayInProgress();

        void onPaySuccess();

        void onPayError(String error);
    }

    public static class PayProduct
    {
        /**
         * The constructor copies the caller's entries into this list, so later changes to the
         * caller's list don't affect it, and a null argument leaves it empty.
         */
        public final ArrayList<String> orderId = new ArrayList<>();
        public String payNo;
        public String price;
        public String subject;
        public String body;
        public static final int MAX_SUBJECT_LENGTH = 30;
        public static final int MAX_BODY_LENGTH = 250;

        public PayProduct(String no, String price, String subject, String body, ArrayList<String> orderId)
        {
            this.payNo = no;
            this.price = price;
            this.subject = subject;
            this.body = body;
            if (orderId != null)
            {
                this.orderId.addAll(orderId);
            }
        }


        /**
         * First strips XML special characters, then percent-encodes with Uri.encode, and null
         * gives "". For example, "a&b c" becomes "ab c" and then "ab%20c".
         */
        public static String encodeUrl(String s)
        {
            if (s == null)
            {
                return "";
            }
            String t = Uri.encode(removeXmlChar(s));
            return t;
        }

        /**
         * Deletes rather than escapes each of & < > ' " and backslash, and null or empty input
         * gives "". For example, "<Tom's>" becomes "Toms".
         */
        public static String removeXmlChar(String s)
        {
            if (TextUtils.isEmpty(s))
            {
                return "";
            }
            String t = s;
            t = t.replace("&", "");
            t = t.replace("<", "");
            t = t.replace(">", "");
            t = t.replace("'", "");
            t = t.replace("\"", "");
            t = t.replace("\\", "");
            return t;
        }
    }

    public static synchronized boolean isLocalPaid(String orderId)
    {
        if (TextUtils.isEmpty(orderId) || PaidOrders.isEmpty())
        {
            return false;
        }

        // The first entry with a matching id that is still inside its time window decides; expired
        // entries are skipped but left in the list.
        for (PaidOrder o : PaidOrders)
        {
            if (orderId.equals(o.orderId) && !o.isOutTime())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every entry with this id, duplicates included. Matches are collected first and
     * removed afterwards, because removing while the for-each loop iterates would throw
     * ConcurrentModificationException.
     */
    public static synchronized void paidSuccess(String orderId)
    {
        if (TextUtils.isEmpty(orderId) || PaidOrders.isEmpty())
        {
            return;
        }
        ArrayList<PaidOrder> al = new ArrayList<PaidOrder>();
        for (PaidOrder o : PaidOrders)
        {
            if (orderId.equals(o.orderId))
            {
                al.add(o);
            }
        }
        PaidOrders.removeAll(al);
    }

    public static class PaidOrder
    {
        /**
         * 12 × 60 × 1000 = 720000 ms.
         */
        private static final long OUT_TIME = 12 * 60 * 1000;// 12分钟
        public String orderId;
        public long paidTime;

        public PaidOrder(String orderId)
        {
            this.orderId = orderId;
            this.paidTime = System.currentTimeMillis();
        }

        /**
         * The comparison is strict, so an order exactly 720000 ms old still counts as paid.
         */
        public boolean isOutTime()
        {
            return System.currentTimeMillis() - paidTime > OUT_TIME;
        }
    }

    public static void wxPay(int payType, Context context, PrepayModel prepayModel)
    {
        // Recorded before the request is sent, so isPayVip and isPayGoods describe this payment.
        PayOrderType = payType;
        PayReq req = new PayReq();
        req.appId = "YOUR_WECHAT_APP_ID";
        req.partnerId = "YOUR_WX_MCH_ID";
        // Prepay id, package, nonce, timestamp and signature are copied unchanged from
        // prepayModel, and a null prepayModel throws here before anything is sent.
        req.prepayId = prepayModel.getPrepayId();
        req.packageValue = prepayModel.getPackageX();
        req.nonceStr = prepayModel.getNonceStr();
        req.timeStamp = prepayModel.getTimeStamp();
        req.sign = prepayModel.getPaySign();

        IWXAPI iwxapi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        // The app id is registered with the WeChat API before the request is sent.
        iwxapi.registerApp("YOUR_WECHAT_APP_ID");
        iwxapi.sendReq(req);

    }


    public static void aliPay(int payType, Activity context, String orderInfo, AlipayListener listener)
    {
        PayOrderType = payType;
        try
        {
            // PayTask.payV2 blocks until the Alipay flow finishes, so it runs on its own thread
            // instead of the caller's; true asks the SDK to show its loading indicator.
            final Runnable payRunnable = () ->
            {// 构造PayTask 对象
                PayTask alipay = new PayTask(context);// 调用支付接口
                Map<String, String> result = alipay.payV2(orderInfo, true);

                PayResult payResult = new PayResult(result);
                Logger.d(TAG, payResult.toString());
                alipayParseResult(payResult.getResultStatus(), listener);
            };
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }
        catch (Exception e)
        {
            Logger.e(e);
            Utils.runMainThread(() -> listener.onPayError("异常!"));
        }
    }


    /**
     * Each branch posts to the main looper, so the listener always runs on the UI thread even
     * though this method is called from the pay thread. "9000" gives success, "8000" gives
     * in-progress, "6001" gives a cancel message, and any other code is passed through raw; for
     * example, "4000" calls onPayError("4000"). Null or empty status reports "无支付结果".
     */
    private static void alipayParseResult(final String resultStatus, final AlipayListener listener)
    {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        if (TextUtils.isEmpty(resultStatus))
        {
            mainHandler.post(() -> listener.onPayError("无支付结果"));
        }
        else if ("9000".equals(resultStatus))
        {
            mainHandler.post(listener::onPaySuccess);
        }
        else if ("8000".equals(resultStatus))
        {
            mainHandler.post(listener::onPayInProgress);
        }
        else
        {
            mainHandler.post(() ->
            {
                //“6001”取消
                if ("6001".equals(resultStatus))
                {
                    listener.onPayError("支付已取消");
                }
                else
                {
                    listener.onPayError(resultStatus);
                }
            });
        }
    }


}
