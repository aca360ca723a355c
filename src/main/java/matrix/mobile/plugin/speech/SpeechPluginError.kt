/*
 * Error statuses the plug-in adds, each with a default message and a status model; the tests
 * expect that message whenever no other message is given.
 */
package matrix.mobile.plugin.speech

import matrix.mobile.view.core.CallbackStatusModel

/**
 * The plug-in's own error statuses, reported like the host's [matrix.mobile.view.core.CallbackStatus].
 */
enum class SpeechPluginError(val errorMsg: String) {
    UNSUPPORTED_STT_ON_DEVICE("Speech recognition is not available on this device"),
    TTS_NOT_RUNNING("Text to speech is not running"),
    TTS_ENGINE_LOAD_FAIL("Text to speech engine failed to load"),
    STT_ENGINE_ERROR("Speech recognition engine error");

    /**
     * The code is the constant's name, so an error is reported as "error STT_ENGINE_ERROR: ...".
     */
    val statusModel = CallbackStatusModel(name)
}
