/*
 * Serves the secondary WebView that renders quotation output. It returns the entry page from
 * in-memory bytes, allows only small inline base64 images and bundled font and image assets, and
 * blocks every other request. Once the entry page finishes loading, it schedules a DispatchTask
 * with readyScript after 500 ms. A main-frame error tears the view down and shows a toast in the
 * main WebView. fallbackShown and loadScheduled make each of these happen at most once per client.
 */
package app.flowui;

import android.net.Uri;
import android.os.Handler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;

import studio.brivarel.flow.MainActivity;
import app.pagewait.DispatchTask;

public final class QuotationWebClient extends WebViewClient {
    public final JsBridge bridge;
    public final String entryUrl;
    public final byte[] entryHtml;
    public final Handler handler;
    public final String readyScript;
    public boolean fallbackShown;
    public boolean loadScheduled;

    public QuotationWebClient(JsBridge bridge, String entryUrl, byte[] entryHtml, Handler handler,
                              String readyScript) {
        this.bridge = bridge;
        this.entryUrl = entryUrl;
        this.entryHtml = entryHtml;
        this.handler = handler;
        this.readyScript = readyScript;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // A new stream is created on each request, so reloads read entryHtml from its start.
        if (request.isForMainFrame() && "GET".equals(request.getMethod()) && entryUrl.equals(url.toString())) {
            return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(entryHtml));
        }
        // Subresource data URIs pass, by returning null to let WebView handle them, only when they
        // are base64 png, jpeg or webp images of at most 1,000,000 chars.
        if (!request.isForMainFrame() && "data".equals(url.getScheme())) {
            String data = url.toString();
            if (data.length() <= 1000000 && data.matches("^data:image/(png|jpeg|webp);base64,[A-Za-z0-9+/=]+$")) {
                return null;
            }
            return MainActivity.blockedResponse();
        }
        String path = url.getPath();
        // Assets must use https on the WebView asset-loader host, with no user info, no query and
        // no "..". Example: "/assets/www/assets/fonts/a.ttf" is opened as
        // "www/assets/fonts/a.ttf".
        if ("https".equals(url.getScheme()) && "appassets.androidplatform.net".equals(url.getHost())
                && url.getUserInfo() == null && url.getQuery() == null && path != null && !path.contains("..")
                && path.matches("^/assets/www/assets/[A-Za-z0-9_./-]+\\.(ttf|png|jpe?g|webp)$")) {
            try {
                String mimeType;
                if (path.endsWith(".ttf")) {
                    mimeType = "font/ttf";
                } else if (path.endsWith(".png")) {
                    mimeType = "image/png";
                } else if (!path.endsWith(".jpg") && !path.endsWith(".jpeg")) {
                    mimeType = "image/webp";
                } else {
                    mimeType = "image/jpeg";
                }
                // Strip the leading "/assets/" to get the path inside the APK assets.
                return new WebResourceResponse(mimeType, null, bridge.activity.getAssets().open(path.substring(8)));
            } catch (Exception error) {
                return MainActivity.blockedResponse();
            }
        }
        // Everything else, including network requests, gets the blocked response.
        return MainActivity.blockedResponse();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        MainActivity activity = bridge.activity;
        // Callbacks from a view that is no longer the current secondary WebView, for any other
        // URL, or after a fallback or an earlier schedule are ignored.
        if (view != activity.secondaryWebView || fallbackShown || loadScheduled
                || !entryUrl.equals(url)) {
            return;
        }
        loadScheduled = true;
        handler.postDelayed(new DispatchTask(this, view, readyScript, 1), 500L);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            showFallback(view);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        if (request.isForMainFrame()) {
            showFallback(view);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels navigation, so the view can never leave the entry URL.
        String url = request.getUrl().toString();
        return !entryUrl.equals(url);
    }

    /**
     * Nulling secondaryWebView after destroy() makes later callbacks for this view fail the
     * identity check. The toast is shown only while the main WebView and the activity are still
     * alive.
     */
    public void showFallback(WebView view) {
        MainActivity activity = bridge.activity;
        if (view != activity.secondaryWebView || fallbackShown) {
            return;
        }
        fallbackShown = true;
        activity.awaitingExternalActivity = false;
        view.destroy();
        activity.secondaryWebView = null;
        if (activity.webView != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.webView.evaluateJavascript(
                    "Flow.toast('No se pudo abrir la salida PDF; intenta de nuevo')", null);
        }
    }
}
