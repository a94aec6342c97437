/*
 * Receives the callbacks of one speech recognition attempt and forwards them to the dictation
 * host, tagged with the request id. Each callback that acts first checks that the host still holds
 * this recognizer and request id, so callbacks from a replaced session are dropped. Readiness,
 * start and end of speech become progress messages. Results and errors end the request through the
 * host's done method. An attempt that preferred on-device recognition may instead be restarted
 * without that preference.
 */
package app.flowui;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

import app.speech.VoiceDictation;
import app.vault.VoiceEventSender;

public final class SpeechResultListener implements RecognitionListener {
    public final VoiceDictation sessionHost; public final SpeechRecognizer recognizer;
        public final String requestId; public final boolean preferDeviceOnly;

        public SpeechResultListener(VoiceDictation sessionHost, SpeechRecognizer recognizer,
                                    String requestId, boolean preferDeviceOnly) {
            this.sessionHost = sessionHost;
            this.recognizer = recognizer;
            this.requestId = requestId;
            this.preferDeviceOnly = preferDeviceOnly;
        }

        public final boolean isCurrentSession() {
            // Both must match: a newer request on the same recognizer, or the same id on another
            // recognizer, counts as stale.
            return recognizer == sessionHost.recognizer
                    && requestId.equals(sessionHost.activeRequestId);
        }

        @Override public void onReadyForSpeech(Bundle params) {
            if (isCurrentSession()) ((VoiceEventSender) sessionHost.voiceEvents).sendVoiceEvent(requestId, "ready", "Habla ahora.");
        }

        @Override public void onBeginningOfSpeech() {
            if (isCurrentSession()) ((VoiceEventSender) sessionHost.voiceEvents).sendVoiceEvent(requestId, "ready", "Te escucho…");
        }

        /**
         * Sound levels, raw audio, partial results and other events are not used.
         */
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}

        @Override public void onEndOfSpeech() {
            if (isCurrentSession()) ((VoiceEventSender) sessionHost.voiceEvents).sendVoiceEvent(requestId, "ready", "Procesando el dictado…");
        }

        @Override public void onError(int error) {
            if (!isCurrentSession()) return;
            // While the on-device recognizer is preferred, every error except missing permission,
            // no match or speech timeout restarts the same request without that preference instead
            // of being reported.
            if (preferDeviceOnly && error != SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
                    && error != SpeechRecognizer.ERROR_NO_MATCH
                    && error != SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                sessionHost.start(requestId, false);
                return;
            }
            // The two language errors share one message, as do no-match and timeout; any unlisted
            // code, such as a network error, gets the generic message.
            String message = switch (error) {
                case SpeechRecognizer.ERROR_AUDIO -> "Android no pudo abrir el micrófono.";
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                        "Revisa el permiso de micrófono de Flow en Android.";
                case SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
                        "No se oyó una frase. Toca Dictar para repetir.";
                case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE,
                     SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ->
                        "El servicio de Android no tiene español disponible.";
                default -> "El servicio de dictado no pudo completar la frase.";
            };
            sessionHost.done(requestId, "error", message);
        }

        @Override public void onResults(Bundle results) {
            if (!isCurrentSession()) return;
            // A missing bundle, a missing or empty list, or a null first entry all report that no
            // phrase was recognized.
            ArrayList<String> values = results == null ? null
                    : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (values == null || values.isEmpty() || values.get(0) == null) {
                sessionHost.done(requestId, "error", "No se reconoció una frase."); return;
            }
            // Only the first hypothesis is sent, cut to 2,000 characters, so a 2,500-character
            // result arrives as its first 2,000.
            String text = values.get(0); sessionHost.done(
                requestId, "result", text.substring(0, Math.min(2_000, text.length())));
        }

        @Override public void onPartialResults(Bundle partialResults) {}
        @Override public void onEvent(int eventType, Bundle params) {}
    }
