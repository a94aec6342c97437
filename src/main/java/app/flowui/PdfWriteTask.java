/*
 * Renders the pages the print framework asked for into a PdfDocument, writes it to the given
 * descriptor and reports through the write callback. Cancellation is checked before each page and
 * again after writing. The document is closed on every path.
 */
package app.flowui;

import android.graphics.pdf.PdfDocument;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;

import java.io.FileOutputStream;

public final class PdfWriteTask implements Runnable {
            public final PdfPrintAdapter adapter;
            public final ParcelFileDescriptor descriptor;
            public final android.os.CancellationSignal cancellationSignal;
            public final PrintDocumentAdapter.WriteResultCallback callback;
            public final PageRange[] ranges;

            public PdfWriteTask(PdfPrintAdapter adapter,
                         ParcelFileDescriptor descriptor,
                         android.os.CancellationSignal cancellationSignal,
                         PrintDocumentAdapter.WriteResultCallback callback,
                         PageRange[] ranges) {
                this.adapter = adapter;
                this.descriptor = descriptor;
                this.cancellationSignal = cancellationSignal;
                this.callback = callback;
                this.ranges = ranges;
            }

    @Override public final void run() {
                // Holds one single-page range per rendered page, so a request for pages 0–1 and 3
                // reports back [0,0], [1,1] and [3,3].
                java.util.List<PageRange> writtenRanges = new java.util.ArrayList<>();
                PdfDocument document = new PdfDocument();
                try (FileOutputStream stream = new FileOutputStream(
                         descriptor.getFileDescriptor())) {
                    for (int p = 0; p < adapter.sheet.pages.size(); p++) {
                        if (cancellationSignal.isCanceled()) {
                            callback.onWriteCancelled();
                            return;
                        }
                        boolean selected = false;
                        // Ranges are inclusive at both ends; PageRange.ALL_PAGES, spanning 0 to
                        // Integer.MAX_VALUE, therefore selects every page.
                        for (PageRange range : ranges) {
                            if (p >= range.getStart() && p <= range.getEnd()) {
                                selected = true; break;
                            }
                        }
                        if (!selected) continue;
                        adapter.sheet.renderPage(document, p);
                        writtenRanges.add(new PageRange(p, p));
                    }
                    // An empty selection, for example ranges lying past the last page, fails
                    // instead of writing an empty PDF.
                    if (writtenRanges.isEmpty()) {
                        callback.onWriteFailed("No hay páginas seleccionadas.");
                        return;
                    }
                    // All pages are written in one pass at the end, so a cancellation during
                    // writing is noticed only after the bytes are out.
                    document.writeTo(stream);

                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                    } else {
                        callback.onWriteFinished(
                            writtenRanges.toArray(new PageRange[0]));
                    }
                } catch (Exception exception) {
                    // A failure while cancellation was requested is reported as cancelled rather
                    // than as a save error.
                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                    } else {
                        callback.onWriteFailed("No se pudo guardar la cotización.");
                    }
                } finally {
                    document.close();
                }
    }
}
