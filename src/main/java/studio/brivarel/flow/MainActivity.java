/*
 * Hosts the app's WebView and decides whether it shows the main page or the lock page. Three flags
 * gate the session: locked from the PIN, authenticated, and deviceUnlocked for the optional
 * device-credential lock kept in the "deviceLock" preference. pageUrl reads them, and lock, unlock
 * and the credential results reload the page to match. awaitingExternalActivity is raised before
 * the picker, share, print and credential screens start, so onStop keeps the session, and it is
 * cleared when they return. Their results arrive in onActivityResult by request code, with
 * pendingBackup and pendingDictationId carrying data across.
 */
package studio.brivarel.flow;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import app.flowui.ActionTask;
import app.flowui.FileChooserChromeClient;
import app.flowui.FinishOnFalseCallback;
import app.flowui.InsetsPaddingListener;
import app.flowui.JsBridge;
import app.flowui.MainWebViewClient;
import app.flowui.PdfExportJob;
import app.flowui.PinStore;
import app.speech.VoiceDictation;
import app.vault.EncryptedStore;
import app.vault.VoiceEventSender;

public final class MainActivity extends Activity {
    public static final String PAGE_URL = "https://appassets.androidplatform.net/assets/www/index.html";
    public static final String LOCK_URL = "https://appassets.androidplatform.net/assets/www/lock.html";
    public static final int REQUEST_FILE_CHOOSER = 13;
    public static final int REQUEST_IMPORT = 14;
    public static final int REQUEST_EXPORT = 15;
    public static final int REQUEST_DEVICE_UNLOCK = 16;
    public static final int REQUEST_DEVICE_LOCK_ON = 17;
    public static final int REQUEST_RECORD_AUDIO = 18;
    public static final int REQUEST_NOTIFICATIONS = 19;
    /**
     * This is compared with the bytes read so far after each chunk in importBackup.
     */
    public static final int MAX_BACKUP_BYTES = 16_000_000;

    public WebView webView;
    public WebView secondaryWebView;
    public ValueCallback<Uri[]> fileChooserCallback;
    /**
     * While this flag is true, onStop leaves the session open, and onResume skips the
     * device-credential check.
     */
    public volatile boolean awaitingExternalActivity;
    public PdfExportJob pdfJob;
    public volatile boolean pdfInProgress;
    public volatile boolean resumed;
    public volatile boolean locked;
    public volatile boolean deviceUnlocked;
    public volatile boolean authenticated;
    public EncryptedStore protectedStore;
    public JsBridge bridge;
    public final VoiceDictation dictation = new VoiceDictation();
    // The backup text that waits for the document the export picker returns.
    public String pendingBackup;
    // The dictation that waits for the microphone permission.
    public String pendingDictationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        protectedStore = new EncryptedStore(this);
        dictation.activity = this;
        dictation.voiceEvents = new VoiceEventSender(this);
        // The activity starts locked whenever a PIN exists, so the first page loaded is the lock
        // page.
        locked = PinStore.isPinSet(this);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The page gets scripts and DOM storage but no file or content URI access. The bridge is
        // exposed to it under the name FlowBridge.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        webView.setWebViewClient(new MainWebViewClient(this));
        webView.setWebChromeClient(new FileChooserChromeClient(this));
        bridge = new JsBridge(this);
        webView.addJavascriptInterface(bridge, "FlowBridge");
        webView.setOnApplyWindowInsetsListener(new InsetsPaddingListener());
        setContentView(webView);
        webView.loadUrl(pageUrl());
    }

    // The lock page while a PIN is set and not entered, or while the device credential is awaited.
    public String pageUrl() {
        boolean deviceLock = getPreferences(Context.MODE_PRIVATE).getBoolean("deviceLock", false);
        // Example: with no PIN, deviceLock true and deviceUnlocked false, the result is LOCK_URL.
        // Once the credential is confirmed, deviceUnlocked is true and the same call gives
        // PAGE_URL.
        return isUnlocked() && (!deviceLock || deviceUnlocked) ? PAGE_URL : LOCK_URL;
    }

    public boolean isUnlocked() {
        // The activity counts as unlocked when locked is clear and either the PIN was entered or
        // no PIN is set.
        return !locked && (authenticated || !PinStore.isPinSet(this));
    }

    public boolean isContentAllowed() {
        return resumed && isUnlocked();
    }

    public Key getSessionKey() throws Exception {
        return EncryptedStore.getOrCreateKey();
    }

    public static WebResourceResponse blockedResponse() {
        // An empty 403 text response, so a refused request gets no content.
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    public static String optPdfField(JSONObject object, String key, String fallback) {
        // Missing keys and explicit JSON nulls both give the fallback. optString on its own would
        // turn a JSON null into the text "null".
        if (object == null || !object.has(key) || object.isNull(key)) return fallback;
        return object.optString(key, fallback);
    }

    // The src of the first <img> whose class names the logo (or the cover), when it is a data
    // image.
    public static String extractLogoSrc(String html, boolean cover) {
        if (html == null) return "";
        // For example, a tag such as <img class="brand-logo" src="data:image/png;base64,...">
        // yields its data URI. If the first matching tag has an https src, the result is "" and
        // later tags are not tried.
        Matcher tags = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
        String wanted = cover ? "cover" : "logo";
        while (tags.find()) {
            String tag = tags.group();
            Matcher classes = Pattern.compile("\\bclass\\s*=\\s*[\"']([^\"']*)[\"']",
                    Pattern.CASE_INSENSITIVE).matcher(tag);
            // The class test is a substring match, so "nologo" matches too. Only the first class
            // attribute and the first src attribute of a tag are read.
            if (!classes.find() || !classes.group(1).toLowerCase().contains(wanted)) continue;
            Matcher src = Pattern.compile("\\bsrc\\s*=\\s*[\"']([^\"']*)[\"']",
                    Pattern.CASE_INSENSITIVE).matcher(tag);
            if (!src.find()) return "";
            String value = src.group(1).trim();
            return value.startsWith("data:image/") ? value : "";
        }
        return "";
    }

    public Bitmap decodeImage(String source) {
        if (source == null || !source.startsWith("data:image/")) return null;
        int comma = source.indexOf(',');
        // Only base64 data URIs are decoded, and any other encoding returns null. Bad base64
        // returns null through the exception, and BitmapFactory returns null for bytes it cannot
        // decode.
        if (comma < 0 || !source.substring(0, comma).endsWith(";base64")) return null;
        try {
            byte[] bytes = Base64.decode(source.substring(comma + 1), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException error) {
            return null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent then returns the latest intent instead of the launching one.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // A return from a screen the app started skips the credential check. onActivityResult runs
        // before onResume and may already have cleared the flag.
        boolean returning = awaitingExternalActivity;
        awaitingExternalActivity = false;
        if (!returning) confirmDeviceUnlock();
    }

    // Asks for the device credential when only it keeps the lock page.
    public void confirmDeviceUnlock() {
        // This prompts only when the PIN side is satisfied but pageUrl still gives the lock page,
        // which happens when deviceLock is on and deviceUnlocked is false.
        if (isUnlocked() && LOCK_URL.equals(pageUrl())) confirmDeviceCredential(REQUEST_DEVICE_UNLOCK);
    }

    @Override
    protected void onPause() {
        // resumed is cleared before super.onPause, so a check made during the pause already sees
        // the activity as not resumed.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A picker, share or print screen of the app's own keeps the session open.
        if (!awaitingExternalActivity) lock();
    }

    /**
     * Clears both authentication flags and sets locked again from whether a PIN exists. The
     * credential prompt is raised only while the activity is in front.
     */
    public void lock() {
        authenticated = false;
        deviceUnlocked = false;
        locked = PinStore.isPinSet(this);
        // Without a PIN or device lock the page stays as it was.
        if (webView != null && LOCK_URL.equals(pageUrl())) webView.loadUrl(LOCK_URL);
        if (resumed) confirmDeviceUnlock();
    }

    public void unlock() {
        // Clears the PIN lock and reloads whatever pageUrl now gives. If the device lock still
        // waits for its credential, confirmDeviceUnlock asks for it.
        locked = false;
        if (webView != null) webView.loadUrl(pageUrl());
        confirmDeviceUnlock();
    }

    // Asks for the device's own credential; false when the device has none.
    public boolean confirmDeviceCredential(int requestCode) {
        KeyguardManager keyguard = getSystemService(KeyguardManager.class);
        // KeyguardManager returns a null intent when the device has no secure lock, and that
        // becomes false here.
        Intent intent = keyguard == null ? null
                : keyguard.createConfirmDeviceCredentialIntent("Flow", "Confirma tu bloqueo de pantalla");
        if (intent == null) return false;
        awaitingExternalActivity = true;
        startActivityForResult(intent, requestCode);
        return true;
    }

    public void toast(String message) {
        // JSONObject.quote turns the message into a valid JavaScript string literal.
        if (webView != null) webView.evaluateJavascript("Flow.toast(" + JSONObject.quote(message) + ")", null);
    }

    @Override
    public void onBackPressed() {
        webView.evaluateJavascript("Flow.back()", new FinishOnFalseCallback(this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Other request codes, such as the notification one, need nothing here, and a null pending
        // id means no dictation is waiting.
        if (requestCode != REQUEST_RECORD_AUDIO || pendingDictationId == null) return;
        String id = pendingDictationId;
        pendingDictationId = null;
        // The pending id is taken and cleared before posting, so a repeated result cannot start
        // the same dictation twice.
        dictation.activeRequestId = id;
        // The permission dialog pauses the activity: the answer is handled once it is resumed.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                dictation.start(id, true);
            } else {
                dictation.done(id, "error", "Flow necesita el permiso de micrófono para dictar.");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Clearing the flag here covers results that arrive before onResume runs.
        awaitingExternalActivity = false;
        Uri uri = data == null ? null : data.getData();
        switch (requestCode) {
            case REQUEST_FILE_CHOOSER:
                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(
                            resultCode == RESULT_OK && uri != null ? new Uri[] {uri} : null);
                    fileChooserCallback = null;
                }
                break;
            case REQUEST_IMPORT:
                if (resultCode == RESULT_OK && uri != null) importBackup(uri);
                break;
            case REQUEST_EXPORT:
                String backup = pendingBackup;
                pendingBackup = null;
                if (resultCode == RESULT_OK && uri != null && backup != null) exportBackup(uri, backup);
                break;
            case REQUEST_DEVICE_UNLOCK:
                // Cancelling the unlock credential closes the activity instead of leaving it on
                // the lock page.
                if (resultCode != RESULT_OK) {
                    finish();
                    break;
                }
                deviceUnlocked = true;
                webView.loadUrl(pageUrl());
                break;
            case REQUEST_DEVICE_LOCK_ON:
                if (resultCode != RESULT_OK) break;
                // The lock is switched on only after a confirmed credential. deviceUnlocked is set
                // so that the current session is not sent to the lock page.
                getPreferences(Context.MODE_PRIVATE).edit().putBoolean("deviceLock", true).apply();
                deviceUnlocked = true;
                break;
            default:
                break;
        }
    }

    private void importBackup(Uri uri) {
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[65536];
            for (int read; (read = input.read(chunk)) != -1; ) {
                buffer.write(chunk, 0, read);
                // With full 64 KiB reads, 244 chunks are 15,990,784 bytes and still allowed. The
                // 245th chunk reaches 16,056,320 and shows the size message through ActionTask
                // kind 3.
                if (buffer.size() > MAX_BACKUP_BYTES) {
                    new ActionTask(bridge, 3).run();
                    return;
                }
            }
            // The whole file is decoded as UTF-8 and passed to Flow.importBackup as a quoted
            // string.
            webView.evaluateJavascript("Flow.importBackup("
                    + JSONObject.quote(buffer.toString(StandardCharsets.UTF_8.name())) + ")", null);
        } catch (Exception error) {
            toast("No se pudo leer el respaldo.");
        }
    }

    private void exportBackup(Uri uri, String backup) {
        // Mode "wt" truncates the document, so a shorter backup leaves no old bytes at its end.
        try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
            output.write(backup.getBytes(StandardCharsets.UTF_8));
            toast("Respaldo guardado.");
        } catch (Exception error) {
            toast("No se pudo guardar el respaldo.");
        }
    }
}
