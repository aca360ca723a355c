/*
 * Wraps Android's SpeechRecognizer behind STTRepository: recognizer callbacks update engineState
 * and pass one STTData per session through a rendezvous channel. start and stop each return a cold
 * flow that drives the recognizer, waits on the channel, emits the single value it receives and
 * completes. The recognizer is created lazily, and the listener is attached only in start, so
 * callbacks reach the channel only after start has been collected.
 */
package matrix.mobile.plugin.speech.stt

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

class STTFactory(private val context: Context, val matrixMobileScope: CoroutineScope) : STTRepository {

    /**
     * Writes under this instance's lock, so callback threads and launched coroutines set the state
     * one at a time.
     */
    private fun setStatus(state: STTState) {
        synchronized(this) {
            _engineState.value = state
        }
    }

    private var _engineState = MutableStateFlow<STTState>(STTState.Idle)
    val engineState = _engineState.asStateFlow()
    /**
     * A default Channel is a rendezvous channel: a send suspends until a start or stop flow is
     * receiving, so a result with no collector stays parked in its launched coroutine.
     */
    private val dataChannel = Channel<STTData>()

    /** Hands [data] to the flow waiting on [dataChannel], then to any other flow waiting with it. */
    private suspend fun sendToWaitingFlows(data: STTData) {
        dataChannel.send(data)
        // trySend succeeds only while another receiver is already suspended, so with a single
        // collector this loop stops at once.
        while (dataChannel.trySend(data).isSuccess) Unit
    }

    private val mSpeechRecognizer: SpeechRecognizer by lazy {
        SpeechRecognizer.createSpeechRecognizer(context)
    }

    /**
     * ERROR_CLIENT and ERROR_NO_MATCH share the text "no speech", and unlisted codes give "unknown
     * error".
     */
    private fun getErrorMessage(errorCode: Int) = when (errorCode) {
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "network time out"
        SpeechRecognizer.ERROR_NETWORK -> "error network"
        SpeechRecognizer.ERROR_AUDIO -> "error audio"
        SpeechRecognizer.ERROR_SERVER -> "error server"
        SpeechRecognizer.ERROR_CLIENT -> "no speech"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "speech time out"
        SpeechRecognizer.ERROR_NO_MATCH -> "no speech"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "recognizer busy"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "insufficient permissions"
        SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> "too many requests"
        SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> "server disconnected"
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> "language not supported"
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "language unavailable"
        else -> "unknown error"
    }

    private val mRecognitionListener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            setStatus(STTState.Waiting)
        }

        override fun onBeginningOfSpeech() {
            setStatus(STTState.Running)
        }

        override fun onRmsChanged(rmsdB: Float) {

        }

        override fun onBufferReceived(buffer: ByteArray?) {

        }

        override fun onEndOfSpeech() {
            setStatus(STTState.Finishing)
        }

        // Both branches deliver STTData(Error(message), message) and differ only in engineState.
        // Example: ERROR_NETWORK leaves engineState at Error("error network") and cancels the
        // recognizer.
        override fun onError(error: Int) {
            val message = getErrorMessage(error)
            when(error){
                // No speech heard: go back to idle and hand the error to the waiting flow
                SpeechRecognizer.ERROR_CLIENT,SpeechRecognizer.ERROR_NO_MATCH ->{
                    matrixMobileScope.launch {
                        setStatus(STTState.Idle)
                        sendToWaitingFlows(STTData(STTState.Error(message),message))
                    }
                }
                else ->{
                    // Other errors set the state and cancel, then hand the error to the waiting flow.
                    setStatus(STTState.Error(message))
                    mSpeechRecognizer.cancel()
                    matrixMobileScope.launch { sendToWaitingFlows(STTData(STTState.Error(message),message)) }
                }
            }
        }

        override fun onResults(results: Bundle?) {
            // A null bundle or a missing list becomes an empty list, so the emitted text is empty.
            val resultData = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) ?: arrayListOf()
            matrixMobileScope.launch {
                // Sends the top candidate with whatever engineState holds now. The state is not
                // Idle yet, because Idle is set only after the send returns.
                sendToWaitingFlows(STTData(engineState.value,resultData.getOrNull(0) ?: ""))
                setStatus(STTState.Idle)
            }
        }

        override fun onPartialResults(partialResults: Bundle?) {

        }

        override fun onEvent(eventType: Int, params: Bundle?) {

        }
    }

    override fun engineStateListener(): StateFlow<STTState> {
        return engineState
    }

    /**
     * Nothing runs until the flow is collected. Each collection attaches the listener, starts
     * listening and emits exactly one STTData.
     */
    override fun start(language: String): Flow<STTData>  {
        return flow {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
            }
            mSpeechRecognizer.setRecognitionListener(mRecognitionListener)
            mSpeechRecognizer.startListening(intent)
            emit(dataChannel.receive())
        }
    }

    /**
     * Asks the recognizer to finish on the audio heard so far, then waits for the resulting result
     * or error. A start flow that is waiting too also receives it.
     */
    override fun stop() : Flow<STTData>  {
        return flow {
            mSpeechRecognizer.stopListening()
            emit(dataChannel.receive())
        }
    }

    override fun destroy() {
        try {
            // The recognizer calls run later on the main dispatcher, so destroy returns before
            // they happen.
            matrixMobileScope.launch(Dispatchers.Main) {
                mSpeechRecognizer.stopListening()
                mSpeechRecognizer.cancel()
                mSpeechRecognizer.destroy()
            }
        } finally {
            // Runs as soon as launch returns, so engineState reads Idle before the recognizer is
            // actually destroyed.
            setStatus(STTState.Idle)
        }
    }

}
