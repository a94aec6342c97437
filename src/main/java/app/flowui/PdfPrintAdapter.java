/*
 * Supplies a prepared multi-page document to the Android print framework as a PDF named after the
 * given title. Layout reports the page count at once. Each write request and the final cleanup run
 * in submission order on one background thread, which is shut down when printing finishes.
 */
package app.flowui;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PdfPrintAdapter extends PrintDocumentAdapter {
            /**
             * One thread keeps page rendering off the print callbacks and makes the cleanup run
             * only after every write queued before it.
             */
            public final ExecutorService executor = Executors.newSingleThreadExecutor();
            public final PrintDocument sheet;
            public final String documentName;

            public PdfPrintAdapter(PrintDocument sheet, String documentName) {
                this.sheet = sheet;
                this.documentName = documentName;
            }

            @Override public final void onLayout(PrintAttributes oldAttributes,
                                           PrintAttributes newAttributes,
                                           android.os.CancellationSignal cancellationSignal,
                                           LayoutResultCallback callback,
                                           Bundle metadata) {
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }

                PrintDocumentInfo info = new PrintDocumentInfo.Builder(documentName + ".pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(sheet.pages.size())
                    .build();
                // The second argument requests a fresh write only when the print attributes
                // changed, such as a new paper size.
                callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
            }

            @Override public final void onWrite(PageRange[] ranges,
                                          ParcelFileDescriptor descriptor,
                                          android.os.CancellationSignal cancellationSignal,
                                          WriteResultCallback callback) {
                executor.execute(new PdfWriteTask(
                    this, descriptor, cancellationSignal, callback, ranges));
            }

            @Override public final void onFinish() {
                // Queued before shutdown so it runs after pending writes; shutdown lets queued
                // tasks finish but accepts no new ones.
                executor.execute(new SummaryTask(sheet, 2));
                executor.shutdown();
                super.onFinish();
            }
}
