/*
 * Robolectric tests of the text-to-speech requests. A speakTTS creates an engine, waits for the
 * test to report its initialisation through engineReports, then speaks; stopTTS stops and shuts
 * the engine down. Bad parameters, unsupported languages and failed engines get distinct errors.
 */
package matrix.mobile.plugin.speech

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextToSpeechTest {
    private val host = PluginHost()

    @Test
    fun speakTTSSpeaksTheMessageInTheLanguageAndShutsThePreviousEngineDown() {
        // speechSpeed is optional; the other speakTTS requests here leave it out.
        host.execute("speakTTS", """{"language":"ko-KR","message":"안녕하세요","speechSpeed":1.5}""")
        // Nothing is spoken until the engine reports SUCCESS.
        host.engineReports()
        host.awaitResult()
        assertEquals(listOf("success"), host.results)
        assertEquals("안녕하세요", host.engine.lastSpokenText)
        // "ko-KR" maps to Locale.KOREA.
        assertEquals(Locale.KOREA, host.engine.currentLanguage)
        // host.engine follows the newest engine, so the first one is held here.
        val first = host.engine
        host.execute("speakTTS", """{"language":"en-US","message":"Hi"}""")
        host.engineReports()
        host.awaitResult(2)
        // A second speakTTS builds a new engine and shuts the previous one down.
        assertTrue(first.isShutdown)
    }

    @Test
    fun stopTTSStopsTheEngineAndDropsIt() {
        host.execute("speakTTS", """{"language":"en-US","message":"Good morning"}""")
        host.engineReports()
        host.awaitResult()
        host.execute("stopTTS")
        host.awaitResult(2)
        // The first stopTTS both stops and shuts down the engine and answers success.
        assertTrue(host.engine.isStopped)
        assertTrue(host.engine.isShutdown)
        // With the engine dropped, a second stop finds nothing running and gets TTS_NOT_RUNNING.
        host.execute("stopTTS")
        host.awaitResult(3)
        assertEquals(listOf("success", "success", "error TTS_NOT_RUNNING: Text to speech is not running"), host.results)
    }

    @Test
    fun emptyOrMissingLanguageOrMessageIsAnInvalidParam() {
        // No engine report is needed here: parameters are rejected before anything is spoken.
        host.execute("speakTTS", """{"language":"","message":"Hi"}""")
        host.awaitResult()
        // A missing message is refused just like an empty language.
        host.execute("speakTTS", """{"language":"en-US"}""")
        host.awaitResult(2)
        assertEquals(List(2) { "error INVALID_PARAM: Invalid parameter" }, host.results)
        assertEquals(null, host.engine.lastSpokenText)
    }

    @Test
    fun languageOutsideTheListIsNotSpoken() {
        // "fr-FR" isn't in the supported list, so the request is refused with the language named.
        host.execute("speakTTS", """{"language":"fr-FR","message":"Bonjour"}""")
        host.engineReports()
        host.awaitResult()
        assertEquals(listOf("error INVALID_PARAM: Unsupported language: fr-FR"), host.results)
        assertEquals(null, host.engine.lastSpokenText)
    }

    @Test
    fun engineThatNeverGetsReadyFailsToLoad() {
        host.execute("speakTTS", """{"language":"en-US","message":"Hello"}""")
        // An engine that reports ERROR on start-up ends the request with TTS_ENGINE_LOAD_FAIL and
        // its default message.
        host.engineReports(android.speech.tts.TextToSpeech.ERROR)
        host.awaitResult()
        assertEquals(listOf("error TTS_ENGINE_LOAD_FAIL: ${SpeechPluginError.TTS_ENGINE_LOAD_FAIL.errorMsg}"), host.results)
    }
}
