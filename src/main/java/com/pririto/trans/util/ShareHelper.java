/*
 * Runs WeChat sign-in, text sharing through the system chooser, and mini-program launch for the
 * app. One WeChat API handle is kept in the static api field: isWeChatInstalled creates it on
 * first use and unregisterWeChat clears it. Login needs calls in order: loginWeChat stores the
 * listener and sends the auth request, then the holder of the result calls onWeChatLogin with a
 * code or onWeChatLoginError. onWeChatLogin exchanges the code for a token, then for the user
 * profile, on a background thread. All listener callbacks are posted through the main-looper
 * handler.
 */
package com.pririto.trans.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ShareHelper {
    protected static final String TAG = ShareHelper.class.getSimpleName();
    /**
     * Bound to the main looper so every AuthListener callback reaches the UI thread, whichever
     * thread produced the result.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared by isWeChatInstalled and loginWeChat; it is created with the first wxappid passed in
     * and keeps it until unregisterWeChat sets it back to null.
     */
    private static IWXAPI api;

    /**
     * Also the point where api is lazily created and registered, so loginWeChat depends on calling
     * this first. Any exception from the installed check is logged and reported as not installed.
     */
    public static boolean isWeChatInstalled(Context context, String wxappid) {

        if (api == null) {
            api = WXAPIFactory.createWXAPI(context, wxappid);
            api.registerApp(wxappid);
        }
        boolean has = false;
        try {
            has = api.isWXAppInstalled();
        } catch (Exception e) {
            Logger.e(e);
        }
        return has;
    }

    /**
     * Set by loginWeChat and read again when each result arrives, so releaseLogin before then
     * silences all later callbacks.
     */
    private static AuthListener authListener;

    //微信登录
    public static void loginWeChat(Context context, String wxappid, final AuthListener listener) {
        // The install check also guarantees api is non-null before sendReq below.
        if (!isWeChatInstalled(context, wxappid)) {
            listener.onError("微信未安装!");
            return;
        }
        authListener = listener;
//发送授权登录信息给微信app
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The current time in milliseconds gives each request a distinct state value.
        req.state = String.valueOf(System.currentTimeMillis());
        // sendReq only hands the request to WeChat, and the result is merely logged. The outcome
        // comes back later through onWeChatLogin or onWeChatLoginError.
        boolean res = api.sendReq(req);
        Logger.i(TAG, "sendReq:" + res);
    }

    public static void releaseLogin() {
        authListener = null;
    }

    /**
     * Every method is invoked on the main thread through handler. onStart fires once the code
     * arrives, followed by exactly one of onComplete or onError. onCancel is not invoked anywhere
     * in this class.
     */
    public interface AuthListener {
        void onStart();

        void onComplete(WeChatUserInfo userInfo);

        void onError(String err);

        void onCancel();
    }

    /**
     * Nulling api makes the next isWeChatInstalled call create and register a fresh handle,
     * possibly with a different app id.
     */
    public static void unregisterWeChat(Context context, String wxappid) {
        if (api != null) {
            api.unregisterApp();
            api = null;
        }
    }


    public static void onWeChatLoginError(String err) {
        AuthListener listener = authListener;
        if (listener != null) {
            handler.post(() -> listener.onError(err));
        }
    }

    /**
     * The listener is captured now for onStart but read again on the worker thread. A releaseLogin
     * during the network calls therefore suppresses the final result.
     */
    public static void onWeChatLogin(String code) {
        AuthListener listener = authListener;
        if (listener != null) {
            handler.post(listener::onStart);
        }
        try {
            // Both HTTP requests block, so they run off the main thread. The surrounding try only
            // covers creating and starting the thread, not failures inside it.
            new Thread(() -> {
                WeChatToken token = getWeChatToken(code);
                // A token without access_token or openid takes the same error path as a failed
                // request.
                if (token != null && !TextUtils.isEmpty(token.access_token) && !TextUtils.isEmpty(token.openid)) {
                    WeChatUserInfo ui = getWeChatUserInfo(token.access_token, token.openid);
                    AuthListener l = authListener;
                    if (ui == null) {
                        if (l != null) {
                            handler.post(() -> l.onError("获取数据失败"));
                        }
                    } else {
                        if (l != null) {
                            handler.post(() -> l.onComplete(ui));
                        }
                    }
                } else {
                    AuthListener l = authListener;
                    if (l != null) {
                        handler.post(() -> l.onError("获取数据失败"));
                    }
                }
            }).start();
        } catch (Exception e) {
            Logger.e(e);
            AuthListener l = authListener;
            if (l != null) {
                handler.post(() -> l.onError("获取数据失败"));
            }
        }
    }

    /**
     * Gson names are declared, but getWeChatToken fills this by hand. Only openid and access_token
     * are set, so expires_in stays 0 and the other strings stay null.
     */
    public static class WeChatToken {
        @SerializedName("access_token")
        private String access_token;
        @SerializedName("expires_in")
        private int expires_in;
        @SerializedName("refresh_token")
        private String refresh_token;
        @SerializedName("openid")
        private String openid;
        @SerializedName("scope")
        private String scope;
        @SerializedName("unionid")
        private String unionid;

        public String getAccess_token() {
            return access_token;
        }

        public void setAccess_token(String access_token) {
            this.access_token = access_token;
        }

        public int getExpires_in() {
            return expires_in;
        }

        public void setExpires_in(int expires_in) {
            this.expires_in = expires_in;
        }

        public String getRefresh_token() {
            return refresh_token;
        }

        public void setRefresh_token(String refresh_token) {
            this.refresh_token = refresh_token;
        }

        public String getOpenid() {
            return openid;
        }

        public void setOpenid(String openid) {
            this.openid = openid;
        }
    }

    /**
     * openid and access_token are copied from the token request rather than the profile response.
     * Missing profile fields become empty strings.
     */
    public static class WeChatUserInfo {
        @SerializedName("openid")
        public String openid;
        @SerializedName("access_token")
        public String access_token;
        @SerializedName("unionid")
        public String unionid;
        @SerializedName("headimgurl")
        public String headimgurl;
        @SerializedName("nickname")
        public String nickname;
    }

    /**
     * Exchanges an authorization code for an access token and openid, and returns null when the
     * request fails or the response cannot be parsed.
     */
    private static WeChatToken getWeChatToken(String code) {
        String myURL = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                "YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET", code);
        String responseMsg = null;

        HttpsURLConnection myURLConnection = null;
        try {
            URL realURL = new URL(myURL);
            myURLConnection = (HttpsURLConnection) realURL.openConnection();
            myURLConnection.setAllowUserInteraction(false);
            myURLConnection.setInstanceFollowRedirects(true);
            myURLConnection.setRequestMethod("GET");
            myURLConnection.connect();
            int responseCode = myURLConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = myURLConnection.getInputStream();
                // The body is read as ISO-8859-1, which maps every byte to exactly one char, so no
                // bytes are lost before JSON parsing.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 1024);
                String line;
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    // Each line gets a newline back, which leaves the JSON content unchanged.
                    sb.append(line).append("\n");
                }
                in.close();
                responseMsg = sb.toString();
            } else {
                // A non-200 status leaves responseMsg null, so the method returns null below.
                Logger.e(TAG, "错误:" + responseCode);
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        if (TextUtils.isEmpty(responseMsg)) return null;
        try {
            JSONObject obj = new JSONObject(responseMsg);
            WeChatToken token = new WeChatToken();
            // getString throws when the key is absent, so an error reply without openid ends in
            // the catch and yields null.
            token.setOpenid(obj.getString("openid"));
            token.setAccess_token(obj.getString("access_token"));
            return token;
        } catch (Exception e) {
            Logger.e(e);
        }
        return null;
    }

    /**
     * Fetches the profile for the given token and openid and returns null on any failure.
     */
    private static WeChatUserInfo getWeChatUserInfo(String access_token, String openid) {
        String myURL = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",
                access_token, openid);
        String responseMsg = null;

        HttpsURLConnection myURLConnection = null;
        try {
            URL realURL = new URL(myURL);
            myURLConnection = (HttpsURLConnection) realURL.openConnection();
            myURLConnection.setAllowUserInteraction(false);
            myURLConnection.setInstanceFollowRedirects(true);
            myURLConnection.setRequestMethod("GET");
            myURLConnection.connect();
            int responseCode = myURLConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = myURLConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 1024);
                String line;
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                in.close();
                responseMsg = sb.toString();
                Logger.i(TAG, responseMsg);
            } else {
                Logger.e(TAG, "错误:" + responseCode);
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        if (TextUtils.isEmpty(responseMsg)) return null;
        try {
            JSONObject obj = new JSONObject(responseMsg);
            WeChatUserInfo info = new WeChatUserInfo();
            info.openid = openid;
            info.access_token = access_token;
            // optString returns "" instead of throwing, so a missing unionid or headimgurl still
            // produces a result.
            info.unionid = obj.optString("unionid");
            info.headimgurl = obj.optString("headimgurl");
            String charset_code = Utils.getCharsetCode(obj.optString("nickname"));
            // The nickname's chars are turned back into bytes using the charset that
            // Utils.getCharsetCode reports, then decoded as UTF-8. The body was read as
            // ISO-8859-1, so this is where multi-byte text is rebuilt. An unsupported charset name
            // throws and returns null for the whole profile.
            info.nickname = new String(obj.optString("nickname").getBytes(charset_code), "UTF-8");
            return info;
        } catch (Exception e) {
            Logger.e(e);
        }
        return null;
    }

    /**
     * SOURCE retention means the annotation is dropped at compile time, and only the MIME-type
     * constants are used at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ShareContentType {
        String TEXT = "text/plain";
        String IMAGE = "image/*";
        String AUDIO = "audio/*";
        String VIDEO = "video/*";
        String File = "*/*";
    }

    public static void shareToOther(final Activity context, final String title, String text) {
        if (context == null) return;
        try {
            // Empty or null text becomes a single space, so the share intent always carries some
            // EXTRA_TEXT.
            if (TextUtils.isEmpty(text)) text = " ";
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(ShareContentType.TEXT);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            // The title serves both as the subject extra and as the chooser heading. A failure to
            // launch is printed and not rethrown.
            context.startActivity(Intent.createChooser(shareIntent, title));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开小程序页面
     *
     * @param context
     * @param userName    小程序的原始ID
     * @param miniApppath 拉起小程序页面的可带参路径，不填默认拉起小程序首页
     */
    public static void gotoMiniApp(Context context, String userName, String miniApppath) {
        if (context == null || TextUtils.isEmpty(userName)) return;
        // This creates a separate, unregistered handle on every call. It never touches the static
        // api field, so it needs no prior isWeChatInstalled call.
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName; // 填小程序原始id
        req.path = miniApppath;                  //拉起小程序页面的可带参路径，不填默认拉起小程序首页
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
        api.sendReq(req);
    }
}
