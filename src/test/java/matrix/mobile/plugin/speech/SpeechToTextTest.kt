/*
 * Robolectric tests of the speech-to-text requests: the microphone permission, the language handed
 * to the recognizer, the states scripted into the web view, and errors. PluginHost registers a
 * recognition service, so recognition counts as available unless a test removes it. The host's
 * hear and stopReturns drive the recognizer's callbacks in the order a device would.
 */
package matrix.mobile.plugin.speech

import android.Manifest
import android.speech.RecognizerIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpeechToTextTest {
    private val host = PluginHost()

    /**
     * Granting up front means no permission question is asked.
     */
    private fun grantMicrophone() = shadowOf(host.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)

    @Test
    fun startSpeechToTextReturnsTheWordsHeardInTheLanguage() {
        grantMicrophone()
        host.execute("startSpeechToText", """{"language":"ko-KR"}""")
        // hear waits for listening, then fires ready, end of speech and the results, and returns
        // the recognizer's intent.
        val intent = host.hear("안녕하세요")
        host.awaitResult()
        // The request's language tag is passed through unchanged as EXTRA_LANGUAGE.
        assertEquals("ko-KR", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertEquals(listOf("success: 안녕하세요"), host.results)
    }

    @Test
    fun stopSpeechToTextWhileListeningAnswersTheStartAndTheStop() {
        grantMicrophone()
        host.execute("startSpeechToText", """{"language":"en-US"}""")
        // Waiting until listening makes the stop reach a running recognizer.
        host.listening()
        host.execute("stopSpeechToText")
        // The single result answers both requests, so two identical successes arrive.
        host.stopReturns("good morning")
        host.awaitResult(2)
        assertEquals(List(2) { "success: good morning" }, host.results)
    }

    @Test
    fun recognizerStatesReachTheWebViewOnlyWhileItIsActivated() {
        grantMicrophone()
        host.execute("startSpeechToText", """{"language":"en-US"}""")
        host.hear("hello")
        host.awaitResult()
        // The dollar sign is escaped so the script keeps its literal "$h".
        val event = { state: String -> "\$h.speech.onSpeechToTextEventChanged({\"state\":\"$state\"});" }
        // One start-and-hear cycle scripts exactly these four states in this order.
        assertEquals(listOf("Idle", "Waiting", "Finishing", "Idle").map(event), host.scripts)

        // With the web view deactivated, no new script is evaluated, yet the request is still
        // answered.
        host.webView.isActivated = false
        host.execute("startSpeechToText", """{"language":"en-US"}""")
        host.hear("hello")
        host.awaitResult(2)
        // The count stays at four, from the first cycle only.
        assertEquals(4, host.scripts.size)
    }

    @Test
    fun recognizerErrorsReachTheWebViewAndTheCallerWithTheirMessage() {
        grantMicrophone()
        host.execute("startSpeechToText", """{"language":"en-US"}""")
        host.listening()
        // A network error reaches the web view as an Error state and the caller as
        // STT_ENGINE_ERROR, both with the message "error network".
        host.recognizer.triggerOnError(android.speech.SpeechRecognizer.ERROR_NETWORK)
        host.awaitResult()
        assertTrue(host.scripts.last(), host.scripts.last().contains("""{"state":"Error","errorMsg":"error network"}"""))
        assertEquals(listOf("error STT_ENGINE_ERROR: error network"), host.results)
    }

    @Test
    fun grantedPermissionReplaysTheRequest() {
        // Without a grant, the plug-in asks for the microphone before listening.
        host.execute("startSpeechToText", """{"language":"ko-KR"}""")
        host.answerPermission(grant = true)
        // After the grant, the original request runs with its language and gets the words heard.
        host.hear("네")
        host.awaitResult()
        assertEquals(listOf("success: 네"), host.results)
    }

    @Test
    fun deniedOrInterruptedPermissionGivesNoPermission() {
        host.execute("startSpeechToText", """{"language":"ko-KR"}""")
        // Wait for the question to be open before stopping.
        host.runUntil { shadowOf(host.activity).lastRequestedPermission != null }
        // Stopped while the question is open: Android answers the second question empty.
        host.execute("stopSpeechToText")
        host.awaitResult()
        // The denial answers the start, giving the second NO_PERMISSION.
        host.answerPermission(grant = false)
        host.awaitResult(2)
        assertEquals(List(2) { "error NO_PERMISSION: Permission denied" }, host.results)
    }

    @Test
    fun noSpeechGivesTheEngineErrorWithItsMessage() {
        grantMicrophone()
        host.execute("startSpeechToText", """{"language":"en-US"}""")
        // Silence is fired as ERROR_NO_MATCH, which the caller receives as "no speech".
        host.hear(null)
        host.awaitResult()
        assertEquals(listOf("error STT_ENGINE_ERROR: no speech"), host.results)
    }

    @Test
    fun missingOrEmptyLanguageIsAnInvalidParam() {
        // An empty language, like missing arguments, is refused with the default message, and no
        // permission is granted or asked for first.
        host.execute("startSpeechToText", """{"language":""}""")
        host.awaitResult()
        host.execute("startSpeechToText", "")
        host.awaitResult(2)
        assertEquals(List(2) { "error INVALID_PARAM: Invalid parameter" }, host.results)
    }

    @Test
    fun deviceWithoutRecognitionServiceIsUnsupported() {
        // Removing the only registered recognition service makes recognition unavailable.
        shadowOf(host.activity.packageManager).removeResolveInfosForIntent(
            android.content.Intent(android.speech.RecognitionService.SERVICE_INTERFACE), "recognizer")
        host.execute("startSpeechToText", """{"language":"en-US"}""")
        host.awaitResult()
        // The request gets the unsupported error and its default message, with no permission step.
        assertEquals(listOf("error UNSUPPORTED_STT_ON_DEVICE: ${SpeechPluginError.UNSUPPORTED_STT_ON_DEVICE.errorMsg}"), host.results)
    }
}
