/*
 * Suspend contract to speak a TTSModel or stop speech on a caller-supplied TextToSpeech engine.
 */
package matrix.mobile.plugin.speech.tts

import android.speech.tts.TextToSpeech

interface TTSRepository {
    suspend fun speakTTS(tts: TextToSpeech, data: TTSModel, successCallback: () -> Unit)
    suspend fun stopTTS(tts: TextToSpeech, successCallback: () -> Unit)
}
