/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), a cloud service that can't be had here.
 * Only the members the app calls. The recognizer takes its parameters and reports listening like
 * the SDK; the cloud's part, the recognised JSON, is what a run or a test feeds it with
 * SpeechRecognizer.feedResult (or feedError). When listening stops with nothing fed, it reports
 * the SDK's "no speech" error, 10118.
 */
package com.iflytek.cloud

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper

object ErrorCode {
    const val SUCCESS = 0
    const val MSP_ERROR_NO_DATA = 10118
}

object SpeechConstant {
    const val PARAMS = "params"
    const val ENGINE_TYPE = "engine_type"
    const val TYPE_CLOUD = "cloud"
    const val RESULT_TYPE = "result_type"
    const val LANGUAGE = "language"
    const val ACCENT = "accent"
    const val VAD_BOS = "vad_bos"
    const val VAD_EOS = "vad_eos"
    const val ASR_PTT = "asr_ptt"
    const val AUDIO_FORMAT = "audio_format"
}

fun interface InitListener {
    fun onInit(code: Int)
}

class SpeechError(val errorCode: Int)

class RecognizerResult(val resultString: String)

interface RecognizerListener {
    fun onBeginOfSpeech()
    fun onError(error: SpeechError)
    fun onEndOfSpeech()
    fun onResult(results: RecognizerResult, isLast: Boolean)
    fun onVolumeChanged(volume: Int, data: ByteArray)
    fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?)
}

class SpeechUtility private constructor() {
    companion object {
        private var utility: SpeechUtility? = null

        @JvmStatic
        fun createUtility(context: Context, params: String): SpeechUtility =
            SpeechUtility().also { utility = it }

        @JvmStatic
        fun getUtility(): SpeechUtility? = utility
    }
}

class SpeechRecognizer private constructor() {
    /**
     * These are stored but never read here, while the SDK's recognizer uses them.
     */
    private val parameters = HashMap<String, String>()
    private var listener: RecognizerListener? = null

    val isListening: Boolean
        get() = listener != null

    fun setParameter(key: String, value: String?): Boolean {
        if (key == SpeechConstant.PARAMS && value == null) parameters.clear()
        else if (value != null) parameters[key] = value
        return true
    }

    fun startListening(listener: RecognizerListener): Int {
        this.listener = listener
        // Unlike the SDK, this opens no microphone, and onVolumeChanged is never called.
        listener.onBeginOfSpeech()
        return ErrorCode.SUCCESS
    }

    /** The end of speech: the fed results (or errors) reach the listener, in the order fed. */
    fun stopListening() {
        val current = listener ?: return
        listener = null
        // These callbacks run synchronously inside stopListening, while the SDK delivers them
        // later.
        current.onEndOfSpeech()
        if (fed.isEmpty()) {
            current.onError(SpeechError(ErrorCode.MSP_ERROR_NO_DATA))
            return
        }
        while (fed.isNotEmpty()) {
            val next = fed.removeAt(0)
            if (next is SpeechError) current.onError(next)
            else current.onResult(RecognizerResult(next as String), fed.isEmpty())
        }
    }

    companion object {
        private val fed = ArrayList<Any>()

        /** Refused until SpeechUtility.createUtility has run, as with the SDK. */
        @JvmStatic
        fun createRecognizer(context: Context?, listener: InitListener?): SpeechRecognizer {
            checkNotNull(SpeechUtility.getUtility()) { "SpeechUtility.createUtility must come first" }
            val recognizer = SpeechRecognizer()
            Handler(Looper.getMainLooper()).post { listener?.onInit(ErrorCode.SUCCESS) }
            return recognizer
        }

        /** The cloud's answer for the speech now being heard: the recogniser's JSON. */
        @JvmStatic
        fun feedResult(json: String) {
            fed.add(json)
        }

        /** The cloud's refusal for the speech now being heard. */
        @JvmStatic
        fun feedError(code: Int) {
            fed.add(SpeechError(code))
        }
    }
}
