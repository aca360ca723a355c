package matrix.mobile.plugin.speech

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.ComponentActivity
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.MainScope
import matrix.mobile.view.core.CallbackContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/**
 * Does the host's part for the plug-in under Robolectric (activity, activated web view, main-thread
 * scope), and plays the device through Robolectric's shadows.
 */
class PluginHost {
    val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    val activity: ComponentActivity = controller.get()
    /** What came back through the requests' callbacks, and the scripts evaluated in the web view. */
    val results = CopyOnWriteArrayList<String>()
    val scripts = CopyOnWriteArrayList<String>()
    /**
     * Records each script instead of running it, and never calls resultCallback.
     */
    val webView = object : WebView(activity) {
        override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
            scripts += script
        }
    }.apply { isActivated = true }
    val plugin = SpeechPlugin().apply {
        attach(activity, webView, MainScope())
        pluginInitialize()
    }
    private var heardIntent: Intent? = null
    private var answered: Any? = null

    init {
        // Registering a RecognitionService makes speech recognition available. A test removes it
        // by the package name "recognizer".
        val service = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "recognizer"; name = "Recognizer" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), service)
        settle()
    }

    fun execute(action: String, rawArgs: String = ""): Boolean =
        plugin.execute(action, rawArgs, CallbackContext { results += it })

    /** Runs the main looper until [done] holds; false after five seconds. */
    fun runUntil(done: () -> Boolean): Boolean {
        // The limit is wall-clock time: runUntil returns false after 5 s, and callers that ignore
        // the result simply go on.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            // Idling the main looper does not run the IO and Default dispatchers, so the sleep
            // gives them time to progress.
            Thread.sleep(5)
        }
        return false
    }

    fun settle() = runUntil { shadowOf(Looper.getMainLooper()).isIdle }

    /** Runs until the request's callback has answered. */
    fun awaitResult(count: Int = 1) = runUntil { results.size >= count }.also { settle() }

    /**
     * This is the last TextToSpeech created, so after a second speakTTS it is the new engine.
     */
    val engine get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    fun engineReports(status: Int = TextToSpeech.SUCCESS) = engine.onInitListener.onInit(status)

    /** The user answers the plug-in's microphone request. */
    fun answerPermission(grant: Boolean) {
        // Compared by identity with the request already answered, so the same question is never
        // answered twice.
        check(runUntil { shadowOf(activity).lastRequestedPermission.let { it != null && it !== answered } }) { "no permission asked" }
        val request = shadowOf(activity).lastRequestedPermission
        answered = request
        if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false) // the question closes, as the system does
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { answer })
    }

    val recognizer get() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /** Runs until the recognizer has started listening anew, and gives what it was started with. */
    fun listening(): Intent {
        // Identity against the last intent returned, so only a fresh startListening counts.
        check(runUntil { ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { recognizer.lastRecognizerIntent !== heardIntent } == true }) { "not listening" }
        heardIntent = recognizer.lastRecognizerIntent
        return heardIntent!!
    }

    /** Once the recognizer listens, the user says [words], or nothing when null. */
    fun hear(words: String?): Intent {
        val intent = listening()
        recognizer.triggerOnReadyForSpeech(Bundle())
        settle()
        if (words == null) {
            // ERROR_NO_MATCH plays a user who says nothing. The tests expect its message "no
            // speech".
            recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        } else {
            recognizer.triggerOnEndOfSpeech()
            settle()
            recognizer.triggerOnResults(recognized(words))
        }
        return intent
    }

    /** Once a stop request has run, the recognizer returns [words]. */
    fun stopReturns(words: String) {
        settle()
        recognizer.triggerOnResults(recognized(words))
    }

    private fun recognized(words: String) =
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) }
}
