/*
 * Opens a link or hands a laid-out PDF to the system print service, depending on kind, and kind
 * also decides how target and payload are cast. Printing goes ahead only while the job is
 * unfinished and the app is unlocked. On success the document goes to a PdfPrintAdapter on A4
 * paper and the job is cancelled with true. Any exception recycles the document's images and shows
 * the job's failure message.
 */
package app.flowui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintManager;

/**
 * Kind 0 opens an https link (bridge, uri); kind 1 prints a laid-out PDF (job, document).
 */
public final class LaunchTask implements Runnable {
    public final Object target;
    public final Object payload;
    public final int kind;

    public LaunchTask(Object target, Object payload, int kind) {
        this.target = target;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            JsBridge bridge = (JsBridge) target;
            try {
                bridge.activity.awaitingExternalActivity = true;
                // The flag keeps the session open while the viewer app is in front. It is cleared
                // again when no app can handle the URI.
                bridge.activity.startActivity(new Intent(Intent.ACTION_VIEW, (Uri) payload));
            } catch (Exception error) {
                bridge.activity.awaitingExternalActivity = false;
                bridge.activity.toast("No hay una app para abrir el enlace.");
            }
            return;
        }
        PdfExportJob job = (PdfExportJob) target;
        PrintDocument document = (PrintDocument) payload;
        try {
            // A finished job or an app locked again in the meantime ends in the same catch as a
            // print error, so the images are still recycled.
            if (job.finished || !job.activity.isUnlocked()) throw new IllegalStateException("Print cancelled");
            PrintManager manager = (PrintManager) job.activity.getSystemService(Context.PRINT_SERVICE);
            if (manager == null) throw new IllegalStateException("Print service unavailable");
            job.activity.awaitingExternalActivity = true;
            if (manager.print(job.fileName, new PdfPrintAdapter(document, job.fileName),
                    new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                            .build()) == null) {
                throw new IllegalStateException("Print job unavailable");
            }
            // This is reached only when print returned a job.
            job.cancel(true);
        } catch (Exception error) {
            document.recycleImages();
            job.showFailure();
        }
    }
}
