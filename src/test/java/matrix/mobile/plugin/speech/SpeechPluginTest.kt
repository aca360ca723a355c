/*
 * Robolectric tests of request dispatch, error reporting and lifecycle. Each test builds a fresh
 * PluginHost, whose callback answers collect as "success..." or "error CODE: message" text.
 */
package matrix.mobile.plugin.speech

import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import matrix.mobile.view.core.CallbackStatus

@RunWith(RobolectricTestRunner::class)
class SpeechPluginTest {
    private val host = PluginHost()

    @Test
    fun unknownActionIsNotDefined() {
        // execute returns true even for an action it doesn't know; the refusal comes through the
        // callback, naming the action.
        assertTrue(host.execute("translate", "{}"))
        assertEquals(listOf("error NOT_DEFINED_ACTION: Request Action: translate"), host.results)
    }

    @Test
    fun handleExceptionReportsStatusAndMessageByPriority() {
        // An unknown action is answered first and cleared, so the list holds only the five reports
        // below.
        host.execute("translate")
        host.results.clear()
        val plugin = host.plugin
        // An explicit CallbackStatus wins over the plug-in error, and its own message is used.
        plugin.handleException(SpeechPluginException(CallbackStatus.NO_PERMISSION, SpeechPluginError.STT_ENGINE_ERROR))
        // With only a plug-in error, its code and default message are reported.
        plugin.handleException(SpeechPluginException(pluginError = SpeechPluginError.STT_ENGINE_ERROR))
        // A message given to the exception replaces the default one.
        plugin.handleException(SpeechPluginException(pluginError = SpeechPluginError.STT_ENGINE_ERROR, message = "busy"))
        // It is kept so the expected line can use its toString.
        val bare = SpeechPluginException()
        plugin.handleException(bare)
        // An exception of another type is reported as UNKNOWN with its toString.
        plugin.handleException(IllegalStateException("broken"))
        assertEquals(listOf(
            "error NO_PERMISSION: Permission denied",
            "error STT_ENGINE_ERROR: ${SpeechPluginError.STT_ENGINE_ERROR.errorMsg}",
            "error STT_ENGINE_ERROR: busy",
            "error UNKNOWN: $bare",
            "error UNKNOWN: java.lang.IllegalStateException: broken",
        ), host.results)
    }

    @Test
    fun activityStopAndDestroyReachTheEngineAndTheRecognizer() {
        host.execute("speakTTS", """{"language":"en-US","message":"Good night"}""")
        host.engineReports(TextToSpeech.SUCCESS)
        host.awaitResult()
        // Stopping the activity stops the engine; destroying it shuts the engine down and destroys
        // the recognizer.
        host.controller.pause().stop()
        assertTrue(host.engine.isStopped)
        host.controller.destroy()
        // Lets the destroy work queued on the main looper run before checking.
        host.settle()
        assertTrue(host.engine.isShutdown)
        // The recognizer exists even though no speech-to-text request ran here.
        assertTrue(host.recognizer.isDestroyed)
    }
}
