package matrix.mobile.plugin.speech

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's example, not a test: does the host's part under Robolectric, sends each request of
 * the input file (-Dinput=FILE) to SpeechPlugin.execute and prints what came back.
 * A line is `action | rawArgs | what the device does`, steps split by `;`: grant, deny (the
 * microphone when asked), hear WORDS, silence. A speakTTS engine reports SUCCESS.
 */
@RunWith(RobolectricTestRunner::class)
class SpeechPluginExample {
    @Test
    fun run() {
        val host = PluginHost()
        // Falls back to the sample file under the test sources when -Dinput is not given.
        val input = File(System.getProperty("input") ?: "src/test/java/matrix/mobile/plugin/speech/example-requests.txt")
        host.scripts.forEach { println("web view: $it") }
        for (line in input.readLines().filter { it.isNotBlank() && !it.startsWith("#") }) {
            // Padding with two empty strings lets lines with one or two fields still destructure.
            // An extra "|" in rawArgs would split it.
            val (action, args, device) = (line.split("|") + "" + "").map { it.trim() }
            val results = host.results.size
            val scripts = host.scripts.size
            println("> $action $args")
            host.execute(action, args)
            // The engine reports SUCCESS right away, so the wait loop sees it ready on an early
            // poll.
            if (action == "speakTTS") host.engineReports()
            for (step in device.split(";").map { it.trim() }.filter { it.isNotEmpty() }) when {
                step == "grant" || step == "deny" -> host.answerPermission(step == "grant")
                step == "silence" -> host.hear(null)
                // For a stop, the recognizer returns the words at once, without waiting for it to
                // listen again.
                action == "stopSpeechToText" -> host.stopReturns(step.removePrefix("hear "))
                else -> host.hear(step.removePrefix("hear "))
            }
            // Waits for one new result. After 5 s it goes on without one, and the output simply
            // shows nothing.
            host.awaitResult(results + 1)
            host.scripts.drop(scripts).forEach { println("  web view: $it") }
            host.results.drop(results).forEach { println("  callback: $it") }
            if (action == "speakTTS" && host.results.last() == "success")
                println("  engine spoke: \"${host.engine.lastSpokenText}\" in ${host.engine.currentLanguage.toLanguageTag()}")
        }
        host.controller.pause().stop().destroy()
        host.settle()
        println("activity stopped and destroyed: engine shut down ${host.engine.isShutdown}, recognizer destroyed ${host.recognizer.isDestroyed}")
    }
}
