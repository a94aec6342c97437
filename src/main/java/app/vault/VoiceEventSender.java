/*
 * Delivers a dictation event to the page by calling window.flowVoiceEvent with id, type and text
 * as JSON-quoted strings; optional chaining skips pages without the handler, and nothing is sent
 * without allowed content or a WebView.
 */
package app.vault;

import org.json.JSONObject;

import studio.brivarel.flow.MainActivity;

public final class VoiceEventSender {
    public final Object activity;

    public VoiceEventSender(Object activity) {
        this.activity = activity;
    }

    public void sendVoiceEvent(String id, String type, String text) {
        MainActivity activity = (MainActivity) this.activity;
        if (!activity.isContentAllowed() || activity.webView == null) return;
        activity.webView.evaluateJavascript("window.flowVoiceEvent?.("
                        + JSONObject.quote(id) + "," + JSONObject.quote(type) + ","
                        + JSONObject.quote(text) + ")",
                null);
    }
}
