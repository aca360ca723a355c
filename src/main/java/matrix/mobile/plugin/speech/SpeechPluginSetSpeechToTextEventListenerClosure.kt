/*
 * Converts each collected speech-to-text state into JSON and hands it to the plugin; only Error
 * states add an errorMsg field.
 */
package matrix.mobile.plugin.speech

import kotlinx.coroutines.flow.FlowCollector
import matrix.mobile.plugin.speech.stt.STTState
import org.json.JSONObject

internal class SpeechPluginSetSpeechToTextEventListenerClosure(private val plugin: SpeechPlugin) :
    FlowCollector<STTState> {
    override suspend fun emit(value: STTState) {
        //Create JSON Object
        val response = JSONObject()
        // The state's simple class name is what identifies the state to the receiver.
        response.put("state", value::class.java.simpleName)

        if (value is STTState.Error) {
            response.put("errorMsg", value.errMsg)
        }

        //Evaluate
        plugin.evaluateSpeechToText(response)
    }
}
