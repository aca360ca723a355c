package matrix.mobile.plugin.speech

import kotlinx.coroutines.flow.FlowCollector
import matrix.mobile.plugin.speech.stt.STTData
import matrix.mobile.plugin.speech.stt.STTState
import matrix.mobile.view.core.CallbackContext

/**
 * Collects speech-to-text results, routing error states through the plugin and everything else to
 * the request's own callback.
 */
internal class SpeechPluginStartSpeechToTextClosure(
    private val plugin: SpeechPlugin,
    private val callbackContext: CallbackContext
) :
    FlowCollector<STTData> {
    /**
     * Every non-error state calls success with its recognitionText, so one request can be answered
     * more than once.
     */
    override suspend fun emit(value: STTData) {
        //Check if any error
        if (value.state is STTState.Error) {
            // Passing callbackContext makes the error answer this request rather than only the
            // plugin.
            plugin.handleException(
                SpeechPluginException(
                    pluginError = SpeechPluginError.STT_ENGINE_ERROR,
                    message = value.state.errMsg
                ), callbackContext
            )
            // An error state never reaches callbackContext.success, so recognition text is skipped
            // for it.
            return
        }

        callbackContext.success(value.recognitionText)
    }
}
