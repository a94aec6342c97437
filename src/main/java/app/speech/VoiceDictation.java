/*
 * Runs Android speech dictation for one request at a time and reports the outcome through
 * VoiceEventSender; it also carries set-equality and packed-array helpers. start tears down any
 * earlier recognizer, creates an on-device or standard one, and listens for Mexican Spanish
 * free-form speech with one result, retrying once on the standard path if device-only setup
 * throws. done accepts only the id held in activeRequestId, clears it and the recognizer, then
 * sends the event. The fields are untyped and cast at use, so activity and voiceEvents must be
 * filled before start or done.
 */
package app.speech;

import android.content.Intent;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import app.flowui.SpeechResultListener;
import app.vault.VoiceEventSender;

import java.lang.reflect.Array;
import java.util.Set;

import studio.brivarel.flow.MainActivity;

public final class VoiceDictation {
    public Object activity;
    public Object voiceEvents;
    public Object recognizer;
    /**
     * Compared against the request id in done, but cast to PackedMap by entryAt, removeAt and
     * toArray.
     */
    public Object activeRequestId;

    public VoiceDictation(PackedMap activeRequestId) {
        this.activeRequestId = activeRequestId;
    }

    /**
     * True for the same object, or for a Set of equal size containing all of the other's elements;
     * {1,2} against {2,1} is true, and {1} against a List is false.
     */
    public static boolean equalsSet(Set set, Object other) {
        if (set != other) {
            if (other instanceof Set) {
                Set otherSet = (Set) other;
                try {
                    if (set.size() == otherSet.size() && set.containsAll(otherSet)) {
                        return true;
                    }
                } catch (NullPointerException | ClassCastException e) {
                    // Sets that reject the other's elements are not equal.
                }
            }
            return false;
        }
        return true;
    }

    // Entries are stored as pairs; the offset picks the first or second slot of a pair.
    public Object entryAt(int index, int offset) {
        // Index 2 with offset 1 reads entries[5].
        return ((PackedMap) activeRequestId).entries[(index << 1) + offset];
    }

    public void removeAt(int index) {
        ((PackedMap) activeRequestId).removeAt(index);
    }

    public void start(String id, boolean preferDeviceOnly) {
        MainActivity activity = (MainActivity) this.activity;
        SpeechRecognizer previous = (SpeechRecognizer) recognizer;
        recognizer = null;
        if (previous != null) {
            previous.destroy();
        }
        try {
            // Only the standard path checks availability; a device-only request goes straight to
            // creation and relies on the catch below.
            if (!preferDeviceOnly && !SpeechRecognizer.isRecognitionAvailable(activity)) {
                done(id, "error", "Android no encontró un servicio de dictado.");
                return;
            }
            // On-device recognition needs API 31 (S); on older versions a device-only request uses
            // the standard recognizer.
            SpeechRecognizer created = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && preferDeviceOnly
                    ? SpeechRecognizer.createOnDeviceSpeechRecognizer(activity)
                    : SpeechRecognizer.createSpeechRecognizer(activity);
            // Stored before listening starts so that a later start or done can destroy it.
            recognizer = created;
            created.setRecognitionListener(
                    new SpeechResultListener(this, created, id, preferDeviceOnly));
            created.startListening(
                    new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-MX")
                            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1));
        } catch (RuntimeException ignored) {
            // The retry passes false, so recursion stops after one level.
            if (preferDeviceOnly) {
                start(id, false);
            } else {
                done(id, "error",
                        "No se pudo iniciar el servicio de dictado de Android.");
            }
        }
    }

    public void done(String id, String type, String text) {
        // Results for a request that is no longer active are dropped, so late callbacks from a
        // replaced recognizer send nothing.
        if (!id.equals(activeRequestId)) return;
        activeRequestId = null;
        SpeechRecognizer obsolete = (SpeechRecognizer) recognizer;
        recognizer = null;
        if (obsolete != null) obsolete.destroy();
        ((VoiceEventSender) voiceEvents).sendVoiceEvent(id, type, text);
    }

    /**
     * Copies the chosen slot of each pair, allocating a new array of the same component type when
     * the given one is too small; with size 2 and a length-4 array, index 2 becomes null and index
     * 3 is untouched.
     */
    public Object[] toArray(Object[] array, int offset) {
        int size = ((PackedMap) activeRequestId).size;
        if (array.length < size) {
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
        }
        for (int i = 0; i < size; i++) {
            array[i] = entryAt(i, offset);
        }
        if (array.length > size) {
            array[size] = null;
        }
        return array;
    }

    public VoiceDictation() {}
}
