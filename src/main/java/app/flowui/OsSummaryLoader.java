/*
 * Runs after a PIN check and either reports the failure or starts the protected summary. A failed
 * check shows the remaining lockout or a wrong-PIN message and re-enables submit. A passed check
 * marks the activity prepared and builds a WebView with storage, file, content and network loads
 * off, served only from a fixed list of packaged files. It attaches the bridge, loads the summary
 * page and schedules a follow-up task 15 seconds later.
 */
package app.flowui;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashSet;

import studio.brivarel.flow.OsSummaryActivity;

public final class OsSummaryLoader implements Runnable {
    public final OsSummaryActivity activity;
    public final boolean pinVerified;

    public OsSummaryLoader(OsSummaryActivity activity, boolean pinVerified) {
        this.activity = activity;
        this.pinVerified = pinVerified;
    }

    @Override public final void run() {
        // A finished or paused activity ignores the late result, so no view is touched and no
        // WebView is created after it left the screen.
        if (activity.finished || !activity.resumed) return;
        if (!pinVerified) {
            long remaining;
            // Locking on PinStore.class is the same lock its static synchronized methods hold, so
            // this read waits for any PIN check in progress.
            synchronized (PinStore.class) {
                remaining = Math.max(0L,
                    activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getLong("pinBlockedUntil", 0L)
                        - System.currentTimeMillis());
            }
            // Rounds up to whole seconds: 1,001 ms left reads as 2 seconds, and 0 ms left falls
            // through to the wrong-PIN message.
            long seconds = (remaining + 999L) / 1000L;
            activity.statusText.setText(seconds > 0L
                ? "Espera " + seconds + " segundos antes de reintentar."
                : "PIN incorrecto. Tus datos siguen protegidos.");
            activity.submitButton.setEnabled(true);
            return;
        }
        activity.startedAtMillis = android.os.SystemClock.elapsedRealtime();
        activity.prepared = true;
        activity.statusText.setText("Preparando el resumen protegido…");
        activity.webView = new WebView(activity);
        WebSettings settings = activity.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(true);
        settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        final HashSet<String> allowed = new HashSet<>(java.util.Arrays.asList(
            "os-summary.html",
            "currency-core.js",
            "core.js",
            "payments-core.js",
            "project-currency-core.js",
            "home-finance-core.js",
            "investment-summary-core.js",
            "os-summary-core.js",
            "os-summary-runner.js"));
        activity.webView.setWebViewClient(new OsSummaryWebClient(activity, allowed));
        activity.webView.addJavascriptInterface(new OsSummaryBridge(activity), "FlowOsBridge");
        activity.webView.loadUrl("https://appassets.androidplatform.net/assets/www/os-summary.html");
        activity.mainHandler.postDelayed(new SummaryTask(activity, 1), 15_000L);
    }
}
