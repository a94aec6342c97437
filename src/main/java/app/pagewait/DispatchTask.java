/*
 * Runs one of three jobs chosen by kind, casting the three untyped fields to different types in
 * each branch. Kind 0 prepares the WebView class loader, then asks the shared provider to resume
 * or start a session according to feature flags. If neither flag is on, it fetches the default
 * user agent and posts a DelayedTask to the main thread. Kind 3 reports a JSON reply to the OS
 * summary screen, and other kinds print the secondary WebView or show a fallback.
 */
package app.pagewait;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.flowui.OsSummaryBridge;
import app.flowui.QuotationWebClient;
import app.pin.WebViewLoader;
import app.vault.FeatureChecks;
import app.vault.WebViewProviderLoader;

import studio.brivarel.flow.FlowApplication;
import studio.brivarel.flow.MainActivity;
import studio.brivarel.flow.OsSummaryActivity;

import org.json.JSONObject;

/**
 * The work depends on kind. 0 sets up the provider session, 3 finishes the OS summary, and any
 * other value prints the secondary WebView.
 */
public final class DispatchTask implements Runnable {
    /**
     * Kinds 1, 2 and any value besides 0 and 3 take the print branch.
     */
    public final int kind;
    /**
     * Meaning depends on kind: target is a holder, bridge or web client, payload is a setup, JSON
     * string or WebView, and data is the application or the print job name.
     */
    public final Object target;
    public final Object payload;
    public final Object data;

    public DispatchTask(Object target, Object payload, Object data, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.data = data;
    }

    /**
     * Suits kind 3, whose payload is the JSON string and which never reads data.
     */
    public DispatchTask(Object target, String payload, int kind) {
        this(target, payload, null, kind);
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ProviderHolder holder = (ProviderHolder) target;
                AppSetup setup = (AppSetup) payload;
                FlowApplication provider = (FlowApplication) data;

                // The return value is not used, and the call is made before the provider is
                // touched.
                WebViewLoader.getWebViewClassLoader();

                // resumeFlag wins over startFlag; resume gets the caller's setup, while start gets
                // a fresh AppSetup.
                if (FeatureChecks.resumeFlag.isEnabled()) {
                    WebViewProviderLoader.provider.resumeSession(holder, setup);
                } else if (FeatureChecks.startFlag.isEnabled()) {
                    WebViewProviderLoader.provider.startSession(holder, new AppSetup());
                } else {
                    // Reached with neither flag enabled; the user agent result is discarded before
                    // a kind-0 DelayedTask is posted to the main looper.
                    WebSettings.getDefaultUserAgent(provider.getApplicationContext());
                    new Handler(Looper.getMainLooper())
                            .post(new DelayedTask(setup));
                }
                break;
            case 3: {
                OsSummaryActivity summary = ((OsSummaryBridge) target).activity;
                String json = (String) payload;
                boolean failed;
                try {
                    // A reply fails if it parses and has an "error" key, or if it does not parse
                    // at all; {"error":1} and "oops" both give error, while {"a":1} gives ok.
                    failed = new JSONObject(json).has("error");
                } catch (Exception invalid) {
                    failed = true;
                }
                // The raw JSON is passed on unchanged whichever status is chosen.
                summary.finishWithResult(failed ? "error" : "ok", json);
                break;
            }
            default:
                QuotationWebClient client = (QuotationWebClient) target;
                WebView view = (WebView) payload;
                String name = (String) data;

                MainActivity activity = client.bridge.activity;
                // Stale callbacks are ignored: a view that is no longer the secondary view, or one
                // whose fallback is already shown, is left alone.
                if (view != activity.secondaryWebView || client.fallbackShown) {
                    break;
                }
                // A locked, finishing or destroyed activity gets no print dialog; the view is
                // destroyed and the reference cleared instead.
                if (!activity.isUnlocked() || activity.isFinishing() || activity.isDestroyed()) {
                    view.destroy();
                    activity.secondaryWebView = null;
                    break;
                }
                try {
                    PrintManager manager =
                            (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                    if (manager == null) throw new IllegalStateException("Print service unavailable");
                    // Set before print is called, and left set if printing then throws.
                    activity.awaitingExternalActivity = true;
                    // Prints A4 in colour with no margins, using the name both as the job name and
                    // as the adapter's document name.
                    android.print.PrintJob job = manager.print(name,
                            view.createPrintDocumentAdapter(name),
                            new PrintAttributes.Builder()
                                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR).build());
                    if (job == null) throw new IllegalStateException("Print job unavailable");
                } catch (Exception ignored) {
                    // Any failure, including a missing service or a null job, shows the fallback
                    // for this view.
                    client.showFallback(view);
                }
                return;
        }
    }
}
