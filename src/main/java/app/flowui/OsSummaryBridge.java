/*
 * Exposes two calls to the summary page's JavaScript, both refused unless the activity is awaiting
 * the PIN. One reads a scope record from the encrypted store and checks it. It then reads the
 * workspace record the scope names and returns both with the month and device time zone. The other
 * passes the page's result to the main handler.
 */
package app.flowui;

import android.content.Context;
import android.webkit.JavascriptInterface;

import java.util.TimeZone;

import org.json.JSONObject;

import app.pagewait.DispatchTask;
import studio.brivarel.flow.OsSummaryActivity;
import app.vault.EncryptedStore;

public final class OsSummaryBridge {
    public final OsSummaryActivity activity;

    public OsSummaryBridge(OsSummaryActivity activity) { this.activity = activity; }

    @JavascriptInterface public void complete(String json) {
        // Interface calls arrive on a WebView background thread, so the result is posted to the
        // main handler rather than handled here.
        if (activity.isAwaitingPin()) activity.mainHandler.post(new DispatchTask(this, json, 3));
    }

    @JavascriptInterface public String readSource() {
        if (!activity.isAwaitingPin()) return "{\"error\":\"denied\"}";
        // "needs_refresh" means the data is absent or not yet written, as distinct from a read or
        // parse failure reported as "error".
        if (!activity.getSharedPreferences("os-summary-state", Context.MODE_PRIVATE).getBoolean("available", false))
            return "{\"error\":\"needs_refresh\"}";
        try {
            EncryptedStore store = new EncryptedStore(activity);
            JSONObject raw = new JSONObject(store.readRecord("brivarel.flow.os.scope.v1"));
            if (raw.has("error")) return "{\"error\":\"error\"}";
            if (!raw.optBoolean("found")) return "{\"error\":\"needs_refresh\"}";
            JSONObject scope = new JSONObject(raw.getString("value"));
            String dbKey = scope.getString("key");
            // Kind must be personal or team, and only a team scope may use the team key prefix.
            // Version must be 1; any mismatch lands in the catch as "error".
            if (!java.util.Arrays.asList("personal", "team").contains(scope.optString("kind"))
                || "team".equals(scope.optString("kind")) != dbKey.startsWith("brivarel.flow.team.")
                || scope.optInt("version") != 1
                || !WorkspaceStore.isValidScope(dbKey))
                throw new IllegalArgumentException();
            JSONObject db = new JSONObject(store.readRecord(dbKey));
            if (db.has("error")) return "{\"error\":\"error\"}";
            if (!db.optBoolean("found")) return "{\"error\":\"needs_refresh\"}";
            return new JSONObject()
                .put("db", new JSONObject(db.getString("value")))
                .put("scope", scope)
                .put("options", new JSONObject()
                    .put("month", activity.period)
                    .put("timezone", TimeZone.getDefault().getID()))
                .toString();
        } catch (Exception ignored) { return "{\"error\":\"error\"}"; }
    }
}
