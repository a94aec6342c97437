/*
 * Drives quote dictation through the bridge with Robolectric's shadow SpeechRecognizer. It checks
 * four things: a malformed request id is ignored, a new session destroys the previous recognizer
 * and drops its late results, stopping still lets the final results through, and a refused
 * microphone permission becomes an error event. Page notifications are observed as the last script
 * evaluated in the WebView, a call to window.flowVoiceEvent with the request id, the event kind
 * and the text.
 */
package studio.brivarel.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class DictationTest {
    /**
     * Packs one recognition hypothesis in the bundle layout that onResults receives.
     */
    static Bundle results(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return bundle;
    }

    @Test
    public void dictationResultsReachThePageAndReplacedSessionsAreDropped() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Grants the microphone permission and registers a recognition service with the package
        // manager, so dictation can create a recognizer.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.speech";
        service.serviceInfo.name = "Recognizer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(new ComponentName("com.example.speech", "Recognizer"));

        // An id containing a space is rejected before any recognizer is created.
        activity.bridge.dictateQuote("bad id");
        assertNull(activity.dictation.recognizer);
        activity.bridge.dictateQuote("q1");
        SpeechRecognizer first = (SpeechRecognizer) activity.dictation.recognizer;
        ShadowSpeechRecognizer firstShadow = shadowOf(first);
        // Starting a second session replaces the first recognizer and destroys it.
        activity.bridge.dictateQuote("q2");
        assertNotSame(first, activity.dictation.recognizer);
        assertTrue(firstShadow.isDestroyed());
        // Results that arrive from the destroyed first recognizer must not reach the page, so the
        // last evaluated script stays unchanged.
        String before = shadowOf(activity.webView).getLastEvaluatedJavascript();
        firstShadow.triggerOnResults(results("tarde"));
        assertEquals(before, shadowOf(activity.webView).getLastEvaluatedJavascript());

        // Stopping keeps the recognizer, which still delivers the final results.
        activity.bridge.stopQuoteDictation();
        shadowOf((SpeechRecognizer) activity.dictation.recognizer).triggerOnResults(results("dos sillas"));
        assertEquals("window.flowVoiceEvent?.(\"q2\",\"result\",\"dos sillas\")",
                shadowOf(activity.webView).getLastEvaluatedJavascript());
        // After the final result is delivered, the active request id is cleared.
        assertNull(activity.dictation.activeRequestId);
    }

    @Test
    public void refusedMicrophoneSendsAnErrorEvent() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // With the permission denied, dictation asks for RECORD_AUDIO instead of starting a
        // recognizer.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        activity.bridge.dictateQuote("q1");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // As Android does: the dialog pauses the activity, which gets the answer, then resumes.
        controller.pause();
        activity.onRequestPermissionsResult(MainActivity.REQUEST_RECORD_AUDIO,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        controller.resume();
        // The looper is idled after resume, so any work posted by the permission answer runs
        // before the error event is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.flowVoiceEvent?.(\"q1\",\"error\",\"Flow necesita el permiso de micrófono para dictar.\")",
                shadowOf(activity.webView).getLastEvaluatedJavascript());
    }
}
