/*
 * Decodes the raw JSON argument string into a speech-to-text model with Gson, returning the
 * nullable result to the caller unchecked.
 */
package matrix.mobile.plugin.speech

import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import matrix.mobile.plugin.speech.stt.STTModel

internal class SpeechPluginStartSpeechToTextDataClosure(private val rawArgs: String) :
    suspend (CoroutineScope) -> STTModel? {
    override suspend fun invoke(scope: CoroutineScope): STTModel? {
        //Decode Speech to Text Model
        return Gson().fromJson(rawArgs, STTModel::class.java)
    }
}
