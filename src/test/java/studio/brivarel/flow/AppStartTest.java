/*
 * Checks that the app starts up and that the main activity's WebView is wired correctly, under
 * Robolectric. The first test runs DispatchTask directly against the application and checks that
 * it falls back when the WebView features are absent. The other tests build MainActivity through
 * setup() and cover three things: how MainWebViewClient filters requests, the back-press round
 * trip through the page, and the file chooser path from picker intent to the page's callback.
 * OsSummaryTest and QuotationTest also use the request helper to feed fake requests to their own
 * clients.
 */
package studio.brivarel.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.flowui.FileChooserChromeClient;
import app.flowui.FinishOnFalseCallback;
import app.flowui.MainWebViewClient;
import app.flowui.WebViewThreadExecutor;
import app.pagewait.AppSetup;
import app.pagewait.DispatchTask;
import app.pagewait.ProviderHolder;
import app.vault.FeatureChecks;
import app.vault.NullProvider;
import app.vault.WebViewProviderLoader;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Only the URL and the main-frame flag vary; the request is always a plain GET with no
     * gesture, no redirect and no headers. Any client decision in these tests therefore turns on
     * the URL and the frame alone.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void webViewStartUpFallsBackWithoutSupportLibrary() {
        FlowApplication app = (FlowApplication) RuntimeEnvironment.getApplication();
        // Runs the dispatch task synchronously on the test thread, so its effects on the static
        // provider and the feature flags can be checked right after it returns.
        new DispatchTask(new ProviderHolder(new WebViewThreadExecutor()), new AppSetup(), app, 0).run();
        // After the run, the loader's static provider is a NullProvider and neither the resume
        // flag nor the start flag is enabled.
        assertTrue(WebViewProviderLoader.provider instanceof NullProvider);
        assertFalse(FeatureChecks.resumeFlag.isEnabled() || FeatureChecks.startFlag.isEnabled());
        // Without the features, the setup is handed to the main thread as a DelayedTask.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void mainWebViewClientServesAssetsAndBlocksTheRest() throws Exception {
        // setup() drives create, start and resume, so the WebView has already loaded its page and
        // registered FlowBridge when the assertions run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MainActivity.PAGE_URL, shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("FlowBridge") != null);
        MainWebViewClient client = new MainWebViewClient(activity);
        // The main page is answered from local content as an HTML response whose body refers to
        // app.js.
        WebResourceResponse page = client.shouldInterceptRequest(activity.webView, request(MainActivity.PAGE_URL, true));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes()).contains("app.js"));
        // A null response means the WebView makes the request itself; the rest/v1 path on the
        // backend host is let through this way.
        assertNull(client.shouldInterceptRequest(activity.webView,
                request("https://api.backend.example/rest/v1/items", false)));
        // Each of these cases gets a 403: another path on the backend host, the asset host over
        // plain http, a path that climbs out of www with .., and an asset that does not exist. The
        // URL is passed as the assertion message, so a failing case names itself.
        for (String blocked : new String[] {"https://api.backend.example/other", "http://appassets.androidplatform.net/assets/www/index.html",
                "https://appassets.androidplatform.net/assets/www/../x", "https://appassets.androidplatform.net/assets/www/missing.js"}) {
            assertEquals(blocked, 403, client.shouldInterceptRequest(activity.webView, request(blocked, false)).getStatusCode());
        }
        // false lets the WebView navigate to the lock page on its own; true means the client took
        // over the external URL and the WebView does not load it.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(MainActivity.LOCK_URL, true)));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.org/", true)));
    }

    @Test
    public void backFinishesOnlyWhenThePageAnswersFalse() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back does not finish the activity directly; it evaluates Flow.back() in the page and
        // waits for the page's reply.
        activity.onBackPressed();
        assertEquals("Flow.back()", shadowOf(activity.webView).getLastEvaluatedJavascript());
        // The callback gets the script result as a string: "true" leaves the activity running,
        // while "false" finishes it.
        new FinishOnFalseCallback(activity).onReceiveValue("true");
        assertFalse(activity.isFinishing());
        new FinishOnFalseCallback(activity).onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array lets the lambda hand the delivered Uris back to the test.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;
        // Only the mode and the accepted JSON type carry values; createIntent returns null, yet an
        // ACTION_OPEN_DOCUMENT picker is still started below.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"application/json"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        // Returning true tells the WebView that the client has kept the callback and will answer
        // it later.
        assertTrue(new FileChooserChromeClient(activity).onShowFileChooser(activity.webView, callback, params));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(activity.awaitingExternalActivity);
        Uri picked = Uri.parse("content://docs/backup.json");
        // RESULT_OK with the picked Uri reaches the page's callback as a one-element array, and
        // the activity's stored callback is cleared afterwards.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received[0][0]);
        assertNull(activity.fileChooserCallback);
    }
}
