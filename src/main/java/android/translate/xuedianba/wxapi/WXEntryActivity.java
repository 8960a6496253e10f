/*
 * Receives callbacks from the WeChat SDK: the launch intent, and any later one, is handed to an
 * IWXAPI, which calls back onReq or onResp on this activity. onResp acts only on login (SendAuth)
 * responses. A failed result code or an empty auth code is reported to ShareHelper as a login
 * error, and a valid code is passed to ShareHelper to start login. The api field is created in
 * onCreate and reused in onNewIntent, so onCreate must run first, and each non-null callback
 * finishes the activity.
 */
package android.translate.xuedianba.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.pririto.trans.util.Logger;
import com.pririto.trans.util.ShareHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调Activity
 */
public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";

    /**
     * Null until onCreate creates it; onNewIntent depends on it already being set.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 传递activity
        api = WXAPIFactory.createWXAPI(this, "", false);
        // Errors thrown while the SDK parses the incoming intent are caught here, so they do not
        // propagate out of onCreate.
        try {
            Intent intent = getIntent();
            api.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see this newest intent, not the
        // one from the first launch.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    public void onGetMessageFromWXReq(WXMediaMessage msg) {
        // 应用收到从微信传过来的消息
        Logger.w(TAG,"onGetMessageFromWXReq");
        // Starts this app's own launcher entry, so a message arriving from WeChat brings the app
        // up.
        Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(getPackageName());
        startActivity(iLaunchMyself);
    }

    public void onShowMessageFromWXReq(WXMediaMessage msg) {
        Logger.w(TAG,"onShowMessageFromWXReq");
        if (msg != null && msg.mediaObject instanceof WXAppExtendObject) {
            WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
        }
    }

    // 微信发送的请求将回调至onReq方法
    @Override
    public void onReq(BaseReq req) {
        // A null request returns before finish(), so the activity stays open.
        if(req == null) {
            return;
        }

        Logger.i(TAG, "onReq:" + "type=" + req.getType()
                + ",transaction=" + req.transaction
                + ",openId=" + req.openId);
        finish();
    }

    // 第三方向微信终端发送一个消息，并触发了微信外壳的程序回调接口时，调用此回调
    @Override
    public void onResp(BaseResp resp) {
        if(resp == null) {
            return;
        }

        Logger.i(TAG, "onResp:"
                + "type=" + resp.getType()
                + ",transaction=" + resp.transaction
                + ",openId=" + resp.openId
                + ",errCode=" + resp.errCode
                + ",errStr=" + resp.errStr);

        String result = "";
        switch (resp.errCode){
            case BaseResp.ErrCode.ERR_OK:
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                break;
        }

        // Other response types skip this block and only reach the finish() at the end.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
                ShareHelper.onWeChatLoginError(result);
                finish();
                return;
            }

            // The type check above is what makes this cast to the auth response valid.
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            Logger.i(TAG, "authResp, code:" + authResp.code + ",state:" + authResp.state
                    + ",url:" + authResp.url + ",lang:" + authResp.lang + ",country:" + authResp.country);

            // An OK result with an empty code is still treated as a failed login.
            if (TextUtils.isEmpty(authResp.code)){
                ShareHelper.onWeChatLoginError("");
            } else {
                // 发起登录请求
                ShareHelper.onWeChatLogin(authResp.code);
            }
        }
        finish();
    }
}
