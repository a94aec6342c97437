/*
 * Filters every request and navigation of the main WebView. A fixed set of paths on the backend
 * host goes to the network untouched. Packaged files under /assets/www/ are served from the app
 * with a MIME type chosen by extension, and anything else gets the blocked response. Navigation
 * stays on the packaged host, and while locked only the lock page may load.
 */
package app.flowui;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import studio.brivarel.flow.MainActivity;

public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public MainWebViewClient(MainActivity activity) { this.activity = activity; }
    @Override public final android.webkit.WebResourceResponse shouldInterceptRequest(
            WebView v, android.webkit.WebResourceRequest r) {
        Uri u = r.getUrl();
        if ("https".equals(u.getScheme())
                && "api.backend.example".equals(u.getHost())
                && (u.getPath().startsWith("/auth/v1/")
                    || u.getPath().startsWith("/rest/v1/")
                    || u.getPath().equals("/functions/v1/nulia-chat")
                    || u.getPath().equals("/functions/v1/flow-license"))) {
            // Returning null lets the WebView fetch this request itself over the network.
            return null;
        }
        if (!"https".equals(u.getScheme())
                || !"appassets.androidplatform.net".equals(u.getHost())) {
            return MainActivity.blockedResponse();
        }
        String p = u.getPath();
        // The ".." check stops a path such as /assets/www/../x from reaching assets outside the
        // www folder.
        if (p == null || !p.startsWith("/assets/www/") || p.contains("..")) {
            return MainActivity.blockedResponse();
        }
        try {
            // A path with no dot yields the whole path here and falls to the binary default type.
            String ext = p.substring(p.lastIndexOf('.') + 1);
            String mime = switch (ext) {
                case "html" -> "text/html";
                case "css" -> "text/css";
                case "js" -> "application/javascript";
                case "svg" -> "image/svg+xml";
                case "png" -> "image/png";
                case "webp" -> "image/webp";
                case "ttf" -> "font/ttf";
                default -> "application/octet-stream";
            };
            // The leading /assets/ is dropped because asset paths are relative to the assets root,
            // so /assets/www/app.js opens www/app.js.
            return new android.webkit.WebResourceResponse(
                mime, "UTF-8", activity.getAssets().open(p.substring("/assets/".length())));
        } catch (java.io.IOException e) {
            return MainActivity.blockedResponse();
        }
    }
    @Override public final boolean shouldOverrideUrlLoading(WebView v, android.webkit.WebResourceRequest r) {
        Uri u = r.getUrl();
        if ("appassets.androidplatform.net".equals(u.getHost())) {
            return !activity.isUnlocked()
                && !"/assets/www/lock.html".equals(u.getPath());
        }
        return true;
    }
}
