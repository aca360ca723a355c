/*
 * Decodes a text-to-speech request from JSON, requires both language and message to be non-empty,
 * then launches a loop that polls the shared engine-ready flag before speaking. A validation
 * failure is thrown from invoke itself, while a failure inside the launched loop goes through
 * errorFun to the plugin's handleException. The request's callback gets success only from the
 * lambda passed to speakTTS.
 */
package matrix.mobile.plugin.speech

import android.text.TextUtils
import com.google.gson.Gson
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import matrix.mobile.plugin.speech.tts.TTSModel
import matrix.mobile.utils.launchSafety
import matrix.mobile.view.core.CallbackContext
import matrix.mobile.view.core.CallbackStatus

internal class SpeechPluginSpeakTTSClosure(
    private val rawArgs: String,
    private val isTtsEngineInitialized: AtomicReference<Boolean?>,
    private val plugin: SpeechPlugin,
    private val callbackContext: CallbackContext
) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {

        //Decode Text to Speech Model
        val ttsModel = withContext(Dispatchers.IO) {
            Gson().fromJson(rawArgs, TTSModel::class.java)
        }

        //Check if language is not empty
        if (TextUtils.isEmpty(ttsModel.language)) {
            throw SpeechPluginException(CallbackStatus.INVALID_PARAM)
        }

        //Check if message is not empty
        if (TextUtils.isEmpty(ttsModel.message)) {
            throw SpeechPluginException(CallbackStatus.INVALID_PARAM)
        }

        //Wait for the TTS engine to be initialized, checking up to 10 times every 300 ms
        scope.launchSafety(Dispatchers.Default, errorFun = { plugin.handleException(it) },
            liveFun = {
                var i = 0
                while (true) {
                    ++i
                    // The flag is nullable, so both null and false count as not ready.
                    if (isTtsEngineInitialized.get() == true) {
                        //Speak TTS
                        plugin.ttsRepo.speakTTS(plugin.mTts!!, ttsModel) {
                            callbackContext.success()
                        }
                        // Breaking right after speakTTS keeps one request from being spoken more
                        // than once.
                        break
                    } else if (10 == i) {
                        // This is reached on the tenth failed check, after nine 300 ms waits, so
                        // the engine has about 2.7 seconds to become ready.
                        throw SpeechPluginException(
                            pluginError = SpeechPluginError.TTS_ENGINE_LOAD_FAIL,
                            message = SpeechPluginError.TTS_ENGINE_LOAD_FAIL.errorMsg
                        )
                    }
                    // delay suspends the coroutine instead of blocking a Default dispatcher thread
                    // between checks.
                    delay(300L)
                }
            })
    }
}
