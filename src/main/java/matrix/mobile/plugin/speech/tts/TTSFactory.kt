/*
 * Speaks a request's message, or stops speaking, on a TextToSpeech engine that the caller passes
 * in. The success callback runs only when the engine call returns SUCCESS.
 */
package matrix.mobile.plugin.speech.tts

import android.app.Activity
import android.speech.tts.TextToSpeech
import java.util.Locale
import kotlinx.coroutines.coroutineScope
import matrix.mobile.plugin.speech.SpeechPluginException
import matrix.mobile.view.core.CallbackStatus

class TTSFactory(activity: Activity) : TTSRepository {

    /** The languages the plug-in speaks, keyed by the language tag the page sends. */
    enum class LanguageList(val key: String) {
        ENGLISH("en-US"),
        KOREAN("ko-KR"),
        JAPANESE("ja-JP"),
        CHINESE("zh-CN")
    }

    override suspend fun speakTTS(tts: TextToSpeech, data: TTSModel, successCallback: () -> Unit) {
        // The position in this list picks the language; -1 means the requested tag isn't among the
        // supported ones.
        val languageList = coroutineScope(TTSFactorySpeakTTSLanguageListClosure())
        val position = coroutineScope(TTSFactorySupportedLanguagePositionClosure(languageList, data.language!!))
        if (position == -1)
            // For "fr-FR" the request is answered "error INVALID_PARAM: Unsupported language:
            // fr-FR" and nothing is spoken.
            throw SpeechPluginException(CallbackStatus.INVALID_PARAM, message = "Unsupported language: ${data.language}")

        // "ko-KR" becomes Locale.KOREA, as the speech tests check.
        tts.language = Locale.forLanguageTag(languageList[position].key)
        tts.setSpeechRate(data.speechSpeed)
        // QUEUE_FLUSH drops whatever the engine was still saying before the new message.
        if (tts.speak(data.message, TextToSpeech.QUEUE_FLUSH, null, null) == TextToSpeech.SUCCESS)
            successCallback()
    }

    override suspend fun stopTTS(tts: TextToSpeech, successCallback: () -> Unit) {
        if (tts.stop() == TextToSpeech.SUCCESS)
            successCallback()
    }
}
