/*
 * Holds one PDF export request for the main activity, plus the flags a worker thread polls while
 * it builds the file. The worker calls checkNotCancelled between steps. That call throws once the
 * job is cancelled, finished or interrupted, or once it passes a 45-second deadline counted from
 * construction. cancel ends the job once, as a success or as an abort. showFailure aborts and
 * shows a toast in the web view.
 */
package app.flowui;

import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

import studio.brivarel.flow.MainActivity;

public final class PdfExportJob {
    public final MainActivity activity;
    public final long deadline;
    public final boolean preview;
    public final JSONObject quote;
    public final String label;
    public final JSONObject settings;
    public final String fileName;
    public volatile boolean cancelled;
    public volatile boolean finished;
    public volatile File tempFile;
    public Thread worker;

    public PdfExportJob(MainActivity activity, JSONObject quote, String label,
            JSONObject settings, String fileName, boolean preview) {
        this.activity = activity;
        // elapsedRealtime is not affected by wall-clock changes, so the 45 000 ms budget holds
        // even if the device clock is changed.
        deadline = SystemClock.elapsedRealtime() + 45000L;
        this.quote = quote;
        this.label = label;
        this.settings = settings;
        this.fileName = fileName;
        this.preview = preview;
    }

    public void checkNotCancelled() throws IOException {
        if (cancelled || finished || Thread.currentThread().isInterrupted()) throw new IOException("PDF cancelled");
        if (SystemClock.elapsedRealtime() > deadline) throw new IOException("PDF timeout");
    }

    // Runs once; when not completed it interrupts the worker and deletes the partial file.
    public synchronized void cancel(boolean completed) {
        if (finished) return;
        finished = true;
        cancelled = !completed;
        if (!completed && worker != null) worker.interrupt();
        if (!completed && tempFile != null) tempFile.delete();
        // Clears the activity's state only if this job is still its current job.
        if (activity.pdfJob == this) {
            activity.pdfJob = null;
            activity.pdfInProgress = false;
        }
    }

    public void showFailure() {
        if (finished) return;
        cancel(false);
        activity.awaitingExternalActivity = false;
        activity.pdfInProgress = false;
        if (activity.webView != null && !activity.isFinishing()
                && !activity.isDestroyed())
            activity.webView.evaluateJavascript("Flow.toast('No se pudo preparar el PDF; revisa la cotización o usa Guardar PDF')", null);
    }
}
