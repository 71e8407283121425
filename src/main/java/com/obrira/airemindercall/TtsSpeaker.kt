/*
 * Speaks a reminder aloud with the platform text-to-speech engine, but only when TTS is enabled in
 * Prefs. Each speakReminder call creates a new engine. When that engine reports it is ready, it
 * picks a Bangla or US English locale, the best matching voice, and the pitch and rate. It then
 * queues a greeting followed by the reminder text twice, with pauses in between. stop halts
 * speech, shuts the engine down and drops it.
 */
package com.obrira.airemindercall

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale

class TtsSpeaker(context: Context) {

    private val appContext = context.applicationContext
    private var tts: TextToSpeech? = null
    private var speaking = false

    fun speakReminder(name: String, reminderText: String) {
        // When speech is off no engine is created at all.
        if (!Prefs.isTtsEnabled(appContext)) return

        tts = TextToSpeech(appContext) { status ->
            if (status != TextToSpeech.SUCCESS) return@TextToSpeech

            // The callback reads the field and not the new engine, so if stop cleared it before
            // initialisation finished nothing is spoken.
            val engine = tts ?: return@TextToSpeech
            val wantBangla = Prefs.isBangla(appContext)
            // languageOk is true only when a Bangla locale was applied, and it chooses both the
            // voice language and the greeting language.
            val languageOk = configureLanguage(engine, wantBangla)
            configureBestVoice(engine, languageOk)
            engine.setPitch(0.97f)
            engine.setSpeechRate(0.90f)

            val clean = name.trim()
            // A blank or whitespace-only name leaves the name out of the greeting.
            val greeting = if (languageOk) {
                if (clean.isNotEmpty()) "$clean, আপনার একটি রিমাইন্ডার আছে।" else "আপনার একটি রিমাইন্ডার আছে।"
            } else {
                if (clean.isNotEmpty()) "$clean, you have a reminder." else "You have a reminder."
            }

            speaking = true
            // QUEUE_FLUSH drops anything still playing, and the QUEUE_ADD calls then play in
            // order: greeting, 380 ms pause, text, 550 ms pause, text again.
            engine.speak(greeting, TextToSpeech.QUEUE_FLUSH, null, "g")
            engine.playSilentUtterance(380, TextToSpeech.QUEUE_ADD, "s1")
            engine.speak(reminderText, TextToSpeech.QUEUE_ADD, null, "b1")
            engine.playSilentUtterance(550, TextToSpeech.QUEUE_ADD, "s2")
            engine.speak(reminderText, TextToSpeech.QUEUE_ADD, null, "b2")
        }
    }

    /**
     * Try Bangla locales first, fall back to English/US.
     * Returns true only when a Bangla locale was successfully applied.
     */
    private fun configureLanguage(engine: TextToSpeech, preferBangla: Boolean): Boolean {
        if (preferBangla) {
            // Candidates go from the most specific to the least: Bangladesh, then India, then
            // Bangla with no country.
            val candidates = listOf(Locale("bn", "BD"), Locale("bn", "IN"), Locale("bn"))
            for (locale in candidates) {
                try {
                    val result = engine.isLanguageAvailable(locale)
                    // Any of the three available results is accepted; a missing-data or
                    // not-supported result, or an exception, moves on to the next candidate.
                    if (result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE ||
                        result == TextToSpeech.LANG_COUNTRY_AVAILABLE ||
                        result == TextToSpeech.LANG_AVAILABLE
                    ) {
                        engine.language = locale
                        return true
                    }
                } catch (_: Exception) {
                }
            }
        }
        // Fallback to English
        try {
            // English is also set whenever Bangla was not wanted at all.
            engine.language = Locale.US
        } catch (_: Exception) {
        }
        return false
    }

    /**
     * Picks the highest-quality offline voice for the target language,
     * falling back to the highest-quality voice of that language at all.
     */
    private fun configureBestVoice(engine: TextToSpeech, preferBangla: Boolean) {
        try {
            val targetLanguage = if (preferBangla) "bn" else "en"

            fun langOf(voice: Voice): String {
                return try {
                    // A voice whose locale cannot be read is treated as matching no language.
                    voice.locale.language
                } catch (_: Exception) {
                    ""
                }
            }

            // A null voice list is treated as empty.
            val offline = engine.voices
                ?.filter { langOf(it) == targetLanguage && !it.isNetworkConnectionRequired }
                ?: emptyList()

            // For example, offline voices of quality 300 and 400 give the 400 one. With no offline
            // match, the best voice that needs a network is used, and with no match at all the
            // engine keeps its default voice.
            val best = offline.maxByOrNull { it.quality }
                ?: engine.voices
                    ?.filter { langOf(it) == targetLanguage }
                    ?.maxByOrNull { it.quality }

            if (best != null) {
                engine.setVoice(best)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Engine exceptions are ignored and the field is cleared in any case, so calling stop again
     * does nothing.
     */
    fun stop() {
        try {
            tts?.stop()
            tts?.shutdown()
        } catch (_: Exception) {
        }
        tts = null
        speaking = false
    }
}
