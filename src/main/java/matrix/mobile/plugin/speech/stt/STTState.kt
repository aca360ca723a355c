/*
 * Recognizer lifecycle states; only Error carries data, a message describing the failure.
 */
package matrix.mobile.plugin.speech.stt

sealed class STTState {
    object Idle : STTState()
    object Waiting : STTState()
    object Running : STTState()
    object Finishing : STTState()
    data class Error(val errMsg: String) : STTState()
}
