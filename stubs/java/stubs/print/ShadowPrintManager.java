/*
 * Stand-in for the device's print system behind android.print.PrintManager, which Robolectric
 * lacks: print() runs the adapter as the print spooler would (start, layout, write all pages to a
 * file under cache/print-jobs, finish) and queues the written file in `printed`.
 * robolectric.properties registers it for test runs.
 */
package stubs.print;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    public static final BlockingQueue<File> printed = new LinkedBlockingQueue<>();

    @RealObject private PrintManager realManager;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        Context context = RuntimeEnvironment.getApplication();
        File directory = new File(context.getCacheDir(), "print-jobs");
        directory.mkdirs();
        File output = new File(directory, printJobName.replaceAll("[^A-Za-z0-9_-]", "_") + ".pdf");
        // Without given attributes this stub always lays out on A4, where the device print dialog
        // takes the media from the chosen printer.
        PrintAttributes used = attributes != null ? attributes
                : new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
        // The adapter runs to the end before print returns here, whereas PrintManager hands the
        // job to the print spooler and the adapter's calls come later.
        adapter.onStart();
        adapter.onLayout(null, used, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                try {
                    ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(output,
                            ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
                                    | ParcelFileDescriptor.MODE_WRITE_ONLY);
                    adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, descriptor, new CancellationSignal(),
                            new PrintDocumentAdapter.WriteResultCallback() {
                                @Override
                                public void onWriteFinished(PageRange[] pages) {
                                    adapter.onFinish();
                                    printed.add(output);
                                }

                                @Override
                                public void onWriteFailed(CharSequence error) {
                                    adapter.onFinish();
                                }
                            });
                } catch (Exception error) {
                    adapter.onFinish();
                }
            }
        }, new Bundle());
        PrintJobInfo info = new PrintJobInfo();
        info.setLabel(printJobName);
        info.setState(PrintJobInfo.STATE_QUEUED);
        try {
            Constructor<PrintJob> job = PrintJob.class.getDeclaredConstructor(PrintJobInfo.class, PrintManager.class);
            job.setAccessible(true);
            return job.newInstance(info, realManager);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }
}
