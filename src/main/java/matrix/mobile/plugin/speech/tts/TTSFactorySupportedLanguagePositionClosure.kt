package matrix.mobile.plugin.speech.tts

import kotlinx.coroutines.CoroutineScope

// Index of the first entry whose key equals the language, or -1 if none matches.
internal class TTSFactorySupportedLanguagePositionClosure(
    private val languageList: Array<TTSFactory.LanguageList>,
    private val language: String
) : suspend (CoroutineScope) -> Int {
    /**
     * Comparison is plain string equality, so "en_US" or "EN-US" never matches "en-US".
     */
    override suspend fun invoke(scope: CoroutineScope): Int {
        // Stays -1 when the list is empty or no key matches; a null language is not accepted here.
        var position = -1
        for (index in languageList.indices) {
            if (language == languageList[index].key) {
                position = index
                // Stops at the first match, so duplicate keys resolve to the lowest index.
                break
            }
        }
        return position
    }
}
