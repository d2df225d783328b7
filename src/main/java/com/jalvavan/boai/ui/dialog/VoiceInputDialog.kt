/*
 * Shows a push-to-talk dialog at the bottom of the screen that records speech with the iFlytek
 * recognizer and appends the recognized text to what is already shown. The content lives in two
 * mirrored widgets, the read-only tv_content and the editable et_content, and only one is visible
 * at a time. Tapping non-empty content switches to editing, while touching elsewhere or on the
 * record button hides the keyboard and switches back. The recognizer is created and configured in
 * onCreateView, started when ib_rec is pressed and stopped when it is released. ButtonStateWatcher
 * and ContentSyncWatcher keep the buttons and both widgets in step.
 */
package com.jalvavan.boai.ui.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.jalvavan.boai.R
import com.iflytek.cloud.ErrorCode
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechRecognizer
import app.media.Logger
import app.media.ScreenUtils
import app.media.TextExtractor
import app.media.ToastUtil

class VoiceInputDialog : DialogFragment(), View.OnClickListener {
    /**
     * Assigned in onCreateView, and being lateinit it throws if read before then.
     */
    private lateinit var mIat: SpeechRecognizer
    /**
     * Return code of the last startListening call, where ErrorCode.SUCCESS means the session
     * began.
     */
    private var listenResult: Int = 0

    private val recognizerListener = object : RecognizerListener {
        override fun onBeginOfSpeech() {}

        override fun onError(error: SpeechError) {
            Logger.logDebugByClass(this@VoiceInputDialog, error.errorCode.toString())
            // MSP_ERROR_NO_DATA only gets logged, so a session that captured no data shows no
            // toast. Every other code also shows the unavailable toast.
            if (error.errorCode != ErrorCode.MSP_ERROR_NO_DATA) {
                ToastUtil.showToast("语音输入暂不可用", Toast.LENGTH_SHORT)
            }
        }

        override fun onEndOfSpeech() {}

        // Every result, partial or last, is appended as it arrives, and isLast is not checked.
        override fun onResult(results: RecognizerResult, isLast: Boolean) {
            appendRecognizedText(results)
        }

        override fun onVolumeChanged(volume: Int, data: ByteArray) {}
        override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {}
    }

    /**
     * Receives the asynchronous outcome of createRecognizer.
     */
    private val mInitListener = InitListener { code -> onInitResult(code) }

    private fun onInitResult(code: Int) {
        Logger.logDebugByClass(this, "SpeechRecognizer init() code = $code")
        if (code != ErrorCode.SUCCESS) {
            Logger.logDebugByClass(this, "初始化失败，错误码：$code")
            ToastUtil.showToast("语音输入暂不可用", Toast.LENGTH_SHORT)
        }
    }

    private fun onRecordTouch(root: View, v: View, event: MotionEvent): Boolean {
        // Every touch event on the record button, moves included, first closes the keyboard and
        // returns to the read-only tv_content view through hideSoftInput.
        val activity = requireActivity()
        val windowToken = root.findViewById<ImageButton>(R.id.ib_rec).windowToken
        hideSoftInput(activity, windowToken)
        when (event.action) {
            // While the button is held, all four controls are hidden and listening starts.
            MotionEvent.ACTION_DOWN -> {
                root.findViewById<TextView>(R.id.tv_press_talk).visibility = INVISIBLE
                root.findViewById<ImageView>(R.id.iv_dismiss).visibility = GONE
                root.findViewById<TextView>(R.id.tv_clear).visibility = GONE
                root.findViewById<TextView>(R.id.tv_confirm).visibility = GONE
                startListening()
            }

            // On release or cancel, the controls are restored by the same empty or non-empty rule
            // as ButtonStateWatcher, and then the recognizer is stopped.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (TextUtils.isEmpty(root.findViewById<TextView>(R.id.tv_content).text.toString())) {
                    root.findViewById<TextView>(R.id.tv_press_talk).visibility = VISIBLE
                    root.findViewById<ImageView>(R.id.iv_dismiss).visibility = VISIBLE
                    root.findViewById<TextView>(R.id.tv_clear).visibility = GONE
                    root.findViewById<TextView>(R.id.tv_confirm).visibility = GONE
                } else {
                    root.findViewById<TextView>(R.id.tv_press_talk).visibility = INVISIBLE
                    root.findViewById<ImageView>(R.id.iv_dismiss).visibility = GONE
                    root.findViewById<TextView>(R.id.tv_clear).visibility = VISIBLE
                    root.findViewById<TextView>(R.id.tv_confirm).visibility = VISIBLE
                }
                mIat.stopListening()
            }
        }
        // Returning false leaves the event to the button's own touch handling.
        return false
    }

    private fun onContentFocusChange(v: View, hasFocus: Boolean) {
        // Only losing focus matters, and gaining it leaves the keyboard as it is.
        if (!hasFocus) {
            val imm =
                activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
            // Without a focused view in the activity, the edit field's own window is used.
            imm?.hideSoftInputFromWindow((requireActivity().currentFocus ?: v).windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    private fun onViewTouchHideKeyboard(v: View, event: MotionEvent): Boolean {
        val activity = requireActivity()
        val windowToken = v.windowToken
        hideSoftInput(activity, windowToken)
        return false
    }

    private fun hideSoftInput(activity: Activity, viewToken: IBinder) {
        // Besides closing the keyboard, this always swaps to display mode, showing tv_content and
        // hiding et_content. The ?. calls skip the swap when the fragment has no view.
        view?.findViewById<TextView>(R.id.tv_content)?.visibility = VISIBLE
        view?.findViewById<EditText>(R.id.et_content)?.visibility = GONE
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(viewToken, 0)
    }

    @SuppressLint("SetTextI18n")
    private fun appendRecognizedText(results: RecognizerResult) {
        // The recognizer returns JSON, so TextExtractor pulls the text out of the raw string.
        // Example: with "hello" shown and a result yielding " world", both widgets become "hello
        // world" and the cursor moves to 11.
        val recognizedText = TextExtractor.extractText(results.resultString)
        val existingText = view?.findViewById<TextView>(R.id.tv_content)?.text.toString()
        view?.findViewById<TextView>(R.id.tv_content)?.text = existingText + recognizedText
        // Setting et_content fires ContentSyncWatcher, which writes the same text into tv_content
        // again, so ButtonStateWatcher runs on the final text.
        view?.findViewById<EditText>(R.id.et_content)?.setText(existingText + recognizedText)
        view?.findViewById<EditText>(R.id.et_content)
            ?.setSelection(view?.findViewById<EditText>(R.id.et_content)?.text.toString().length)
    }

    private fun configureRecognizer() {
        // A null PARAMS clears any earlier settings before the cloud engine, JSON results and
        // Mandarin options are applied.
        mIat.setParameter(SpeechConstant.PARAMS, null)
        mIat.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD)
        mIat.setParameter(SpeechConstant.RESULT_TYPE, "json")
        mIat.setParameter(SpeechConstant.LANGUAGE, "zh_cn")
        mIat.setParameter(SpeechConstant.ACCENT, "mandarin")
        mIat.setParameter(SpeechConstant.VAD_BOS, "30000")
        mIat.setParameter(SpeechConstant.VAD_EOS, "30000")
        mIat.setParameter(SpeechConstant.ASR_PTT, "1")
        mIat.setParameter(SpeechConstant.AUDIO_FORMAT, "wav")
        // The captured audio is also written as a wav file under the msc folder of external
        // storage.
        mIat.setParameter(
            "asr_audio_path",
            "${Environment.getExternalStorageDirectory()}/msc/iat.wav"
        )
    }

    // Touching any view other than an input field or the record button hides the soft keyboard
    private fun setupTouchListeners(view: View) {
        // The walk starts at the ll container. EditText views are skipped, so touching them can
        // still bring up the keyboard.
        if (view !is EditText) {
            if (view != getView()?.findViewById<View>(R.id.ib_rec)) {
                view.setOnTouchListener { v, event -> onViewTouchHideKeyboard(view, event) }
            }
        }
        // A container gets the listener itself and is then walked child by child, so every nested
        // view is covered.
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                setupTouchListeners(view.getChildAt(i))
            }
        }
    }

    private fun startListening() {
        listenResult = mIat.startListening(recognizerListener)
        if (listenResult != ErrorCode.SUCCESS) {
            Logger.logDebugByClass(this, "听写失败,错误码：$listenResult")
            ToastUtil.showToast("语音输入暂不可用", Toast.LENGTH_SHORT)
        } else {
            Logger.logDebugByClass(this, "开始说话")
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Dismiss and confirm both just close the dialog.
            R.id.iv_dismiss -> {
                dismiss()
            }

            R.id.tv_clear -> {
                // Clearing et_content fires ContentSyncWatcher, which returns to the read-only
                // view. The empty tv_content then brings back the hint and dismiss icon through
                // ButtonStateWatcher.
                view?.findViewById<TextView>(R.id.tv_content)?.text = ""
                view?.findViewById<EditText>(R.id.et_content)?.setText("")
            }

            R.id.tv_confirm -> {
                dismiss()
            }

            R.id.tv_content -> {
                // Tapping empty content does nothing. Otherwise et_content replaces the display,
                // with its cursor at the end of the text.
                if (TextUtils.isEmpty(
                        view?.findViewById<TextView>(R.id.tv_content)?.text.toString()
                    )
                )
                    return
                view?.findViewById<TextView>(R.id.tv_content)?.visibility = GONE
                view?.findViewById<EditText>(R.id.et_content)?.visibility = VISIBLE
                view?.findViewById<EditText>(R.id.et_content)
                    ?.setSelection(view?.findViewById<EditText>(R.id.et_content)?.text.toString().length)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (dialog?.window)?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val inflate: View = inflater.inflate(R.layout.layout_voice_input_arrow, container)
        setupTouchListeners(inflate.findViewById<LinearLayout>(R.id.ll))
        inflate.findViewById<ImageView>(R.id.iv_dismiss).setOnClickListener(this)
        inflate.findViewById<TextView>(R.id.tv_clear).setOnClickListener(this)
        inflate.findViewById<TextView>(R.id.tv_confirm).setOnClickListener(this)
        inflate.findViewById<TextView>(R.id.tv_content).setOnClickListener(this)
        inflate.findViewById<TextView>(R.id.tv_content).addTextChangedListener(ButtonStateWatcher(inflate))
        inflate.findViewById<EditText>(R.id.et_content).addTextChangedListener(ContentSyncWatcher(inflate))
        // This is set after setupTouchListeners, so it replaces any touch listener that the
        // recursive pass gave ib_rec.
        inflate.findViewById<ImageButton>(R.id.ib_rec)
            .setOnTouchListener { v, event -> onRecordTouch(inflate, v, event) }
        inflate.findViewById<EditText>(R.id.et_content)
            .setOnFocusChangeListener { v, hasFocus -> onContentFocusChange(v, hasFocus) }
        // The recognizer is configured right after it is created, before any press of ib_rec can
        // start it.
        mIat = SpeechRecognizer.createRecognizer(context, mInitListener)
        configureRecognizer()
        return inflate
    }

    override fun onDetach() {
        super.onDetach()
        // Stops a session still running when the fragment detaches, for example when the dialog
        // closes while the button is held.
        if (mIat.isListening) {
            mIat.stopListening()
        }
    }

    override fun onStart() {
        super.onStart()
        val window = dialog?.window
        val attributes = window?.attributes
        attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
        // Integer math gives two fifths of the screen height, so a 2340-pixel screen yields
        // 2340*2/5 = 936.
        attributes?.height = ScreenUtils.getScreenHeight() * 2 / 5
        attributes?.gravity = Gravity.BOTTOM
        window?.attributes = attributes
    }
}
