/*
 * Hosts the account-deletion entry screen. On creation it asks the server for the current
 * deletion-request state. A tap on the account tip row then either fetches that state again,
 * reports a pending review, or shows a RegisterFragment in delete-account mode. Network results
 * are posted as Messages through mHandler, so mDeleteState and the loading view change only in
 * onHandleMessage. The fragment reports back through RegisterListen: on success it is removed and
 * a notice web page opens; on back it is removed. Every back path closes a visible fragment first
 * and finishes the activity only when none is visible.
 */
package com.pririto.trans

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Message
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.translate.xuedianba.R
import android.view.View
import android.widget.TextView

import com.pririto.trans.bean.IMessageHandler
import com.pririto.trans.bean.WeakHandler
import com.pririto.trans.server.ApiService
import com.pririto.trans.server.DataListener
import com.pririto.trans.server.ListenerHelper
import com.pririto.trans.server.OkHttpUtil
import com.pririto.trans.util.Logger

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DestroyAccountActivity : BaseActivity(), IMessageHandler, RegisterFragment.RegisterListen {
    /**
     * Receives the loading and result messages posted from the request callbacks; onHandleMessage
     * processes them.
     */
    private val mHandler = WeakHandler(this)
    private var accountTipView: View? = null
    private var mFragment: RegisterFragment? = null
    /**
     * Keeps getDeleteAccountState from starting a second request while one is running; set before
     * the call and cleared in both listener outcomes.
     */
    private var mIsLoading = false
    /**
     * Last state the server returned. It is null until a reply is handled, and set back to null
     * when a reply carries no DeleteState, which makes the next tap fetch again.
     */
    private var mDeleteState: DeleteState? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_destroy_account)
        supportSlideBack()
        initTitleBarView()
        initView()
        bindView()
        // Fetching up front lets the first tap on the tip row usually decide without waiting for
        // another request.
        getDeleteAccountState()
    }

    private fun initTitleBarView() {
        val backView = findViewById<View>(R.id.backView)
        val titleView = findViewById<TextView>(R.id.titleView)
        titleView.text = "账号问题"
        backView.setOnClickListener {
            if (isTapTooFast) return@setOnClickListener
            onBack()
        }
    }

    /**
     * Routes the system back press through onBack, so a visible fragment is closed before the
     * activity finishes.
     */
    override fun onBackPressedCompat(): Boolean {
        onBack()
        return true
    }

    private fun onBack() {
        // A visible fragment takes priority: closing it keeps the user on this screen.
        if (mFragment != null && mFragment!!.isVisible) {
            hideRegisterFragment()
            return
        }
        finish()
    }

    private fun initView() {
        accountTipView = findViewById(R.id.layout_account_tip)
    }

    private fun bindView() {
        if (accountTipView != null) {
            accountTipView!!.setOnClickListener { v: View? ->
                if (isTapTooFast) return@setOnClickListener
                gotoVerifyAccountView()
            }
        }
    }

    /**
     * Only the bracketed title is made clickable. fromIndex and toIndex are read from the builder
     * length before and after it is appended, so the span covers exactly that title whatever the
     * prefix length is.
     */
    private fun contentText(): SpannableStringBuilder {
        val spannableStringBuilder = SpannableStringBuilder()
        spannableStringBuilder.append("我已阅读并知晓了")
        val fromIndex = spannableStringBuilder.length
        spannableStringBuilder.append("《账号注销须知》")
        val toIndex = spannableStringBuilder.length
        spannableStringBuilder.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#609fe6")
            }

            override fun onClick(widget: View) {
            }
        }, fromIndex, toIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableStringBuilder
    }

    /**
     * Checks run in order. With no logged-in account the screen finishes. With an unknown state a
     * fresh fetch starts, and the user must tap again once it arrives. State 1 shows a toast that
     * the request is under review. Any other value opens the fragment.
     */
    private fun gotoVerifyAccountView() {
        if (AccountManager.getInstance().account == null) {
            finish()
            return
        }
        if (mDeleteState == null) {
            getDeleteAccountState()
            return
        }
        if (1 == mDeleteState!!.deleteState) {
            toastLong("注销申请审核中")
            return
        }
        showRegisterFragment()
    }

    /**
     * Reuses a fragment already registered under the class-name tag by showing it and switching it
     * to delete mode; otherwise it creates one and replaces the container's content. Slide-back
     * stays off until hideRegisterFragment turns it back on.
     */
    private fun showRegisterFragment() {
        disableSlideBack()
        val fragmentManager = supportFragmentManager
        val tag = RegisterFragment::class.java.name
        val existingFragment = fragmentManager.findFragmentByTag(tag) as RegisterFragment?
        mFragment = existingFragment
        if (existingFragment != null) {
            fragmentManager.beginTransaction().show(existingFragment).commit()
            existingFragment.updateShowType(RegisterFragment.MODE_DELETE_ACCOUNT)
            return
        }
        val registerFragment = RegisterFragment.newInstance(RegisterFragment.MODE_DELETE_ACCOUNT)
        // If newInstance gives null, nothing is shown and mFragment stays null.
        if (registerFragment != null) {
            fragmentManager.beginTransaction().replace(R.id.fragmentLayout, registerFragment, tag)
                .commitAllowingStateLoss()
        }
        mFragment = registerFragment
    }

    private fun hideRegisterFragment() {
        enableSlideBack()
        val fragmentManager = supportFragmentManager
        val tag = RegisterFragment::class.java.name
        // If the reference was lost, the fragment is looked up by tag. If none is found there is
        // nothing to remove, though slide-back has already been re-enabled.
        if (mFragment == null) {
            mFragment = fragmentManager.findFragmentByTag(tag) as RegisterFragment?
            if (mFragment == null) {
                return
            }
        }
        // Only a visible fragment is removed. Clearing mFragment makes the next show create a new
        // instance.
        if (mFragment != null && mFragment!!.isVisible) {
            fragmentManager.beginTransaction().remove(mFragment!!).commitAllowingStateLoss()
            mFragment = null
        }
    }

    override fun onHandleMessage(msg: Message?) {
        if (msg == null) return
        when (msg.what) {
            MESSAGE_SHOW_LOADING -> {
                showLoadingView(false)
            }

            MESSAGE_HIDE_LOADING -> {
                dismissLoadingView()
            }

            // Any payload that is not a DeleteState, including null, resets the state so the next
            // tap fetches again.
            MESSAGE_VERIFY_OK -> mDeleteState = if (msg.obj is DeleteState) {
                msg.obj as DeleteState
            } else {
                null
            }

            MESSAGE_VERIFY_ERR -> toastError(msg.obj)

            MESSAGE_DESTROY_ERROR -> toastError(msg.obj)
        }
    }

    override fun onRegisterFragmentBack() {
        if (mFragment != null && mFragment!!.isVisible) {
            hideRegisterFragment()
        }
    }

    /**
     * The fragment is removed before the notice page starts, so returning from that page lands on
     * this screen.
     */
    override fun onRegisterSuccess() {
        hideRegisterFragment()
        gotoDestroyAccountNoticeView()
    }

    private fun gotoDestroyAccountNoticeView() {
        WebViewActivity.start(
            this, "注销账号",
            "https://trans.app.example/help/deleteaccountapply"
        )
    }

    /**
     * Builds a new Retrofit client on every call. Each outcome clears mIsLoading, hides the
     * loading view and posts a result message, so the state itself is updated in onHandleMessage.
     */
    private fun getDeleteAccountState() {
        if (mIsLoading) return
        mIsLoading = true
        mHandler.sendEmptyMessage(MESSAGE_SHOW_LOADING)
        val listener: DataListener<DeleteState?> = object : DataListener<DeleteState?> {
            override fun onStart() {
            }

            override fun onSuccess(data: DeleteState?) {
                mIsLoading = false
                mHandler.sendEmptyMessage(MESSAGE_HIDE_LOADING)
                Message.obtain(mHandler, MESSAGE_VERIFY_OK, data).sendToTarget()
            }

            override fun onError(code: Int, error: String?) {
                mIsLoading = false
                mHandler.sendEmptyMessage(MESSAGE_HIDE_LOADING)
                Message.obtain(mHandler, MESSAGE_VERIFY_ERR, error).sendToTarget()
            }
        }
        val destroyHelper = ListenerHelper(listener)
        try {
            destroyHelper.onStart()
            val retrofit = Retrofit.Builder().baseUrl("https://trans.app.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.client())
                .build()
            val service = retrofit.create(ApiService::class.java)
            val map = DataHelper.createBaseParamMap()
            service.getDeleteAccountState(map).enqueue(object :
                Callback<DataHelper.ResultData<DeleteState?>?> {
                override fun onResponse(
                    call: Call<DataHelper.ResultData<DeleteState?>?>,
                    response: Response<DataHelper.ResultData<DeleteState?>?>
                ) {
                    val data = response.body()
                    // The body, which can be null for an unsuccessful response, is handed to
                    // ListenerHelper on its way to the listener above.
                    destroyHelper.onResult(data)
                }

                override fun onFailure(call: Call<DataHelper.ResultData<DeleteState?>?>, t: Throwable) {
                    // Transport failures are reported with a fixed code 1 and a generic message.
                    destroyHelper.onError(1, "出错了!")
                }
            })
        } catch (e: Exception) {
            // Exceptions while building the client or the call take the same error path as
            // transport failures.
            Logger.e(e)
            destroyHelper.onError(1, "出错了!")
        }
    }

    companion object {
        /**
         * Codes switched on by onHandleMessage; each must be distinct, or two kinds of message
         * would be handled the same way.
         */
        private const val MESSAGE_SHOW_LOADING = 1
        private const val MESSAGE_HIDE_LOADING = 2
        private const val MESSAGE_VERIFY_OK = 61
        private const val MESSAGE_VERIFY_ERR = 62
        private const val MESSAGE_DESTROY_OK = 11
        private const val MESSAGE_DESTROY_ERROR = 12

        @JvmStatic
        fun start(context: Context?) {
            // A null context is ignored, and a failed startActivity is only logged.
            if (context == null) return
            try {
                val intent = Intent(context, DestroyAccountActivity::class.java)
                context.startActivity(intent)
            } catch (e: Exception) {
                Logger.e(e)
            }
        }
    }
}
