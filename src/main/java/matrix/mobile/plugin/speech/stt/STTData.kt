/*
 * Pairs a recognizer state with its recognized text, empty by default.
 */
package matrix.mobile.plugin.speech.stt

data class STTData(val state: STTState, val recognitionText: String = "")
