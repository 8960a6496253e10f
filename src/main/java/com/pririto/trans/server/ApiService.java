/*
 * Declares the app's HTTP endpoints for Retrofit, which generates the implementation at runtime;
 * each method returns a Call that sends one request when executed or enqueued. Endpoints take one
 * of two shapes. Form-encoded POSTs turn their @FieldMap entries into form fields, while v2 POSTs
 * send a single BaseRequest body carrying an action and a Base64 payload. Most responses come
 * wrapped in DataHelper.ResultData, which ListenerHelper.onResult splits into success or error.
 * The two translation calls return TransResult directly, and downloadSync returns the raw
 * ResponseBody.
 */
package com.pririto.trans.server;

import com.pririto.trans.Account;
import com.pririto.trans.DataHelper;
import com.pririto.trans.DeleteState;
import com.pririto.trans.TransResult;
import com.pririto.trans.bean.Update;
import com.pririto.trans.speech.SpeechFile;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface ApiService {


    /**
     * 选购产品列表
     **/
    @FormUrlEncoded
    @POST("api/service/productlist")
    Call<DataHelper.ResultData<ArrayList<DataHelper.Product>>> getProducts(@FieldMap Map<String, Object> fields);

    /**
     * 创建会员订单
     **/
    @POST("api/service/v2/MakeMemberOrder")
    Call<DataHelper.ResultData<String>> createOrder(@Body BaseRequest request);

    /**
     * 会员信息
     **/
    @FormUrlEncoded
    @POST("api/service/MemberInfo")
    Call<DataHelper.ResultData<Account.VipInfo>> getVipInfo(@FieldMap Map<String, Object> fields);


    /**
     * 广告配置
     **/
    @FormUrlEncoded
    @POST("api/service/ThirdAd")
    Call<DataHelper.ResultData<DataHelper.AdConfig>> adConfig(@FieldMap Map<String, Object> fields);

    /**
     * 短信验证码
     **/
    @FormUrlEncoded
    @POST("api/service/VerifySmsCode")
    Call<DataHelper.ResultData<Account>> verifySmsCode(@FieldMap Map<String, Object> fields);

    /**
     * 请求支付宝支付预处理参数
     **/
    @POST("api/service/v2/AlipayOrder")
    Call<DataHelper.ResultData<String>> getAlipayPrepayInfo(@Body BaseRequest request);

    /**
     * 请求支付预处理参数
     **/
    @POST("api/service/v2/Unifiedorder")
    Call<DataHelper.ResultData<String>> getPrepayInfo(@Body BaseRequest request);

    @FormUrlEncoded
    @POST("api/service/sysconfig")
    Call<DataHelper.ResultData<DataHelper.SysConfig>> sysConfig(@FieldMap Map<String, Object> fields);

    /**
     * 检测版本更新
     **/
    @FormUrlEncoded
    @POST("api/service/version")
    Call<DataHelper.ResultData<Update>> checkUpdate(@FieldMap Map<String, Object> fields);

    /**
     * 服务端语音识别
     **/
    @FormUrlEncoded
    @POST("api/service/SpeechFile")
    Call<DataHelper.ResultData<SpeechFile>> speechFile(@FieldMap Map<String, Object> fields);

    /**
     * 百度翻译
     */
    @FormUrlEncoded
    @POST("/api/trans/vip/translate")
    Call<TransResult> baiduTrans(@FieldMap Map<String, Object> fields);

    /**
     * 翻译
     **/
    @FormUrlEncoded
    @POST("api/service/TransBaiduRequest")
    Call<TransResult> trans(@FieldMap Map<String, Object> fields);

    /**
     * 手机号号码是否存在
     **/
    @FormUrlEncoded
    @POST("api/service/IsTelExist")
    Call<DataHelper.ResultData<DataHelper.PhoneState>> getPhoneState(@FieldMap Map<String, Object> fields);

    /**
     * 删除账号时检查手机
     **/
    @FormUrlEncoded
    @POST("api/service/DeleteAccountCheckTel")
    Call<DataHelper.ResultData<DataHelper.PhoneState>> checkTelForDeleteAccount(@FieldMap Map<String, Object> fields);


    /**
     * 检查删除账号状态
     **/
    @FormUrlEncoded
    @POST("api/service/DeleteAccountCheckState")
    Call<DataHelper.ResultData<DeleteState>> getDeleteAccountState(@FieldMap Map<String, Object> fields);

    /**
     * 登录
     **/
    @POST("api/service/v2/login")
    Call<DataHelper.ResultData<String>> login(@Body BaseRequest request);

    /**
     * 免密登录
     **/
    @POST("api/service/v2/freelogin")
    Call<DataHelper.ResultData<String>> freeLogin(@Body BaseRequest request);

    /**
     * 合作伙伴登录
     **/
    @POST("api/service/v2/speciallogin")
    Call<DataHelper.ResultData<String>> partnerLogin(@Body BaseRequest request);

    /**
     * 注册
     **/
    @POST("api/service/v2/TelRegister")
    Call<DataHelper.ResultData<String>> register(@Body BaseRequest request);

    /**
     * 绑定账号
     **/
    @POST("api/service/v2/bindAccount")
    Call<DataHelper.ResultData<String>> bindAccount(@Body BaseRequest request);


    /**
     * 绑定手机
     **/
    @POST("api/service/v2/bindtel")
    Call<DataHelper.ResultData<String>> bindTel(@Body BaseRequest request);

    /**
     * 设置密码
     **/
    @POST("api/service/v2/ResetXmPassword")
    Call<DataHelper.ResultData<String>> setPwd(@Body BaseRequest request);


    /**
     * 重置密码
     **/
    @POST("api/service/v2/ResetPassword")
    Call<DataHelper.ResultData<String>> resetPassword(@Body BaseRequest request);

    /**
     * 下载文件
     **/
    @Streaming
    @GET
    Call<ResponseBody> downloadSync(@Url String url);

    /**
     * 个人信息
     **/
    @POST("api/service/v2/personalInfo")
    Call<DataHelper.ResultData<String>> personalInfo(@Body BaseRequest request);

    /**
     * 获取用户信息
     **/
    @POST("api/service/v2/userinfo")
    Call<DataHelper.ResultData<String>> getUserInfo(@Body BaseRequest request);
}
