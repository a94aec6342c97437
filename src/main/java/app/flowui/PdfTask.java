/*
 * Runs one step of a quotation PDF export, chosen by action. Case 0 builds the pages with
 * PrintDocument and either hands the writer to a LaunchTask for preview, or renders every page
 * into a cache file and posts case 1 on success or case 2 on failure. Case 1 shares that file
 * through a content URI in a chooser. Any other action shows a failure unless the job was
 * cancelled. State travels on the shared PdfExportJob: tempFile, cancelled and finished, and the
 * activity's current pdfJob.
 */
package app.flowui;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public final class PdfTask implements Runnable {
    public final PdfExportJob job;
    public final int action;

    public PdfTask(PdfExportJob job, int action) {
        this.job = job;
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                PrintDocument writer = null;
                PdfDocument document = null;
                try {
                    // checkNotCancelled sits between each costly step so that a cancellation is
                    // noticed early. Case 2 stays silent for a cancelled job because it tests
                    // job.cancelled.
                    job.checkNotCancelled();
                    writer = new PrintDocument(job.activity, job);
                    writer.buildDocument(job.quote, job.label, job.settings);
                    job.checkNotCancelled();
                    if (job.preview) {
                        job.activity.runOnUiThread(new LaunchTask(job, writer, 1));
                        // The print task now owns the writer and its images.
                        writer = null;
                        return;
                    }

                    File directory = new File(job.activity.getCacheDir(), "quotation-pdfs");
                    if (!directory.exists() && !directory.mkdirs()) {
                        throw new IOException("Cannot create quotation PDF directory");
                    }
                    // A random name keeps exports from colliding, and case 1 reuses this name as
                    // the last segment of the content URI.
                    job.tempFile = new File(directory, "NF-" + UUID.randomUUID() + ".pdf");
                    job.checkNotCancelled();
                    document = new PdfDocument();
                    for (int index = 0; index < writer.pages.size(); index++) {
                        job.checkNotCancelled();
                        writer.renderPage(document, index);
                    }
                    job.checkNotCancelled();
                    try (FileOutputStream output = new FileOutputStream(job.tempFile)) {
                        document.writeTo(output);
                    }
                    // Closing here and nulling the reference keeps the finally block from closing
                    // the document a second time.
                    document.close();
                    document = null;
                    job.checkNotCancelled();
                    // Files under 100 bytes or over 30,000,000 bytes are reported as failures.
                    if (job.tempFile.length() < 100L
                            || job.tempFile.length() > 30_000_000L) {
                        throw new IOException("Invalid quotation PDF size");
                    }
                    job.activity.runOnUiThread(new PdfTask(job, 1));
                } catch (Exception | OutOfMemoryError ignored) {
                    job.activity.runOnUiThread(new PdfTask(job, 2));
                } finally {
                    if (document != null) {
                        try { document.close(); } catch (Exception ignored) { }
                    }
                    if (writer != null) writer.recycleImages();
                    // A cancelled job's file is deleted here; a finished one is kept so case 1 can
                    // share it.
                    if (job.cancelled && job.tempFile != null) job.tempFile.delete();
                }
                return;
            }
            case 1: {
                // Ignores stale runs: a finished job, or one the activity has replaced with
                // another pdfJob.
                if (job.finished || job.activity.pdfJob != job) return;
                if (!job.activity.isUnlocked() || job.activity.isFinishing()
                        || job.activity.isDestroyed()) {
                    job.cancel(false);
                    return;
                }
                try {
                    Uri uri = Uri.parse("content://studio.brivarel.flow.quotations/"
                            + job.tempFile.getName());
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("application/pdf");
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.putExtra(Intent.EXTRA_SUBJECT, job.fileName);
                    share.setClipData(ClipData.newRawUri(job.fileName, uri));
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    job.activity.awaitingExternalActivity = true;
                    job.activity.startActivity(Intent.createChooser(share, "Compartir cotización PDF"));
                    job.cancel(true);
                } catch (Exception ignored) {
                    job.showFailure();
                }
                return;
            }
            // Covers action 2 and every other value.
            default: {
                if (!job.cancelled) job.showFailure();
            }
        }
    }
}
