/*
 * Keeps the current user's account as a process-wide singleton and mirrors it into a private
 * preferences file. init must run first, because restore and every save go through the preferences
 * it opens. update and clear rewrite that file and then post an "ACCOUNT" event. The network
 * methods each build a Retrofit client against the same base URL and check connectivity first.
 * They report to the caller through a ListenerHelper, and only the profile refresh feeds its
 * result back into the stored account.
 */
package com.pririto.trans;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pririto.trans.bean.Event;
import com.pririto.trans.bean.SettingConfig;
import com.pririto.trans.server.ApiService;
import com.pririto.trans.server.BaseRequest;
import com.pririto.trans.server.DataListener;
import com.pririto.trans.server.ListenerHelper;
import com.pririto.trans.server.OkHttpUtil;
import com.pririto.trans.util.Logger;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 账号
 * 
 */
public class AccountManager {
	private final String TAG = "AccountManager";
	private static final String KEY_userid = "userid";
	private static final String KEY_xmid = "xmid";
	private static final String KEY_session = "session";
	private static final String KEY_tel = "tel";
	private static final String KEY_unionid = "unionid";
	private static final String KEY_niname = "niname";
	private static final String KEY_ismember = "ismember";
	private static final String KEY_usertype = "usertype";
	private static final String KEY_starttime = "starttime";
	private static final String KEY_endtime = "endtime";
	/**
	 * Null means nobody is logged in.
	 */
	private Account userInfo;
	/**
	 * Set before a profile request is queued and cleared on every completion or setup failure; it
	 * only suppresses refreshes that have no listener.
	 */
	private boolean mIsLoading;
	
	private SharedPreferences mSettings;
	
	private static AccountManager instance;
	
	private AccountManager() {
		
	}
	
	/**
	 * The second null check inside the lock stops two racing first callers from each building an
	 * instance.
	 */
	public static AccountManager getInstance() {
		if (instance != null) {
			return instance;
		}
		synchronized (AccountManager.class) {
			if (instance == null) {
				instance = new AccountManager();
			}
		}
		return instance;
	}
	
	/**
	 * Returns this so it can be chained, as in getInstance().init(context).
	 */
	public AccountManager init(Context context) {
		mSettings = context.getSharedPreferences("android.translate.xuedianba.account", Context.MODE_PRIVATE);
		initLoginInfo();
		return this;
	}

	/**
	 * An account is restored only when both user id and session are non-empty. Otherwise userInfo
	 * is left as it was, and missing int fields default to 0.
	 */
	private void initLoginInfo() {
	     if (mSettings != null) {
			String userId = mSettings.getString(KEY_userid, null);
			String secretKey = mSettings.getString(KEY_session, null);
			if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(secretKey)) {
				String xmid = mSettings.getString(KEY_xmid, null);
				String tel = mSettings.getString(KEY_tel, null);
				String unionId = mSettings.getString(KEY_unionid, null);
				String niname = mSettings.getString(KEY_niname, null);
				int ismember = mSettings.getInt(KEY_ismember, 0);
				int usertype = mSettings.getInt(KEY_usertype, 0);
				String starttime = mSettings.getString(KEY_starttime, null);
				String endtime = mSettings.getString(KEY_endtime, null);
				userInfo = new Account(userId, xmid, secretKey, tel, unionId, niname, ismember, usertype, starttime, endtime);
			}
		}		
	}
	
	/**
	 * Logging out wipes the whole file. Otherwise all ten keys are rewritten, with membership
	 * stored as 1 or 0.
	 */
	private void setUserInfoToLocal() {
		if (userInfo == null) {
			mSettings.edit()
			.clear().apply();
		} else {
			mSettings.edit()
			.putString(KEY_userid, userInfo.getUserId())
			.putString(KEY_xmid, userInfo.getXmid())
			.putString(KEY_session, userInfo.getUserSecretKey())
			.putString(KEY_tel, userInfo.getTel())
			.putString(KEY_unionid, userInfo.getUnionId())
			.putString(KEY_niname, userInfo.getNickname())
			.putInt(KEY_ismember, userInfo.isVip() ? 1 : 0)
			.putInt(KEY_usertype, userInfo.getUserType())
			.putString(KEY_starttime, userInfo.getVipStartTime())
			.putString(KEY_endtime, userInfo.getVipEndTime())
			.apply();
		}
	}
	
	
	/**
	 * If the new account has no secret key but the same user id as the current one, the old key is
	 * copied in. With a different id, the empty key is saved as is, so the next init will not
	 * restore that account. Passing null acts like clear().
	 */
	public synchronized void update(Account userInfo) {
	       // 保存秘钥
		if (userInfo != null
				&& TextUtils.isEmpty(userInfo.getUserSecretKey())) {
			if (this.userInfo != null
					&& this.userInfo.getUserId() != null
					&& this.userInfo.getUserId().equals(
							userInfo.getUserId())) {
				userInfo.setUserSecretKey(this.userInfo
						.getUserSecretKey());
			}
		}
		this.userInfo = userInfo;
		setUserInfoToLocal();
		Event.post(new Event("ACCOUNT"));
	}
	
	public synchronized void clear() {
		userInfo = null;
		setUserInfoToLocal();
		Event.post(new Event("ACCOUNT"));
	}
	
	public String getUserId() {
		return userInfo == null ? null : userInfo.getUserId();
	}

	public String getUserSecretKey() {
		return userInfo == null ? null : userInfo.getUserSecretKey();
	}

	/**
	 * 查询手机号绑定
	 */
	public static void getPhoneState(final String tel, final DataListener<DataHelper.PhoneState> listener) {
		// Offline requests fail at once with code -1 and never call onStart.
		final ListenerHelper<DataHelper.PhoneState> listenerHelper = new ListenerHelper<>(listener);

		if (!BaseApplication.isNetOk()) {
			listenerHelper.onError(-1, "无法访问到网络!");
			return;
		}
			
		try {
			listenerHelper.onStart();

			// A new Retrofit instance and service are built on every call, sharing the OkHttp
			// client from OkHttpUtil.
			Retrofit retrofit = new Retrofit.Builder()
			.baseUrl("https://api.translator.example/")
			.addConverterFactory(GsonConverterFactory.create())
			.client(OkHttpUtil.client())
			.build();
			ApiService apiService = retrofit.create(ApiService.class);
		
			Map<String, Object> params = DataHelper.createBaseParamMap();
			params.put("tel", tel);

			Call<DataHelper.ResultData<DataHelper.PhoneState>> call = apiService.getPhoneState(params);

			call.enqueue(new Callback<DataHelper.ResultData<DataHelper.PhoneState>>() {
				@Override
				public void onResponse(Call<DataHelper.ResultData<DataHelper.PhoneState>> call, Response<DataHelper.ResultData<DataHelper.PhoneState>> response) {
					try {
						DataHelper.ResultData<DataHelper.PhoneState> ret = response.body();
						// The body is handed on as is and is null for unsuccessful HTTP responses.
						listenerHelper.onResult(ret);
					} catch (Exception e) {
						e.printStackTrace();
						listenerHelper.onError(-1, "出错了!");
					}
				}

				@Override
				public void onFailure(Call<DataHelper.ResultData<DataHelper.PhoneState>> call, Throwable t) {
					t.printStackTrace();
					listenerHelper.onError(-1, "出错了!");
				}
		     });
		} catch (Exception e) {
			// Exceptions while building or queuing the request report the same generic error as a
			// failed call.
			e.printStackTrace();
			listenerHelper.onError(-1, "出错了!");
		}
	}
	
	/**
	 * 获取当前登录用户信息
	 */
	public Account getAccount() {
		return userInfo;
	}
	
	public boolean isVip() {
		return userInfo != null && userInfo.isVip();
	}

	/**
	 * 更新用户信息
	 */
	public void updateUserInfo() {
		updateUserInfo(null);
	}
	
	/**
	 * Checks run in order: logged in, then network, then the in-flight guard. Only the first two
	 * tell a listener why nothing happened.
	 */
	public void updateUserInfo(final DataListener<Account> listener) {
		if (userInfo == null || TextUtils.isEmpty(userInfo.getUserId())) {
			if (listener != null) {
				listener.onError(-1, "请登录!");
			}
			return;
		}

		if (!BaseApplication.isNetOk()) {
			if (listener != null) {
				listener.onError(-1, "无法连接到网络!");
			}
			return;
		}
		
		// A listener-less refresh is dropped while one is running. A call with a listener always
		// sends a new request.
		if (mIsLoading && listener == null) {
			return;
		}
		
		mIsLoading = true;
		
		final ListenerHelper<Account> listenerHelper = new ListenerHelper<>(listener);
		

		try {
			Retrofit retrofit = new Retrofit.Builder()
					.baseUrl("https://api.translator.example/")
					.addConverterFactory(GsonConverterFactory.create())
					.client(OkHttpUtil.client())
					.build();
			ApiService apiService = retrofit.create(ApiService.class);
		
			Map<String, Object> params = DataHelper.createBaseParamMap();

			SettingConfig.getInstance().addDeviceInfo(params);

			// Parameters, including device info, are wrapped by BaseRequest.create. The reply's
			// data is a string that is decoded into an Account below.
			Call<DataHelper.ResultData<String>> call = apiService.getUserInfo(BaseRequest.create(null, params));

			call.enqueue(new Callback<DataHelper.ResultData<String>>() {
				@Override
				public void onResponse(Call<DataHelper.ResultData<String>> call, Response<DataHelper.ResultData<String>> response) {
					// The loop body runs once; return leaves it early.
					do {
						mIsLoading = false;
						DataHelper.ResultData<String> ret = response.body();
						if (ret == null) {
							// A missing body is reported with code 1, while transport failures use
							// -1.
							listenerHelper.onError(1, "数据为空");
							return;
						}

						try {
							DataHelper.ResultData<Account> newRet = new DataHelper.ResultData<>(ret.code, ret.desc, BaseRequest.decode(ret.data, Account.class));

							// The listener is notified before the stored account is cleared or
							// replaced.
							listenerHelper.onResult(newRet);

							// An authorization failure logs the user out, a success stores the
							// decoded account through update, and any other code leaves local
							// state untouched.
							if (newRet.isAuthorizationFailed()) {
								// 授权失败 退出登录
								getInstance().clear();
							} else if (newRet.isSuccess()) {
								getInstance().update(newRet.data);
							} 

						} catch (Exception e) {
							Logger.e(TAG, "获取用户信息异常", e);
							listenerHelper.onError(1, "数据异常");
						}

					} while (false);				
						
				}

				@Override
				public void onFailure(Call<DataHelper.ResultData<String>> call, Throwable t) {
					t.printStackTrace();
					mIsLoading = false;
					listenerHelper.onError(-1, "出错了");
				}
		     });
		} catch (Exception e) {
			e.printStackTrace();
			mIsLoading = false;
			listenerHelper.onError(-1, "出错了");
		}
	}
	
	/**
	 * Validation runs before onStart: user id, then a positive product id and non-empty price,
	 * then network. For example, productid 0 fails with code -1.
	 */
	public static void createVipOrder(final String userid, final int productid, final String price, final DataListener<String> listener) {
		final ListenerHelper<String> listenerHelper = new ListenerHelper<>(listener);
		
		if (TextUtils.isEmpty(userid)) {
			listenerHelper.onError(-1, "用户未登录!");
			return;
		}
		
		if (productid <=0 || TextUtils.isEmpty(price)) {
			listenerHelper.onError(-1, "商品信息错误!");
			return;
		}
		
		if (!BaseApplication.isNetOk()) {
			listenerHelper.onError(-1, "无法访问到网络!");
			return;
		}
			
		try {
			listenerHelper.onStart();

			Retrofit retrofit = new Retrofit.Builder()
					.baseUrl("https://api.translator.example/")
					.addConverterFactory(GsonConverterFactory.create())
					.client(OkHttpUtil.client())
					.build();
			ApiService apiService = retrofit.create(ApiService.class);
		
			Map<String, Object> params = DataHelper.createBaseParamMap();
			params.put("productid", productid);
			params.put("price", price);
			SettingConfig.getInstance().addDeviceInfo(params);

			Call<DataHelper.ResultData<String>> call = apiService.createOrder(BaseRequest.create(null, params));

			call.enqueue(new Callback<DataHelper.ResultData<String>>() {
				@Override
				public void onResponse(Call<DataHelper.ResultData<String>> call, Response<DataHelper.ResultData<String>> response) {
					DataHelper.ResultData<String> retOrder = response.body();
					// The order data is passed on undecoded, and the body may be null.
					listenerHelper.onResult(retOrder);
				}

				@Override
				public void onFailure(Call<DataHelper.ResultData<String>> call, Throwable t) {
					t.printStackTrace();
					listenerHelper.onError(-1, "出错了!");
				}
		     });
		} catch (Exception e) {
			e.printStackTrace();
			listenerHelper.onError(-1, "出错了!");
		}
	}
}
