/*
 * Starts a quotation print or a PDF share on the UI thread. The text is first parsed as JSON. An
 * object becomes a PdfExportJob that is registered on the activity and run by PdfTask on a new
 * "Flow-PDF" thread. Text that is not JSON is either loaded into a fresh secondary WebView for
 * printing or, for sharing, turned straight into the job's failure message. The activity's
 * pdfInProgress flag makes a new request return early while a job is running.
 */
package app.flowui;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import studio.brivarel.flow.MainActivity;

/**
 * Kind 0 prints a quotation, kind 1 shares it as a PDF. A JSON payload {quote, html, settings} is
 * laid out natively; other text is HTML, which only printing accepts.
 */
public final class PrintTask implements Runnable {
    public static final String ENTRY_URL = "https://appassets.androidplatform.net/quotation-print.html";

    public final JsBridge bridge;
    public final String text;
    public final String documentName;
    public final int kind;

    public PrintTask(JsBridge bridge, String text, String documentName, int kind) {
        this.bridge = bridge;
        this.text = text;
        this.documentName = documentName;
        this.kind = kind;
    }

    @Override
    public void run() {
        MainActivity activity = bridge.activity;
        if (activity.pdfInProgress) return;
        JSONObject payload;
        try {
            payload = new JSONObject(text);
        } catch (Exception notJson) {
            payload = null;
        }
        // Sharing needs the JSON layout, so for kind 1 a throwaway job is built only to show its
        // failure message.
        if (payload == null) {
            if (kind == 0) printHtml(activity);
            else new PdfExportJob(activity, null, "", null, documentName, false).showFailure();
            return;
        }
        PdfExportJob job = new PdfExportJob(activity, payload.optJSONObject("quote"),
                payload.optString("html", ""), payload.optJSONObject("settings"), documentName, kind == 0);
        // The job is published and the busy flag raised before the worker starts, so a request
        // posted in the meantime hits the early return above.
        activity.pdfJob = job;
        activity.pdfInProgress = true;
        job.worker = new Thread(new PdfTask(job, 0), "Flow-PDF");
        job.worker.start();
    }

    private void printHtml(MainActivity activity) {
        // Only one secondary WebView is kept, and the previous one is destroyed before it is
        // replaced.
        if (activity.secondaryWebView != null) activity.secondaryWebView.destroy();
        WebView view = new WebView(activity);
        WebSettings settings = view.getSettings();
        // The HTML view gets no scripts and no file or content access. QuotationWebClient receives
        // the UTF-8 bytes and the entry URL that the view then loads.
        settings.setJavaScriptEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        activity.secondaryWebView = view;
        view.setWebViewClient(new QuotationWebClient(bridge, ENTRY_URL,
                text.getBytes(StandardCharsets.UTF_8), new Handler(Looper.getMainLooper()), documentName));
        view.loadUrl(ENTRY_URL);
    }
}
