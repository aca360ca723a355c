/*
 * Holds a language value, serialized by Gson under the key "language".
 */
package matrix.mobile.plugin.speech.stt

import com.google.gson.annotations.SerializedName

data class STTModel(@SerializedName("language") val language: String)
