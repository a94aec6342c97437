/*
 * Gives the summary WebView only the packaged files on the list it was given, and only while the
 * activity is awaiting the PIN. Every other request gets the blocked response, and every
 * navigation is refused. A load error on the main frame ends the activity with an error result.
 */
package app.flowui;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashSet;
import java.util.Objects;

import studio.brivarel.flow.MainActivity;
import studio.brivarel.flow.OsSummaryActivity;

public final class OsSummaryWebClient extends WebViewClient {
    public final OsSummaryActivity activity;
    public final HashSet<String> allowedAssets;

    public OsSummaryWebClient(OsSummaryActivity activity, HashSet<String> allowedAssets) {
        this.activity = activity;
        this.allowedAssets = allowedAssets;
    }

    @Override public final boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return true; }

    @Override public final WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
        Uri u = r.getUrl();
        String p = u.getPath();
        String name = p == null ? "" : p.substring(p.lastIndexOf('/') + 1);
        // Rebuilding the path from its final segment rejects nested paths, so
        // /assets/www/sub/core.js fails even though core.js is on the list.
        boolean ok = activity.isAwaitingPin()
            && "https".equals(u.getScheme())
            && "appassets.androidplatform.net".equals(u.getHost())
            && Objects.equals(p, "/assets/www/" + name)
            && allowedAssets.contains(name);
        if (ok) {
            try {
                // Names ending in html are served as HTML and all others as JavaScript.
                String mime = name.endsWith("html") ? "text/html" : "application/javascript";
                return new WebResourceResponse(mime, "UTF-8", activity.getAssets().open("www/" + name));
            } catch (Exception ignored) {}
        }
        return MainActivity.blockedResponse();
    }

    @Override public final void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
        if (req.isForMainFrame()) activity.finishWithResult("error", null);
    }
}
