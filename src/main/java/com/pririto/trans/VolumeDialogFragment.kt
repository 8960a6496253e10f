/*
 * Shows a recording dialog whose image level follows the microphone volume. When attached to a
 * host implementing OnArsActionListener, it tells the host to start and installs a recognizer
 * listener that drives the image, isStart and dismissal. On detach it tells the host to stop. A
 * tap or a cancel runs cancelClicked once: recognition begins if audio has arrived and more than
 * MAX_CANCEL_TIME ms have passed since onResume; otherwise it is cancelled. The dialog closes when
 * a result arrives, or 1500 ms after recording stops.
 */
package com.pririto.trans

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.translate.xuedianba.R
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.pririto.trans.util.Logger
import com.pririto.trans.util.Utils

import java.lang.ref.WeakReference

class VolumeDialogFragment : DialogFragment(), View.OnClickListener {
    private var volumeView: ImageView? = null
    private var contentView: TextView? = null
    private var titleView: TextView? = null

    /**
     * The host is held weakly; once it is collected, the host calls are skipped.
     */
    private var mRef: WeakReference<OnArsActionListener>? = null
    /**
     * Set by the first audio callback, and required before cancelClicked will start recognition.
     */
    private var isStart: Boolean = false
    /**
     * Makes cancelClicked act only once, whether it is reached by a tap or by a cancel.
     */
    private var isEnd: Boolean = false
    /**
     * Set in onResume; cancelClicked measures elapsed time from here.
     */
    private var showTime: Long = 0
    private var isSavedInstanceState = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments come from newInstance; without them the flag keeps its default of true.
        if (arguments != null) {
            mIsArsQCloud = requireArguments().getBoolean(ARG_ARS_TYPE_QCLOUD)
        }
    }

    private var mIsArsQCloud: Boolean = true

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext(), R.style.dialogNoTitleNoFrame)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root: View? = inflater.inflate(R.layout.volume_dialog, container, false)
        if (root != null) {
            root.findViewById<View>(R.id.rl_volume).setOnClickListener(this)
            titleView = root.findViewById(R.id.txt_volume_title)
            volumeView = root.findViewById(R.id.img_volume)
            contentView = root.findViewById(R.id.txt_volume_text)
            if (contentView != null) {
                contentView!!.text = ""
            }
        }
        return root
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Logger.i(TAG, "onAttach")
        if (context is OnArsActionListener) {
            val listener: OnArsActionListener = context
            mRef = WeakReference<OnArsActionListener>(listener)
            listener.onArsAttach()
            listener.onArsSetListener(object : OneSentenceRecognizerListener {
                var lastVolume: Int = 0
                override fun recordAudioData(volume: Int, duration: Int, length: Int) {
                    lastVolumeTime = System.currentTimeMillis()
                    if (!isStart) {
                        isStart = true
                    }
                    // The level is set only when the volume changes; volumes 30, 30, 42 set it
                    // twice.
                    if (volume != lastVolume) {
                        lastVolume = volume
                        volumeView?.setImageLevel(volume)
                    }
                }

                // A result or error closes the dialog at once and drops any pending delayed close.
                override fun recognizeResult(result: String?, e: Exception?) {
                    mHandler.removeMessages(MESSAGE_DISMISS)
                    dismissDialog()
                }

                override fun didStartRecord() {
                }

                // The delayed close is skipped by the handler if the dialog is no longer visible
                // by then.
                override fun didStopRecord() {
                    //调用了结束录音后，开始延时消失.
                    mHandler.sendEmptyMessageDelayed(MESSAGE_DISMISS, 1500)
                }

                var isMute: Boolean = false
                var lastVolumeTime: Long = 0


            })
        }
    }

    override fun onDetach() {
        Logger.i(TAG, "onDetach")
        val listener = mRef?.get()
        if (listener != null) {
            listener.onArsDetach()
        }
        super.onDetach()
    }

    override fun onResume() {
        isSavedInstanceState = false
        super.onResume()
        showTime = System.currentTimeMillis()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        isSavedInstanceState = true
        super.onSaveInstanceState(outState)
    }

    /**
     * A cancel, such as a back press, is treated like a tap, so cancelClicked chooses between
     * recognizing and cancelling.
     */
    override fun onCancel(dialog: DialogInterface) {
        Logger.i(TAG, "onCancel")
        cancelClicked()
        super.onCancel(dialog)
    }

    private var mLastClickTime: Long = 0

    /**
     * True when less than 500 ms have passed since the last accepted tap. Only accepted taps move
     * the timestamp, so of taps at 0, 200, 400 and 600 ms, only 0 and 600 get through.
     */
    private val isTapTooFast: Boolean
        get() {
            val nowClick = System.currentTimeMillis() - mLastClickTime < 500
            if (!nowClick) {
                mLastClickTime = System.currentTimeMillis()
            }
            return nowClick
        }

    override fun onClick(v: View?) {
        if (isTapTooFast) return
        if (v != null) {
            if (v.id == R.id.rl_volume) {
                cancelClicked()
            }
        }
    }

    /**
     * Runs on the main looper; MESSAGE_DISMISS closes the dialog only while it is visible.
     */
    private val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MESSAGE_DISMISS -> if (this@VolumeDialogFragment.isVisible) {
                    dismissDialog()
                }
            }
        }
    }

    /**
     * With MAX_CANCEL_TIME at 1500, a tap 2000 ms after onResume, once audio has arrived, asks the
     * host to recognize. A tap at 1000 ms, or one made before any audio arrives, cancels instead.
     */
    private fun cancelClicked() {
        Logger.i(TAG, "cancelClicked")
        if (!isEnd) {
            isEnd = true
            if (mRef != null) {
                val timeSpan = System.currentTimeMillis() - showTime
                if (timeSpan > MAX_CANCEL_TIME && isStart) {
                    //录音已完成,开始识别
                    val listener = mRef!!.get()
                    if (listener != null) {
                        listener.onArsRecognizeBegin()
                    }
                } else {
                    //取消录入
                    val listener = mRef!!.get()
                    if (listener != null) {
                        listener.onArsRecognizeCancel()
                    }
                }
            }
        }
    }

    private fun dismissDialog() {
        // Allowing state loss lets the dialog close even after onSaveInstanceState has run.
        dismissAllowingStateLoss()
    }

    interface OnArsActionListener {
        /**
         * 启动语音录音器.
         */
        fun onArsAttach()

        /**
         * 停止语音录音器.
         */
        fun onArsDetach()

        /**
         * 开始识别
         */
        fun onArsRecognizeBegin()

        /**
         * 取消识别
         */
        fun onArsRecognizeCancel()

        /**
         * 设置语音识别监听回调.
         */
        fun onArsSetListener(l: OneSentenceRecognizerListener)
    }

    companion object {
        private const val ARG_ARS_TYPE_QCLOUD = "ARG_ARS_TYPE_QCLOUD"

        fun newInstance(qCloudArs: Boolean): VolumeDialogFragment {
            val fragment = VolumeDialogFragment()
            // A capacity hint for the bundle; only one entry is stored.
            val args = Bundle(2)
            args.putBoolean(ARG_ARS_TYPE_QCLOUD, qCloudArs)
            fragment.arguments = args
            return fragment
        }


        /**
         * 展示录音对话框.
         */
        @JvmStatic
        fun showAsDialog(fm: FragmentManager?, qCloudArs: Boolean = true): Boolean {
            // Returns false without showing anything when there is no manager or its state is
            // already saved, because showing a fragment then throws.
            if (fm != null && !fm.isStateSaved()) {
                val fragment = newInstance(qCloudArs)
                fragment.setStyle(STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding)
                fragment.show(fm, VolumeDialogFragment::class.java.name)
                if (!Utils.hasLollipop()) {
                    //非LL版本,不能通过点击外部区域关闭对话框.
                    fragment.isCancelable = false
                }
                return true
            }
            return false
        }
    }
}
