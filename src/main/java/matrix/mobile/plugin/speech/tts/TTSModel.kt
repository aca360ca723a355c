/*
 * Gson-mapped speech request: nullable language and message, plus a speechSpeed that defaults to
 * 1.0f.
 */
package matrix.mobile.plugin.speech.tts

import com.google.gson.annotations.SerializedName

data class TTSModel(
    @SerializedName("language")
    val language: String?,
    @SerializedName("message")
    val message: String?,
    @SerializedName("speechSpeed")
    val speechSpeed: Float = 1.0f
)
