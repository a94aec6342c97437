/*
 * Exposes native operations to JavaScript in a WebView through @JavascriptInterface methods, which
 * WebView calls off the UI thread, so work that touches views is handed to activity.runOnUiThread
 * as an ActionTask, ShareTask, LaunchTask or PrintTask with an action code. Most methods first
 * require activity.isUnlocked(). The reminder methods also require the activity not to be locked
 * and, when the deviceLock preference is on, deviceUnlocked. Session text is kept AES-GCM
 * encrypted in the session-vault preferences, and the reminder queue is read and rewritten under
 * the FlowReminders.class lock. saveSession, getSavedSession and PIN checks synchronize on the
 * activity.
 */
package app.flowui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.AtomicFile;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

import studio.brivarel.flow.FlowReminders;
import studio.brivarel.flow.MainActivity;
import app.pin.WebViewLoader;
import app.vault.EncryptedStore;

public final class JsBridge {
    public final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns false when locked, when the text exceeds 100,000 chars, or when it does not parse as
     * a JSON object, since the JSONObject constructor throws and the catch returns false. The
     * cipher is initialised without parameters, so it picks the IV itself, and that IV is stored
     * beside the ciphertext as "IV.ciphertext". commit() writes synchronously, so the result
     * reports whether the value reached storage.
     */
    @JavascriptInterface
    public boolean saveSession(String json) {
        if (!activity.isUnlocked()) return false;
        // Holding the activity lock keeps a save from interleaving with getSavedSession or a PIN
        // check.
        synchronized (activity) {
            try {
                if (json.length() > 100_000) return false;
                new JSONObject(json);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, activity.getSessionKey());
                byte[] encrypted = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
                // The Base64 alphabet has no '.', so the dot splits the stored value into exactly
                // two parts, and NO_WRAP keeps newlines out of it.
                String value = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "."
                        + Base64.encodeToString(encrypted, Base64.NO_WRAP);
                return activity.getSharedPreferences("session-vault", Context.MODE_PRIVATE).edit()
                        .putString("encrypted", value).commit();
            } catch (Exception error) { return false; }
        }
    }

    /**
     * Returns "" for every failure: locked, nothing stored, a malformed value, or a GCM tag
     * mismatch, which makes doFinal throw into the catch.
     */
    @JavascriptInterface
    public String getSavedSession() {
        if (!activity.isUnlocked()) return "";
        synchronized (activity) {
            try {
                String value = activity.getSharedPreferences("session-vault", Context.MODE_PRIVATE)
                        .getString("encrypted", "");
                if (value.isEmpty()) return "";
                // The regex escape makes this a literal dot, so any value without exactly one dot
                // is treated as if nothing were saved.
                String[] parts = value.split("\\.");
                if (parts.length != 2) return "";
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, activity.getSessionKey(), new GCMParameterSpec(128,
                        Base64.decode(parts[0], Base64.NO_WRAP)));
                byte[] bytes = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
                return new String(bytes, StandardCharsets.UTF_8);
            } catch (Exception error) { return ""; }
        }
    }

    /**
     * Short-circuits to false when locked; otherwise the result is whether the removal was
     * committed.
     */
    @JavascriptInterface
    public boolean clearSavedSession() {
        return activity.isUnlocked() && activity.getSharedPreferences("session-vault", Context.MODE_PRIVATE)
                .edit().remove("encrypted").commit();
    }

    /**
     * Example: with deviceLock off, the last clause is true whatever deviceUnlocked holds, so the
     * result depends only on resumed, isUnlocked() and locked.
     */
    @JavascriptInterface
    public boolean canSyncTeam() {
        return activity.resumed && activity.isUnlocked() && !activity.locked
                && (!activity.getPreferences(Context.MODE_PRIVATE).getBoolean("deviceLock", false)
                || activity.deviceUnlocked);
    }

    /**
     * Rebuilds the queue from scratch, keyed "kind/id", so reminders missing from the input are
     * dropped. A bad row aborts the whole call before anything is written. When two rows share a
     * key, the later one replaces the earlier.
     */
    @JavascriptInterface
    public boolean syncReminders(String scope, String rowsJson) {
        if (activity.locked || !activity.isUnlocked()
                || (activity.getPreferences(Context.MODE_PRIVATE).getBoolean("deviceLock", false)
                && !activity.deviceUnlocked)) return false;
        synchronized (FlowReminders.class) {
            try {
                if (scope == null || scope.length() > 512 || rowsJson == null || rowsJson.length() > 1_500_000) {
                    return false;
                }
                JSONObject queue = FlowReminders.loadQueue(activity);
                JSONObject previousRows = queue.optJSONObject("rows");
                JSONObject rows = new JSONObject();
                // Tokens carry over only within the same scope. After a scope change every row
                // gets a new token, so every old notification is cancelled below.
                boolean sameScope = scope.equals(queue.optString("scope"));
                JSONArray input = new JSONArray(rowsJson);
                for (int index = 0; index < input.length(); index++) {
                    JSONObject row = input.getJSONObject(index);
                    String kind = row.getString("kind");
                    String id = row.getString("id");
                    // && binds tighter than ||, so this reads (neither payment nor quote) or id
                    // empty or id over 256 chars.
                    if (!"payment".equals(kind) && !"quote".equals(kind) || id.isEmpty() || id.length() > 256) {
                        return false;
                    }
                    // If it throws, the catch returns false and the stored queue stays as it was.
                    FlowReminders.validateRow(row);
                    String key = kind + "/" + id;
                    JSONObject previous = sameScope && previousRows != null ? previousRows.optJSONObject(key) : null;
                    // An unchanged reminder keeps its token and delivery state.
                    boolean unchanged = previous != null
                            && previous.getString("date").equals(row.getString("date"))
                            && previous.getString("text").equals(row.getString("text"));
                    // Example: if only the text of "quote/7" changed, it gets a fresh UUID and
                    // sent=false, and the loop below cancels the notification tagged with its old
                    // token.
                    row.put("token", unchanged ? previous.getString("token") : UUID.randomUUID().toString());
                    // sent stays true only when the row is unchanged and was already marked sent.
                    row.put("sent", unchanged && previous.optBoolean("sent"));
                    rows.put(key, row);
                }
                // The new queue is written before any notification is cancelled or any alarm is
                // set, so a failed write leaves the current notifications alone.
                JSONObject stored = new JSONObject().put("scope", scope).put("rows", rows);
                if (!new EncryptedStore(activity).writeRecord("brivarel.flow.reminder-queue.v1", stored.toString())) {
                    throw new IllegalStateException("No se pudieron guardar los avisos");
                }
                if (previousRows != null) {
                    // Cancel notifications whose reminder was removed or replaced.
                    Iterator<String> keys = previousRows.keys();
                    // Keys whose token carried over are skipped, and each remaining old token's
                    // notification is cancelled with tag token and id 1.
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String token = previousRows.getJSONObject(key).getString("token");
                        if (rows.has(key) && token.equals(rows.getJSONObject(key).getString("token"))) {
                            continue;
                        }
                        activity.getSystemService(NotificationManager.class).cancel(token, 1);
                    }
                }
                // The alarm is scheduled from the rows just stored, not from the input array.
                FlowReminders.scheduleAlarm(activity, rows);
                return true;
            } catch (Exception error) {
                return false;
            }
        }
    }

    @JavascriptInterface
    public boolean remindersAllowed() {
        // ensureChannel runs only when unlocked, because && short-circuits.
        return activity.isUnlocked() && FlowReminders.ensureChannel(activity);
    }

    @JavascriptInterface
    public void requestFlowReminders() {
        // Unlike most calls here, this one is not gated on isUnlocked().
        activity.runOnUiThread(new ActionTask(this, 1));
    }

    /**
     * Reads the launching intent, which qualifies only with the reminder action and a data URI.
     * The token is the URI's scheme-specific part, and the matching row's kind and id come back as
     * JSON, or "" if nothing matches.
     */
    @JavascriptInterface
    public String takeReminder(String scope) {
        if (activity.locked || !activity.isUnlocked()
                || (activity.getPreferences(Context.MODE_PRIVATE).getBoolean("deviceLock", false)
                && !activity.deviceUnlocked)) return "";
        Intent intent = activity.getIntent();
        if (intent == null || !"studio.brivarel.flow.OPEN_REMINDER".equals(intent.getAction())
                || intent.getData() == null) return "";
        String token = intent.getData().getSchemeSpecificPart();
        String destination = "";
        synchronized (FlowReminders.class) {
            if (token != null) {
                try {
                    JSONObject queue = FlowReminders.loadQueue(activity);
                    JSONObject rows = queue.getJSONObject("rows");
                    // A null scope throws here and is caught, which yields "".
                    if (scope.equals(queue.getString("scope"))) {
                        Iterator<String> keys = rows.keys();
                        while (keys.hasNext()) {
                            JSONObject row = rows.getJSONObject(keys.next());
                            if (token.equals(row.getString("token"))) {
                                destination = new JSONObject().put("kind", row.getString("kind"))
                                        .put("id", row.getString("id")).toString();
                                break;
                            }
                        }
                    }
                } catch (Exception error) {
                    destination = "";
                }
            }
        }
        // Resetting the action consumes the intent, so a second call fails the action check and
        // returns "" instead of opening the same reminder twice.
        if (!destination.isEmpty()) {
            intent.setAction(Intent.ACTION_MAIN);
        }
        return destination;
    }

    /**
     * When a PIN already exists, currentPin must pass checkPin; first-time setup needs no current
     * PIN. An empty newPin removes the hash. Otherwise the hash is stored and the failure counter
     * and block time are reset. apply() saves asynchronously, so true does not mean the value is
     * on disk yet.
     */
    @JavascriptInterface
    public boolean configurePin(String currentPin, String newPin) {
        if (!activity.isUnlocked()) return false;
        if (PinStore.isPinSet(activity)) {
            boolean valid;
            synchronized (activity) {
                valid = PinStore.checkPin(activity, currentPin);
            }
            if (!valid) return false;
        }
        try {
            if (newPin.isEmpty()) activity.getPreferences(Context.MODE_PRIVATE).edit().remove("pinHash").apply();
            else activity.getPreferences(Context.MODE_PRIVATE).edit().putString("pinHash", WebViewLoader.hashPassword(newPin))
                    .putInt("pinFailures", 0).putLong("pinBlockedUntil", 0L).apply();
            activity.authenticated = true;
            return true;
        } catch (Exception error) { return false; }
    }

    @JavascriptInterface
    public boolean unlockPin(String pin) {
        // Acts only while the activity is locked and a PIN exists. Success marks the activity
        // authenticated before the UI-thread task runs.
        if (!activity.locked || !PinStore.isPinSet(activity)) return false;
        boolean valid;
        synchronized (activity) {
            valid = PinStore.checkPin(activity, pin);
        }
        if (!valid) return false;
        activity.authenticated = true;
        activity.runOnUiThread(new ActionTask(this, 4));
        return true;
    }

    @JavascriptInterface
    public void enableDeviceLock() {
        if (activity.isUnlocked()) activity.runOnUiThread(new ActionTask(this, 5));
    }

    @JavascriptInterface
    public void disableDeviceLock() {
        if (activity.isUnlocked()) activity.runOnUiThread(new ActionTask(this, 2));
    }

    @JavascriptInterface
    public void lockNow() {
        activity.runOnUiThread(new ActionTask(this, 7));
    }

    /**
     * Rounds the remaining milliseconds up to whole seconds and works without unlocking. Example:
     * 1,001 ms gives (1001+999)/1000 = 2. A past block time gives 0 after truncation and Math.max.
     */
    @JavascriptInterface
    public long pinWaitSeconds() {
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        long remaining = preferences.getLong("pinBlockedUntil", 0) - System.currentTimeMillis();
        return Math.max(0, (remaining + 999) / 1000);
    }

    @JavascriptInterface
    public String getSecurityState() {
        if (!activity.isUnlocked()) return "";
        // Concatenated booleans print as true or false, so the string is always a valid JSON
        // object.
        return "{\"pinConfigured\":" + PinStore.isPinSet(activity)
                + ",\"deviceLockEnabled\":"
                + activity.getPreferences(Context.MODE_PRIVATE).getBoolean("deviceLock", false) + "}";
    }

    @JavascriptInterface
    public void importBackup() {
        if (activity.isUnlocked()) activity.runOnUiThread(new ActionTask(this, 0));
    }

    @JavascriptInterface
    public void exportBackup(String backup) {
        if (!activity.isUnlocked()) return;
        if (backup.getBytes(StandardCharsets.UTF_8).length > MainActivity.MAX_BACKUP_BYTES) {
            activity.runOnUiThread(new ActionTask(this, 3));
            return;
        }
        try {
            new JSONObject(backup);
            activity.runOnUiThread(new ShareTask(this, backup, 1));
        } catch (Exception ignored) {
            // Values that are not a JSON object are ignored.
        }
    }

    @JavascriptInterface
    public void dictateQuote(String requestId) {
        if (requestId == null || !requestId.matches("[A-Za-z0-9_-]{1,120}")) return;
        activity.runOnUiThread(new ShareTask(this, requestId, 0));
    }

    @JavascriptInterface
    public void stopQuoteDictation() {
        activity.runOnUiThread(new ActionTask(this, 6));
    }

    @JavascriptInterface
    public void openMeeting(String value) {
        if (!activity.isUnlocked() || value.length() > 4096) return;
        Uri uri = Uri.parse(value);
        if ("https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null) {
            activity.runOnUiThread(new LaunchTask(this, uri, 0));
        }
    }

    @JavascriptInterface
    public void printQuotation(String html, String documentName) {
        if (!activity.isUnlocked() || html == null || documentName == null
                || html.length() > 3_000_000 || documentName.length() > 200) return;
        activity.runOnUiThread(new PrintTask(this, html, documentName, 0));
    }

    @JavascriptInterface
    public void shareQuotation(String html, String documentName) {
        if (!activity.isUnlocked() || html.length() > 3_000_000 || documentName.length() > 200) return;
        activity.runOnUiThread(new PrintTask(this, html, documentName, 1));
    }

    @JavascriptInterface
    public void shareText(String text) {
        if (!activity.isUnlocked() || text.length() > 100_000) return;
        activity.runOnUiThread(new ShareTask(this, text, 2));
    }

    @JavascriptInterface
    public String readProtectedValue(String scope) {
        // A locked caller gets a JSON error object rather than an empty string.
        if (!activity.isUnlocked()) return "{\"error\":\"Desbloquea Flow\"}";
        return activity.protectedStore.readRecord(scope);
    }

    /**
     * For the OS scope, "available" is set to false before the write and back to true only after
     * it succeeds. A failure in between leaves it false rather than flagging a record that may be
     * incomplete.
     */
    @JavascriptInterface
    public boolean writeProtectedValue(String scope, String json) {
        if (!activity.isUnlocked()) return false;
        boolean osScope = "brivarel.flow.os.scope.v1".equals(scope);
        if (osScope && !activity.getSharedPreferences("os-summary-state", Context.MODE_PRIVATE)
                .edit().putBoolean("available", false).commit()) return false;
        if (!activity.protectedStore.writeRecord(scope, json)) return false;
        return !osScope || activity.getSharedPreferences("os-summary-state", Context.MODE_PRIVATE)
                .edit().putBoolean("available", true).commit();
    }

    /**
     * The OS-scope availability flag is cleared first, and its commit result is ignored. Workspace
     * scopes are overwritten with a blank value through WorkspaceStore. Other scopes have their
     * vault file deleted and are reported removed only if neither the file nor its .bak remains.
     */
    @JavascriptInterface
    public boolean removeProtectedValue(String scope) {
        if (!activity.isUnlocked()) return false;
        if ("brivarel.flow.os.scope.v1".equals(scope)) {
            activity.getSharedPreferences("os-summary-state", Context.MODE_PRIVATE)
                    .edit().putBoolean("available", false).commit();
        }
        EncryptedStore store = activity.protectedStore;
        // Holding the store lock keeps the removal from interleaving with other operations that
        // lock the same store.
        synchronized (store) {
            if (WorkspaceStore.isValidScope(scope)) {
                try {
                    WorkspaceStore.getInstance((Context) store.target)
                            .saveWorkspace(scope, EncryptedStore.blankValue(), EncryptedStore.getOrCreateKey(), store);
                    return true;
                } catch (Exception error) {
                    return false;
                }
            }
            try {
                AtomicFile file = new AtomicFile(store.vaultFile(scope));
                file.delete();
                if (file.getBaseFile().exists()) return false;
                // A leftover backup file would still hold the value.
                return !new File(file.getBaseFile() + ".bak").exists();
            } catch (Exception error) {
                return false;
            }
        }
    }
}
