/*
 * Bridges web-page requests to Android speech-to-text and text-to-speech. execute stores the
 * latest callback, action and arguments, then launches a coroutine in matrixMobileScope for each
 * action, and each coroutine's failure handler passes the throwable to handleException.
 * Recognition events are collected from sttRepository and pushed into the page through
 * evaluateSpeechToText. If the record-audio permission is missing, a request is made and
 * onRequestPermissionResult re-runs execute with the stored fields. The TextToSpeech engine lives
 * in mTts and is rebuilt on every speak request; onStop halts speech and onDestroy releases both
 * engines.
 */
package matrix.mobile.plugin.speech

import android.Manifest
import android.annotation.SuppressLint
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.text.TextUtils
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import matrix.mobile.base.plugin.MatrixMobilePlugin
import matrix.mobile.plugin.speech.stt.STTFactory
import matrix.mobile.plugin.speech.stt.STTModel
import matrix.mobile.plugin.speech.stt.STTRepository
import matrix.mobile.plugin.speech.tts.TTSFactory
import matrix.mobile.plugin.speech.tts.TTSRepository
import matrix.mobile.utils.launchSafety
import matrix.mobile.view.core.CallbackContext
import matrix.mobile.view.core.CallbackStatus
import matrix.mobile.view.core.PermissionHelper
import org.json.JSONObject

class SpeechPlugin : MatrixMobilePlugin() {

    companion object {
        private const val TAG = "SpeechPlugin"
        /**
         * Request code passed to PermissionHelper and matched in onRequestPermissionResult to
         * recognise the answer to the microphone request.
         */
        private const val PERMISSION_SPEECH_TO_TEXT = 40011
        /**
         * These strings are the only actions execute handles; any other string is reported as
         * NOT_DEFINED_ACTION.
         */
        object Action {
            const val STT_START = "startSpeechToText"
            const val STT_STOP = "stopSpeechToText"
            const val SPEAK_TTS = "speakTTS"
            const val STOP_TTS = "stopTTS"
        }
    }

    private var callbackContext: CallbackContext? = null
    private var currentAction: String? = null
    private var rawArgs: String? = null

    /**
     * Built on first access, so pluginActivity is read only then, not when the plugin is
     * constructed.
     */
    internal val ttsRepo: TTSRepository by lazy { TTSFactory(pluginActivity) }
    /**
     * Null when no engine exists; replaced on every speak request and reset to null after stopTTS
     * finishes.
     */
    internal var mTts: TextToSpeech? = null
    /**
     * Lazy like ttsRepo; the factory also receives matrixMobileScope.
     */
    private val sttRepository: STTRepository by lazy { STTFactory(pluginActivity, matrixMobileScope) }

    /**
     * flowWithLifecycle collects only while the activity is at least STARTED, cancelling below
     * that state and restarting when it returns. Collection errors go to the latest request's
     * callback.
     */
    private fun setSpeechToTextEventListener() {
        matrixMobileScope.launchSafety(catchFunc = {
            sttRepository.engineStateListener()
                .flowWithLifecycle(pluginActivity.lifecycle, Lifecycle.State.STARTED)
                .collect(SpeechPluginSetSpeechToTextEventListenerClosure(this@SpeechPlugin))
        }, finallyFunc = {
            handleException(it)
        })
    }

    /**
     * Event JSON is inlined as a JavaScript object literal. When the web view is not activated the
     * event is dropped, not queued.
     */
    internal fun evaluateSpeechToText(jsonObj: JSONObject) {
        if (pluginWebView.isActivated) {
            pluginWebView.evaluateJavascript(
                "\$h.speech.onSpeechToTextEventChanged($jsonObj);",
                null
            )
        }
    }

    private val usesSpeechToTextPermissions = arrayOf(Manifest.permission.RECORD_AUDIO)
    /**
     * Returns true only if every listed permission is held. At the first missing one it requests
     * the whole array and returns false, so the caller skips its work and the action is re-run
     * after the user answers.
     */
    private fun checkSpeechToTextPermission(): Boolean {
        usesSpeechToTextPermissions.forEach {
            if (!PermissionHelper.hasPermission(this, it)) {
                PermissionHelper.requestPermissions(this, PERMISSION_SPEECH_TO_TEXT,
                    usesSpeechToTextPermissions
                )
                return false
            }
        }
        return true
    }

    /**
     * The listener starts once here, before any startSpeechToText request, so engine events reach
     * the page for the plugin's whole life.
     */
    override fun pluginInitialize() {
        super.pluginInitialize()
        setSpeechToTextEventListener()
    }

    @SuppressLint("ClickableViewAccessibility", "SourceLockedOrientationActivity")
    override fun execute(
        action: String, rawArgs: String,
        callbackContext: CallbackContext
    ): Boolean {
        // These three fields hold only the latest request. Errors from any earlier coroutine that
        // is still running, other than recognition errors, are reported through whatever callback
        // is stored at that moment.
        this.callbackContext = callbackContext
        this.currentAction = action
        this.rawArgs = rawArgs

        when (action) {
            Action.STT_START -> {
                // Checks run in order: arguments parsed off the main thread (null or empty
                // language gives INVALID_PARAM), then device support, then permission.
                matrixMobileScope.launchSafety(catchFunc = {
                    val model: STTModel = withContext(Dispatchers.IO, SpeechPluginStartSpeechToTextDataClosure(rawArgs))
                        ?: throw SpeechPluginException(CallbackStatus.INVALID_PARAM)
                    if (TextUtils.isEmpty(model.language))
                        throw SpeechPluginException(CallbackStatus.INVALID_PARAM)

                    if (!SpeechRecognizer.isRecognitionAvailable(pluginContext))
                        throw SpeechPluginException(
                            pluginError = SpeechPluginError.UNSUPPORTED_STT_ON_DEVICE)

                    if (checkSpeechToTextPermission()) {
                        // Collecting keeps this coroutine alive until the start flow completes,
                        // with results passed to this request's own callback.
                        sttRepository.start(model.language)
                            .collect(SpeechPluginStartSpeechToTextClosure(this@SpeechPlugin, callbackContext))
                    }

                }, finallyFunc = {
                    handleException(it)
                })
            }
            Action.STT_STOP -> {
                // Stopping needs the same device-support and permission checks as starting.
                matrixMobileScope.launchSafety(catchFunc = {

                    if (!SpeechRecognizer.isRecognitionAvailable(pluginContext))
                        throw SpeechPluginException(
                            pluginError = SpeechPluginError.UNSUPPORTED_STT_ON_DEVICE)

                    if (checkSpeechToTextPermission()) {
                        sttRepository.stop()
                            .collect(SpeechPluginStopSpeechToTextClosure(this@SpeechPlugin, callbackContext))
                    }
                }, finallyFunc = {
                    handleException(it)
                })
            }
            Action.SPEAK_TTS -> {
                // Set once the TTS engine reports a successful initialization
                val ready = AtomicReference<Boolean?>(false)
                // Any earlier engine is silenced and shut down before its reference is
                // overwritten.
                mTts?.let {
                    if (it.isSpeaking) {
                        it.stop()
                    }
                    it.shutdown()
                }
                // A new engine is created on every speak request. The previous instance is shut
                // down before this reference is replaced.
                mTts = TextToSpeech(pluginActivity) { status ->
                    if (status == TextToSpeech.SUCCESS) {
                        ready.set(true)
                    }
                }

                // Speaking runs on the IO dispatcher. The closure receives the ready flag, which
                // only the engine's init callback moves from false to true.
                matrixMobileScope.launchSafety(dispatcher = Dispatchers.IO,
                    catchFunc = SpeechPluginSpeakTTSClosure(rawArgs, ready, this, callbackContext),
                    finallyFunc = {
                        handleException(it)
                    })
            }
            // With no engine this reports TTS_NOT_RUNNING. After a stop, the engine is shut down
            // and cleared, so a second stopTTS reports TTS_NOT_RUNNING too.
            Action.STOP_TTS -> {
                matrixMobileScope.launchSafety(dispatcher = Dispatchers.IO, catchFunc = {
                    if (mTts == null)
                        throw SpeechPluginException(
                            pluginError = SpeechPluginError.TTS_NOT_RUNNING,
                            message = SpeechPluginError.TTS_NOT_RUNNING.errorMsg,
                        )
                    ttsRepo.stopTTS(mTts!!) {
                        mTts?.shutdown()
                        mTts = null
                        callbackContext.success()
                    }
                }, finallyFunc = {
                    handleException(it)
                })
            }
            else -> {
                // Unknown actions are reported through the callback just stored, and execute still
                // returns true.
                handleException(SpeechPluginException(
                    callbackStatus = CallbackStatus.NOT_DEFINED_ACTION,
                    message = "Request Action: $action",
                ))
            }
        }
        // Every action returns true; all outcomes, failures included, are delivered through the
        // callback.
        return true
    }

    /**
     * Plugin exceptions carry their own status and message. Anything else is reported as UNKNOWN
     * with its toString. The error goes to [callbackContext], by default the latest request's, and
     * nothing is sent if no request has arrived yet.
     */
    fun handleException(cause: Throwable, callbackContext: CallbackContext? = this.callbackContext) {
        if (cause is SpeechPluginException) {
            callbackContext?.error(cause.getStatusModel(), cause.errorMessage())
        } else {
            cause.printStackTrace()
            callbackContext?.error(CallbackStatus.UNKNOWN, cause.toString())
        }
    }

    /**
     * Only the speech-to-text request code is handled; answers for other codes are ignored.
     */
    override fun onRequestPermissionResult(requestCode: Int, permissions: Map<String, Boolean>) {
        when (requestCode) {
            PERMISSION_SPEECH_TO_TEXT -> {
                // Re-run the pending action once all permissions are granted. An empty answer
                // (the question was interrupted, e.g. by a second request) counts as denied.
                (permissions.isNotEmpty() && permissions.values.all { it }).let {
                    if (it) {
                        try {
                            // Re-running execute stores the same three values again. If any stored
                            // field is null, the thrown exception is caught below and reported as
                            // UNKNOWN.
                            execute(currentAction!!, rawArgs!!, callbackContext!!)
                        } catch (e: Exception) {
                            handleException(e)
                        }
                    } else {
                        // Denial is reported through the latest request's callback as
                        // NO_PERMISSION.
                        handleException(SpeechPluginException(CallbackStatus.NO_PERMISSION))
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Speech halts when the activity stops, but the engine is kept. It is shut down in
        // onDestroy, or when a speak request replaces it or stopTTS drops it.
        mTts?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the TTS engine and the recognition repository when the activity is destroyed.
        mTts?.shutdown()
        sttRepository.destroy()
    }
}
