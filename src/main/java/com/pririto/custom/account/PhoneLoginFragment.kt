/*
 * Shows a phone-number login form that asks the UMSMS SDK to send an SMS code, runs a resend
 * countdown and checks the entered code before handing the result to the host. SDK callbacks do
 * not change views themselves. They post numbered messages to mMyHandler, and onHandleMessage
 * turns those into button, loading and toast changes. A code request first posts
 * MESSAGE_SMS_SDK_REQUEST to disable the button. On success the countdown starts, and on failure
 * the button is enabled again unless a countdown is running. A verified login reaches the host
 * activity only if that activity implements OnPhoneLoginListen.
 */
package com.pririto.custom.account

import android.content.Context
import android.os.Bundle
import android.os.Message
import android.translate.xuedianba.R
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.pririto.trans.BaseFragment
import com.pririto.trans.bean.WeakHandler
import com.pririto.trans.util.Logger
import com.pririto.trans.util.StringUtils
import com.pririto.trans.util.Utils
import com.umeng.sms.UMSMS
import com.umeng.sms.listener.UMSMSCheckListener
import com.umeng.sms.listener.UMSMSCodeListener
import org.json.JSONObject

class PhoneLoginFragment : BaseFragment() {
    /**
     * Implemented by the host activity, which onAttach picks up. In this class only
     * onUmengPhoneLoginClick is called, with the SDK's raw JSON reply as ret.
     */
    interface OnPhoneLoginListen {
        fun onPhoneLoginClick(phone: String, code: String)
        fun onUmengPhoneLoginClick(phone: String, code: String, ret: String)
    }

    /**
     * Checked by onGetCodeClicked, which ignores taps while this is true.
     */
    private var mIsLoading = false
    private var listener: OnPhoneLoginListen? = null

    private var mPhoneEditView: EditText? = null
    private var mCodeEditView: EditText? = null
    private var mCodeBtn: TextView? = null

    /**
     * True from a successful code request until the countdown reaches zero. Tick messages that
     * arrive while it is false do nothing.
     */
    private var mIsTimeCount = false
    /**
     * Seconds left before a new code may be requested, counted down from WAITING_TIME.
     */
    private var mTickCount = 0

    private var mIsSdkInit = false

    private var mTitleView: TextView? = null
    private var mDescView: TextView? = null
    private var mConfirmView: TextView? = null

    /**
     * SDK callbacks post here instead of changing views directly, so their UI work runs in
     * onHandleMessage.
     */
    private val mMyHandler = WeakHandler(this)

    /**
     * Default labels. setLabelText replaces them, and updateShowType copies them into the views
     * once those exist.
     */
    private var mTitle = "登录同声翻译超级版"
    private var mDesc = "未注册手机号验证后即可登录"
    private var mConfirm = "登录"

    fun updateShowType() {
        mTitleView?.text = mTitle
        mDescView?.text = mDesc
        mConfirmView?.text = mConfirm
    }

    /**
     * May be called before onCreateView. The views are still null then, so only the stored strings
     * change and bindView applies them later.
     */
    fun setLabelText(title: String, desc: String, confirm: String) {
        mTitle = title
        mDesc = desc
        mConfirm = confirm
        updateShowType()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stays null if the host does not implement the interface, and a verified code then goes
        // nowhere.
        listener = context as? OnPhoneLoginListen
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_phone_login, container, false)
        // initView must run before bindView, because bindView attaches listeners to the views that
        // initView finds.
        initView(view)
        bindView(view)
        initSMSSDK()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun initView(view: View) {
        mTitleView = view.findViewById<TextView>(R.id.txt_phone_login_title)
        mDescView = view.findViewById<TextView>(R.id.txt_phone_login_tip)
        mConfirmView = view.findViewById<TextView>(R.id.txt_phone_login)

        mPhoneEditView = view.findViewById<EditText>(R.id.phoneedit)
        Utils.setPhoneFilter(mPhoneEditView)

        mCodeBtn = view.findViewById<TextView>(R.id.btn_get_code)
        mCodeEditView = view.findViewById<EditText>(R.id.codeedit)
    }

    private fun bindView(view: View) {
        updateShowType()

        view.findViewById<View>(R.id.img_phone_login_back)?.
            setOnClickListener { onCloseClick() }

        mCodeBtn?.setOnClickListener {
            onGetCodeClicked()
        }

        mConfirmView?.setOnClickListener { onLoginClick(it) }
    }

    private fun onCloseClick() {
        // parentFragmentManager throws when the fragment is not attached, so a late tap is
        // ignored.
        if (!isAdded) {
            return
        }

        parentFragmentManager.beginTransaction().remove(this).commit()
    }

    private fun onLoginClick(v: View) {
        hideIME(v)

        // Unlike onGetCodeClicked, this only checks that the phone is not empty, not its format.
        val phone = mPhoneEditView?.text?.toString()
        val code = mCodeEditView?.text?.toString()
        if (phone.isNullOrEmpty()) {
            toast("手机号码不能为空!")
            return
        }

        if (code.isNullOrEmpty()) {
            toast("验证码不能为空!")
            return
        }

        // 登录同声
        showLoadingView()
        // A failure goes through the handler, so its toast and button reset run in
        // onHandleMessage. A check that is rejected without an SDK error says the code is wrong.
        commitVerificationCode(phone, code, object: OnVerifyCode {
            // Called directly from the SDK callback, not through the handler, with the full JSON
            // reply passed on to the host.
            override fun onSuccess(ret: String) {
                listener?.onUmengPhoneLoginClick(phone, code, ret)
            }

            override fun onFail(code: Int?, message: String?) {
                // A rejected check arrives as (null, null) and shows the wrong-code text. An SDK
                // error such as 4001 with message x shows "4001:x".
                Message.obtain(mMyHandler, MESSAGE_SMS_SDK_FAIL, if (code == null) "验证码错误!" else "$code:$message").sendToTarget()
            }
        })
    }

    private fun onGetCodeClicked() {
        if (mIsLoading) {
            return
        }

        val phone = mPhoneEditView?.text?.toString()
        if (phone.isNullOrEmpty()) {
            toast("手机号码不能为空")
            return
        } else if (!StringUtils.isMobileNO(phone)) {
            toast("手机号码不正确!")
            return
        }

        try {
            getVerificationCode(phone)

            // Hides the keyboard after the request is sent. The nullable cast gives null instead
            // of throwing when there is no context.
            val manager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            manager?.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
        } catch (e: Exception) {
            Logger.e(TAG, "getVerificationCode", e)
            toast("出错了!")
            // Drops the queued request message, then re-enables the button it may have disabled.
            mMyHandler.removeMessages(MESSAGE_SMS_SDK_REQUEST)
            mCodeBtn?.isEnabled = true
        }

    }

    private fun initSMSSDK() {
        mIsSdkInit = true
    }

    private fun getVerificationCode(phone: String) {
        // Queued before the SDK call, so the button is disabled even if the SDK answers at once.
        // If the call throws, the catch in onGetCodeClicked removes this message.
        Message.obtain(mMyHandler, MESSAGE_SMS_SDK_REQUEST).sendToTarget()

        // 友盟
        val TEMPLATE_CODE = "SMS_487255193"
        UMSMS.getVerificationCode(phone, TEMPLATE_CODE, object : UMSMSCodeListener {
            override fun getCodeSuccess(ret: String) {
                Logger.d(TAG, "获取验证码结果：$ret")

                try {
                    val result =  JSONObject(ret)
                    // A reply such as {"success":true} counts as sent. {"success":false}, a
                    // missing key or text that is not JSON falls through to the failure message,
                    // which is posted without obj.
                    if (result.has("success") && result.getBoolean("success")) {
                        Message.obtain(mMyHandler, MESSAGE_SMS_SDK_SUCCESS).sendToTarget()
                        return
                    }
                } catch (e: Exception) {
                    Logger.e(TAG, "请求验证码结果解析异常", e)
                }

                Message.obtain(mMyHandler, MESSAGE_SMS_SDK_FAIL).sendToTarget()
            }

            override fun getCodeFailed(errCode: Int, errMsg: String?) {
                // Carries the SDK error as "errCode, errMsg", which uses a different separator
                // from the check failure's "code:message".
                Message.obtain(mMyHandler, MESSAGE_SMS_SDK_FAIL, "$errCode, $errMsg").sendToTarget()
            }
        })
    }

    /**
     * Reports only through the given listener, not the handler. The listener in onLoginClick posts
     * failures to the handler itself.
     */
    fun commitVerificationCode(
        phone: String,
        code: String,
        listener: OnVerifyCode?) {
        // 友盟
        UMSMS.commitVerificationCode(phone, code, object : UMSMSCheckListener {
            override fun checkCodeSuccess(ret: String) {
                Logger.d(TAG, "验证验证码结果：$ret")

                try {
                    val result =  JSONObject(ret)
                    // Success needs both the outer flag and data.verifyStatus, as in
                    // {"success":true,"data":{"verifyStatus":true}}. A missing data object makes
                    // getJSONObject throw, and that ends in onFail(null, null).
                    if (result.has("success") && result.getBoolean("success")) {
                        val verifyResult = result.getJSONObject("data")
                        if (verifyResult.has("verifyStatus") && verifyResult.getBoolean("verifyStatus")) {
                            listener?.onSuccess(ret)
                            return
                        }
                    }
                } catch (e: Exception) {
                    Logger.e(TAG, "验证验证码结果解析异常", e)
                }

                listener?.onFail(null, null)
            }

            override fun checkCodeFailed(errCode: Int, errMsg: String?) {
                listener?.onFail(errCode, errMsg)
            }
        })
    }

    /**
     * Resets the count to WAITING_TIME and fires the first tick at once, so the button shows 59
     * seconds straight away.
     */
    private fun startTimeCount() {
        mIsTimeCount = true
        mTickCount = WAITING_TIME
        mMyHandler.sendEmptyMessage(MESSAGE_TIME_TICK)
    }

    /**
     * Handles each message posted to mMyHandler. Every view change caused by the SDK happens here.
     */
    override fun onHandleMessage(msg: Message?) {
        if (msg == null) {
            return
        }

        when (msg.what) {
            MESSAGE_SMS_SDK_FAIL -> {
                // A running countdown keeps the button until it ends
                mCodeBtn?.isEnabled = !mIsTimeCount
                hideLoadingView()
                toastError(msg.obj)
            }

            MESSAGE_SMS_SDK_SUCCESS -> {
                toast("验证码已经发送")
                mCodeBtn?.isEnabled = false
                startTimeCount()
            }

            MESSAGE_SMS_SDK_REQUEST -> mCodeBtn?.isEnabled = false

            // 倒计时
            MESSAGE_TIME_TICK -> {
                // Discards the extra tick that is scheduled after the countdown ends, which stops
                // the chain.
                if (!mIsTimeCount) {
                    return
                }

                --mTickCount
                mCodeBtn?.text =  "" + mTickCount + "秒"
                // The next tick is scheduled before the end check, so one more tick always follows
                // the last. The guard above drops it.
                mMyHandler.sendEmptyMessageDelayed(MESSAGE_TIME_TICK, 1000)
                // Starting from 60, the first tick shows 59. The 60th tick, about 59 seconds
                // later, reaches 0 and restores the button.
                if (mTickCount <= 0) {
                    mTickCount = WAITING_TIME
                    mCodeBtn?.isEnabled = true
                    mCodeBtn?.text = "发送验证码"
                    mIsTimeCount = false
                }
            }
            else -> {
            }
        }
    }

    companion object {
        /**
         * Message ids for mMyHandler. Each branch in onHandleMessage matches one of them.
         */
        private const val MESSAGE_SMS_SDK_REQUEST = 3
        private const val MESSAGE_TIME_TICK = 5
        private const val MESSAGE_SMS_SDK_FAIL = 6
        private const val MESSAGE_SMS_SDK_SUCCESS = 7
        private const val TAG = "PhoneLoginFragment"
        /**
         * Length of the resend countdown in ticks, one tick per 1000 ms.
         */
        private const val WAITING_TIME = 60

        @JvmStatic
        fun newInstance(): PhoneLoginFragment {
            return PhoneLoginFragment()
        }
    }
}
