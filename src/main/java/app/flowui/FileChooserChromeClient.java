/*
 * Handles a web page's file input by opening the system document picker and keeping the page's
 * callback on the main activity until the picker returns. If any accepted type mentions json, the
 * picker opens broadly and is narrowed to JSON, plain text and binary types. Otherwise it offers
 * PNG, JPEG and WebP images.
 */
package app.flowui;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import studio.brivarel.flow.MainActivity;

// Abre el selector nativo de Android para elegir una imagen o un archivo JSON.
public final class FileChooserChromeClient extends WebChromeClient {
    public final MainActivity activity;
    public FileChooserChromeClient(MainActivity activity) { this.activity = activity; }
    @Override public final boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback,
                                                FileChooserParams params) {
        // Only one chooser can be pending, so an older callback is answered with null first and
        // that page's input does not stay waiting.
        ValueCallback<Uri[]> pending = activity.fileChooserCallback;
        if (pending != null) pending.onReceiveValue(null);
        activity.fileChooserCallback = callback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        boolean acceptsJson = false;
        String[] acceptTypes = params.getAcceptTypes();
        for (String type : acceptTypes) {
            if (type != null && type.contains("json")) acceptsJson = true;
        }
        intent.setType(acceptsJson ? "*/*" : "image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptsJson
            ? new String[] { "application/json", "text/plain", "application/octet-stream" }
            : new String[] { "image/png", "image/jpeg", "image/webp" });
        try {
            activity.awaitingExternalActivity = true;
            activity.startActivityForResult(intent, MainActivity.REQUEST_FILE_CHOOSER);
        } catch (Exception error) {
            activity.awaitingExternalActivity = false;
            activity.fileChooserCallback.onReceiveValue(null); activity.fileChooserCallback = null;
        }
        return true;
    }
}
