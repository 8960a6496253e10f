/*
 * Builds the common request parameters and sends the translation and system-config requests
 * through a Retrofit ApiService created per call; it also declares the Gson reply types.
 * Translation chooses the Baidu endpoint or the server endpoint from sTransType, which
 * updateTransType sets. Each raw TransResult is converted into ResultData<TransInfo>, so callers
 * see one code/desc/data shape. A 401 from translation clears the current account after the
 * listener has been told of the error.
 */
package com.pririto.trans;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.translate.xuedianba.BuildConfig;

import com.google.gson.annotations.SerializedName;
import com.pririto.trans.bean.SettingConfig;
import com.pririto.trans.server.ApiService;
import com.pririto.trans.server.OkHttpUtil;
import com.pririto.trans.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 服务端数据: 公共请求参数、翻译和系统配置请求，以及应答的数据结构
 */
public class DataHelper {
    private static final String TAG = "DataHelper";

    // 翻译类型: 1 使用百度翻译接口, 其他使用服务端翻译接口
    private static final int TRANS_TYPE_BAIDU = 1;
    /**
     * Starts at 0, so the server translation endpoint is used until updateTransType(1) is called.
     */
    private static int sTransType = 0;

    private static String sYoudaoApiUrl;

    /**
     * 应答结构: code 0 成功, 401 授权失效
     */
    public static class ResultData<T> {
        @SerializedName("code")
        public int code;
        @SerializedName("desc")
        public String desc;
        @SerializedName("data")
        public T data;

        public ResultData(int code, String desc, T data) {
            this.code = code;
            this.desc = desc;
            this.data = data;
        }

        public boolean isSuccess() {
            return code == 0;
        }

        public boolean isAuthorizationFailed() {
            return code == 401;
        }
    }

    public interface OnDataListener<T> {
        void onError(int code, String msg);

        void onSuccess(ResultData<T> data);
    }

    /**
     * 翻译结果: to 为服务端实际翻译的目标语言, srcTts/dstTts 为语音文件地址
     */
    public static class TransInfo {
        public String from;
        public String to;
        public String src;
        public String dst;
        public String srcTts;
        public String dstTts;
    }

    public static class DictInfo {
        public String inputword;
        public String content;
        public String voicecontent;
    }

    public static class Product implements Parcelable {
        @SerializedName("id")
        private int id;
        @SerializedName("price")
        private String price;
        @SerializedName("duration")
        private int duration;
        @SerializedName("pricefriendly")
        private String priceFriendly;

        /**
         * The read order must match writeToParcel exactly (id, price, duration, priceFriendly), or
         * the fields would be swapped.
         */
        protected Product(Parcel in) {
            id = in.readInt();
            price = in.readString();
            duration = in.readInt();
            priceFriendly = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(price);
            dest.writeInt(duration);
            dest.writeString(priceFriendly);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Product> CREATOR = new Creator<Product>() {
            @Override
            public Product createFromParcel(Parcel in) {
                return new Product(in);
            }

            @Override
            public Product[] newArray(int size) {
                return new Product[size];
            }
        };

        public int getId() {
            return id;
        }

        public String getPrice() {
            return price;
        }

        /**
         * 会员时长(月)
         */
        public int getDuration() {
            return duration;
        }

        public String getPriceFriendly() {
            return priceFriendly;
        }
    }

    /**
     * 手机号状态: exist 1 已注册
     */
    public static class PhoneState {
        @SerializedName("tel")
        public String tel;
        @SerializedName("exist")
        public int exist;
    }

    public static class AdConfig {
        @SerializedName("adhomeurl")
        private String adHomeUrl;
        @SerializedName("adshow")
        private int adShow;
        @SerializedName("adcloseshow")
        private int adCloseShow;
        @SerializedName("ttstype")
        private int ttsType;
        @SerializedName("transtype")
        private int transType;
        @SerializedName("adapkdownurl")
        private String adApkDownUrl;

        public String getAdHomeUrl() {
            return adHomeUrl;
        }

        public int getAdShow() {
            return adShow;
        }

        public int getAdCloseShow() {
            return adCloseShow;
        }

        public int getTtsType() {
            return ttsType;
        }

        public int getTransType() {
            return transType;
        }

        public String getAdApkDownUrl() {
            return adApkDownUrl;
        }
    }

    /**
     * ars/tts 为 TtsHelper.EngineType 组合值, click 1 为点击录音
     */
    public static class SysConfig {
        @SerializedName("ars")
        public int ars;
        @SerializedName("tts")
        public int tts;
        @SerializedName("click")
        public int click;
        @SerializedName("youdaourl")
        public String youdaoUrl;
        @SerializedName("cibaurl")
        public String cibaUrl;
    }

    /**
     * 每个请求都带的公共参数, 已登录时带上用户id和会话
     */
    public static Map<String, Object> createBaseParamMap() {
        // A new map is built on each call, so callers may add their own keys without affecting
        // other requests.
        Map<String, Object> map = new HashMap<>();
        map.put("platform", "android");
        map.put("version", BuildConfig.VERSION_CODE);
        map.put("deviceid", getDeviceId());
        String userId = AccountManager.getInstance().getUserId();
        String session = AccountManager.getInstance().getUserSecretKey();
        // userid and session are added only when both are non-empty; if either is missing, neither
        // is sent.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(session)) {
            map.put("userid", userId);
            map.put("session", session);
        }
        return map;
    }

    private static String getDeviceId() {
        // A stored id is preferred. Otherwise one is produced by DeviceIdHelper, but only after
        // the privacy agreement. The result is not saved here, and the method never returns null:
        // it falls back to an empty string.
        String deviceId = SettingConfig.getInstance().getXinmiDeviceId2();
        // 同意隐私政策之后才读取设备信息
        if (TextUtils.isEmpty(deviceId) && BaseActivity.IsAgreePrivacy && BaseApplication.getContext() != null) {
            deviceId = new DeviceIdHelper(BaseApplication.getContext()).getXinmiDeviceId();
        }
        return deviceId == null ? "" : deviceId;
    }

    private static ApiService createApiService() {
        // A new Retrofit instance is built on every call, using the client from
        // OkHttpUtil.client().
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.client())
                .build();
        return retrofit.create(ApiService.class);
    }

    /**
     * 获取系统配置, 成功后保存并更新语音引擎
     */
    public static void getSysConfig() {
        // Without a network this returns silently, and no callback runs.
        if (!BaseApplication.isNetOk()) {
            return;
        }
        try {
            Call<ResultData<SysConfig>> call = createApiService().sysConfig(createBaseParamMap());
            call.enqueue(new Callback<ResultData<SysConfig>>() {
                @Override
                public void onResponse(Call<ResultData<SysConfig>> call, Response<ResultData<SysConfig>> response) {
                    ResultData<SysConfig> ret = response.body();
                    if (ret != null && ret.isSuccess() && ret.data != null) {
                        // Only a successful reply that carries data is stored; any other reply
                        // leaves the saved configuration untouched.
                        SettingConfig.getInstance().setSysConfig(ret.data);
                    } else {
                        Logger.e(TAG, "getSysConfig: " + (ret == null ? "null" : ret.code + "," + ret.desc));
                    }
                }

                @Override
                public void onFailure(Call<ResultData<SysConfig>> call, Throwable t) {
                    Logger.e(TAG, "getSysConfig", t);
                }
            });
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    public static void updateTransType(int transType) {
        sTransType = transType;
    }

    /**
     * 翻译. 成功回调 onSuccess, 服务端错误和网络错误回调 onError; 回调可能在任意线程
     */
    public static void getTransInfo(String text, String from, String to, final OnDataListener<TransInfo> listener) {
        // When offline, onError(-1) runs synchronously on the calling thread and no request is
        // sent.
        if (!BaseApplication.isNetOk()) {
            listener.onError(-1, "无法连接到网络!");
            return;
        }
        try {
            Map<String, Object> params = createBaseParamMap();
            params.put("q", text);
            params.put("from", from);
            params.put("to", to);

            ApiService apiService = createApiService();
            // The endpoint is chosen at call time from sTransType; both endpoints return
            // TransResult, so the handling below is shared.
            Call<TransResult> call = sTransType == TRANS_TYPE_BAIDU
                    ? apiService.baiduTrans(params) : apiService.trans(params);
            call.enqueue(new Callback<TransResult>() {
                @Override
                public void onResponse(Call<TransResult> call, Response<TransResult> response) {
                    TransResult body = response.body();
                    // Retrofit gives a null body for non-2xx HTTP responses, and these are
                    // reported as -1.
                    if (body == null) {
                        listener.onError(-1, "出错了!");
                        return;
                    }
                    ResultData<TransInfo> ret = toResultData(body);
                    if (ret.isSuccess()) {
                        listener.onSuccess(ret);
                    } else {
                        // An empty server message is replaced by the default text.
                        listener.onError(ret.code, TextUtils.isEmpty(ret.desc) ? "出错了!" : ret.desc);
                        // 会话失效时清除当前账号, 同 ListenerHelper
                        if (ret.isAuthorizationFailed()) {
                            // The listener is told of the error first, and the account is cleared
                            // afterwards.
                            AccountManager.getInstance().clear();
                        }
                    }
                }

                @Override
                public void onFailure(Call<TransResult> call, Throwable t) {
                    Logger.e(TAG, "getTransInfo", t);
                    listener.onError(-1, "无法连接到网络!");
                }
            });
        } catch (Exception e) {
            Logger.e(e);
            // An exception while building the request is reported synchronously as -1.
            listener.onError(-1, "出错了!");
        }
    }

    /**
     * error_code 为空时为成功(0), 无法解析的错误码记为 -1
     */
    private static ResultData<TransInfo> toResultData(TransResult result) {
        // An empty or null errorCode means success. Otherwise the trimmed text is parsed: " 401 "
        // becomes 401, which marks an authorization failure, and "abc" becomes -1.
        int code = 0;
        if (!TextUtils.isEmpty(result.errorCode)) {
            try {
                code = Integer.parseInt(result.errorCode.trim());
            } catch (NumberFormatException e) {
                code = -1;
            }
        }
        // data stays null for every nonzero code. On success it is non-null even when the result
        // list is empty, in which case src, dst and the voice addresses stay null.
        TransInfo info = null;
        if (code == 0) {
            info = new TransInfo();
            info.from = result.from;
            info.to = result.to;
            // Only the first translation entry is copied; any later entries are dropped.
            if (result.result != null && !result.result.isEmpty() && result.result.get(0) != null) {
                TransResult.Tran tran = result.result.get(0);
                info.src = tran.src;
                info.dst = tran.dst;
                info.srcTts = tran.srcTts;
                info.dstTts = tran.dstTts;
            }
        }
        // errorMsg becomes desc even on success.
        return new ResultData<>(code, result.errorMsg, info);
    }

    /**
     * 有道词典接口前缀
     */
    public static void updateYoudaoApiUrl(String url) {
        sYoudaoApiUrl = url;
    }

    public static String getURLEncodeStr(String str) {
        // null gives "". UTF-8 is a standard charset, so the fallback that returns the raw text is
        // practically unreachable. For example, "a b" becomes "a+b".
        if (str == null) {
            return "";
        }
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.e(e);
            return str;
        }
    }
}
