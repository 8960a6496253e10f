/*
 * Shows a non-cancelable consent dialog for the user agreement and privacy policy, and acts on the
 * user's choice. `showAsDialog` builds the fragment through `newInstance`, which packs flags into
 * arguments that `onCreate` reads back. The revoke flag decides the title, the disagree label and
 * which spannable text `onCreateView` shows; the blue spans in that text open the agreement or
 * policy page. Agreeing records consent, initialises the SDKs, reports the grant to Umeng,
 * dismisses the dialog and posts an `AgreeComplete` event. Disagreeing swaps to the revoke text
 * the first time, and on a later tap finishes the host and ends the process.
 */
package com.pririto.trans

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.translate.xuedianba.R
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.pririto.trans.bean.Event
import com.pririto.trans.bean.SettingConfig
import com.umeng.commonsdk.UMConfigure
import java.lang.ref.WeakReference

/**
 * 用户协议及隐私政策确认对话框
 */
class AgreementDialogFragment : DialogFragment(), View.OnClickListener {

    private var contentView :TextView? = null
    private var mRef: WeakReference<OnAgreementActionListener>? = null
    private var mShowRevokeContent:Boolean = false

    //是否已保存实例状态
    private var isSavedInstanceState = false
    private var isDisagree = false

    private var mIsShowStatusBar: Boolean = true
    private var mIsShowNavBar: Boolean = true

    /**
     * With no arguments the defaults stay as they are: status bar and nav bar true, revoke content
     * false.
     */
    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)

        arguments?.let {
            mIsShowStatusBar = it.getBoolean(ARG_SHOW_STATUS_BAR)
            mIsShowNavBar = it.getBoolean(ARG_SHOW_NAV_BAR)
            mShowRevokeContent = it.getBoolean(ARG_CONTENT_REVOKE)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext(), R.style.dialogNoTitleNoFrame)
    }

    /**
     * `view` is nullable, so when inflation gives null nothing is wired up and null is returned.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View? = inflater.inflate(R.layout.fragment_agreement_dialog, container, false)
        view?.run {

            findViewById<TextView>(R.id.txt_title).run {
                this.text = if (mShowRevokeContent) "隐私政策及权限" else "隐私保护声明"
            }

            // Kept as a field so that `disAgreeClicked` can swap the text later without looking
            // the view up again.
            contentView = findViewById<TextView>(R.id.txt_content)

            findViewById<View>(R.id.txt_agree)?.setOnClickListener(this@AgreementDialogFragment)
            findViewById<TextView>(R.id.txt_disagree)?.run {
                text = if (mShowRevokeContent) "不同意并退出" else "不同意"
                setOnClickListener(this@AgreementDialogFragment)
            }

            contentView?.run {
                text = if (mShowRevokeContent) revokeContentText() else contentText()
                // Without `LinkMovementMethod`, the spans would still be drawn but taps on them
                // would never reach `ClickableSpan.onClick`.
                movementMethod = LinkMovementMethod.getInstance()
            }
        }
        return view
    }

    /**
     * Each span's offsets are taken from `builder.length` just before and after its bracketed
     * title is appended, so the span covers exactly that title, brackets included. For example, if
     * the builder is 30 chars long before `《用户协议》`, the span covers 30..36.
     * `SPAN_EXCLUSIVE_EXCLUSIVE` keeps text appended at either edge outside the span.
     */
    private fun contentText(): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        builder.append("欢迎使用").append(getString(R.string.app_name))
        builder.append("，多国语言实时语音翻译，方便好用。\n特别提示您，开始使用前请认真阅读")
        val agreementStart: Int = builder.length
        builder.append("《用户协议》")
        val agreementEnd: Int = builder.length
        builder.append("和")
        val privacyStart: Int = builder.length
        builder.append("《隐私政策》")
        val privacyEnd: Int = builder.length
        builder.append("了解详细信息。如您同意，请点击“同意”接受我们的服务。")

        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.startAppUserAgreementView(context)
            }

            // This override skips `super`, so only the colour is set and the default link
            // underline is not applied.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#609fe6")
            }
        }, agreementStart, agreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.startAppPrivacyView(context)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#609fe6")
            }
        }, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    /**
     * The privacy policy comes first here, so privacyStart/privacyEnd are filled before
     * agreementStart/agreementEnd.
     */
    private fun revokeContentText(): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        builder.append("感谢您使用").append(getString(R.string.app_name))
        builder.append("！\n需同意")
        val privacyStart: Int = builder.length
        builder.append("《隐私政策》")
        val privacyEnd: Int = builder.length
        builder.append("和")
        val agreementStart: Int = builder.length
        builder.append("《用户协议》")
        val agreementEnd: Int = builder.length
        builder.append("才能继续享受我们的服务。\n您的信任对我们非常重要！如您仍不同意本隐私政策，很遗憾我们难以为您继续服务。")

        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.startAppPrivacyView(context)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#609fe6")
            }
        }, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.startAppUserAgreementView(context)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#609fe6")
            }
        }, agreementStart, agreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    /**
     * A listener is registered only when the host context implements `OnAgreementActionListener`.
     * It is held weakly, so `get()` may return null, and in that case the callbacks are skipped.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnAgreementActionListener) {
            mRef = WeakReference(context)
            mRef?.get()?.onAgreementAttach()
        }
    }

    /**
     * The host is notified before `super.onDetach()` runs.
     */
    override fun onDetach() {
        mRef?.get()?.onAgreementDetach()
        super.onDetach()
    }

    override fun onResume() {
        isSavedInstanceState = false
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        isSavedInstanceState = true
        super.onSaveInstanceState(outState)
    }

    private var mLastClickTime = 0L // 上一次点击时间
    /**
     * This is a debounce whose clock only moves on accepted taps. Since `mLastClickTime` starts at
     * 0, the first tap always passes. Example: last tap at 1000, a tap at 1300 gives 300 < 500,
     * which is rejected and leaves 1000 in place; a tap at 1600 gives 600, which passes and stores
     * 1600.
     */
    private fun isTapTooFast(): Boolean {
        val now = System.currentTimeMillis()
        // 500毫秒内的重复点击视为过快
        val tapTooFast = now - mLastClickTime < 500L
        if (!tapTooFast) {
            mLastClickTime = now
        }
        return tapTooFast
    }

    /**
     * Any click whose id is not `txt_agree` goes down the disagree path.
     */
    override fun onClick(v: View?) {
        if (isTapTooFast() || v == null) {
            return
        }
        if (v.id == R.id.txt_agree) {
            // SDK init runs only when the application is a `BaseApplication`, but the Umeng
            // consent call runs for any non-null activity.
            BaseActivity.IsAgreePrivacy = true
            activity?.let { activity ->
                if (activity.application is BaseApplication) {
                    (activity.application as BaseApplication).initSdk(false)
                }
                setUmengPolicyAgree(activity.applicationContext)
            }
            SettingConfig.getInstance().setShowAppAgreementComplete(true)
            // Allowing state loss lets the dismiss go through even after `onSaveInstanceState`,
            // where a plain `dismiss` would throw.
            dismissAllowingStateLoss()
            Event.post("AgreeComplete")
        } else {
            disAgreeClicked()
        }
    }

    private fun disAgreeClicked() {
        // This is a two-step refusal. In normal mode the first tap only swaps to the revoke text
        // and sets `isDisagree`, so the next tap exits. In revoke mode the first tap exits
        // straight away.
        if (!mShowRevokeContent && !isDisagree) {
            //更改内容
            isDisagree = true
            view?.findViewById<TextView>(R.id.txt_disagree)?.run {
                text = "不同意并退出"
            }
            contentView?.run {
                text = revokeContentText()
            }
            return
        }

        //放弃同意并退出
        (context as? Activity)?.finish()
        // `Handler()` binds to the calling thread's looper, which is the UI thread here. The 200
        // ms delay gives the finish a moment before the process is ended.
        Handler().postDelayed({
            System.exit(0)
        }, 200L)
    }

    companion object {
        private const val ARG_SHOW_STATUS_BAR = "ARG_SHOW_STATUS_BAR"
        private const val ARG_SHOW_NAV_BAR = "ARG_SHOW_NAV_BAR"
        private const val ARG_CONTENT_REVOKE = "ARG_CONTENT_REVOKE"

        /**
         * `isShowStatusBar` and `isShowNavBar` are stored under their keys and read back in
         * `onCreate`.
         */
        fun newInstance(isShowStatusBar: Boolean, isShowNavBar: Boolean, showRevokeContent:Boolean): AgreementDialogFragment {
            val fragment = AgreementDialogFragment()
            val args = Bundle(2)
            args.putBoolean(ARG_SHOW_STATUS_BAR, isShowStatusBar)
            args.putBoolean(ARG_SHOW_NAV_BAR, isShowNavBar)
            args.putBoolean(ARG_CONTENT_REVOKE, showRevokeContent)
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun showAsDialog(fm: FragmentManager?, showRevokeContent:Boolean = false): Boolean {
            // Returns false without showing when there is no manager or its state is already
            // saved, since committing a transaction after that throws.
            if (fm == null || fm.isStateSaved) {
                return false
            }
            val dialog: AgreementDialogFragment = newInstance(true, true, showRevokeContent)
            //隐藏标题
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding)
            // The class name is used as the fragment tag.
            dialog.show(fm, AgreementDialogFragment::class.java.name)
            //设置不可取消
            dialog.isCancelable = false
            return true
        }

        //用户同意隐私政策后提交给友盟
        @JvmStatic
        fun setUmengPolicyAgree(context: Context) {
            // Reports a granted policy result to the Umeng SDK.
            UMConfigure.submitPolicyGrantResult(context, true)
        }
    }

    /**
     * These are host callbacks, fired from `onAttach` and `onDetach`.
     */
    interface OnAgreementActionListener {
        fun onAgreementAttach()
        fun onAgreementDetach()
    }

}
