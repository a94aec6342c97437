/*
 * Tests the bridge's quotation output. A JSON payload becomes a PDF that is either shared through
 * a content provider or handed to printing, while plain HTML is printed from a secondary WebView.
 * PDF work runs on the PdfExportJob worker thread, so the tests join it and then idle the main
 * looper before checking the chooser or the file queued in ShadowPrintManager.printed. Native
 * graphics mode lets the Bitmap and PDF drawing run for real.
 */
package studio.brivarel.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.print.ShadowPrintManager;

import app.flowui.PdfExportJob;
import app.flowui.PrintTask;
import app.flowui.QuotationWebClient;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuotationTest {
    /**
     * Builds a solid 4x4 PNG and returns it as a data URL; NO_WRAP keeps the base64 on one line.
     */
    static String logo() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff1e6fd9);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The quote has two options and 30 items, enough that the printed test finds more than one
     * page; the logo is passed as an img with class brand-logo.
     */
    static String payload() throws Exception {
        JSONArray options = new JSONArray().put(new JSONObject().put("name", "Básica").put("total", "$1,200"))
                .put(new JSONObject().put("name", "Completa").put("total", "$2,400"));
        JSONArray items = new JSONArray();
        for (int item = 0; item < 30; item++) {
            items.put(new JSONObject().put("name", "Partida " + item).put("description", "Trabajo de instalación " + item)
                    .put("quantity", "2").put("unit", "pieza").put("unitPrice", "$100").put("total", "$200"));
        }
        JSONObject quote = new JSONObject().put("company", "Estudio").put("client", "Ana").put("folio", "Q-1")
                .put("options", options).put("items", items);
        return new JSONObject().put("quote", quote)
                .put("html", "<img class=\"brand-logo\" src=\"" + logo() + "\">").put("settings", new JSONObject()).toString();
    }

    /**
     * pdfJob can be null when nothing was started. Otherwise the test waits up to 30 seconds for
     * the worker and then runs pending main-thread work, such as starting the chooser.
     */
    static void waitFor(MainActivity activity) throws Exception {
        PdfExportJob job = activity.pdfJob;
        if (job != null) job.worker.join(30_000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logoIsTakenOnlyFromDataImages() {
        // The img without a logo class is skipped and the data URL is returned. An https src gives
        // "", and passing true gives "" even for a data image. optPdfField returns the fallback
        // when the key is missing.
        assertEquals("data:image/png;base64,AA==",
                MainActivity.extractLogoSrc("<p><img src=\"x.png\"><img class=\"logo\" src=\"data:image/png;base64,AA==\">", false));
        assertEquals("", MainActivity.extractLogoSrc("<img class=\"logo\" src=\"https://x/logo.png\">", false));
        assertEquals("", MainActivity.extractLogoSrc("<img class=\"logo\" src=\"data:image/png;base64,AA==\">", true));
        assertEquals("fallback", MainActivity.optPdfField(new JSONObject(), "name", "fallback"));
    }

    @Test
    public void sharedQuotationIsAPdfThatTheProviderServes() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.bridge.shareQuotation(payload(), "Cotizacion Q-1");
        waitFor(activity);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared Uri belongs to the quotations provider, and the stream it opens starts with
        // the %PDF- header.
        assertEquals("studio.brivarel.flow.quotations", uri.getAuthority());
        try (InputStream pdf = activity.getContentResolver().openInputStream(uri)) {
            byte[] head = new byte[5];
            assertEquals(5, pdf.read(head));
            assertEquals("%PDF-", new String(head));
        }
        // After one share there is exactly one file in quotation-pdfs, and pdfInProgress is false
        // again.
        assertEquals(1, new File(activity.getCacheDir(), "quotation-pdfs").list().length);
        assertFalse(activity.pdfInProgress);
        // Nothing outside the folder is served.
        try {
            // A Uri whose encoded path climbs out with ..%2F is answered with
            // FileNotFoundException.
            activity.getContentResolver().openInputStream(Uri.parse("content://studio.brivarel.flow.quotations/..%2Fsecret.pdf"));
            throw new AssertionError("served a file outside quotation-pdfs");
        } catch (java.io.FileNotFoundException expected) {
            // refused
        }
    }

    @Test
    public void printedQuotationIsLaidOutAndWrittenAsPdf() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.bridge.printQuotation(payload(), "Q-1");
        waitFor(activity);
        File out = ShadowPrintManager.printed.poll(30, TimeUnit.SECONDS);
        assertNotNull(out);
        // ISO_8859_1 maps each byte to one char, so the binary PDF can be searched as text. The
        // trailing space in "/Type /Page " excludes /Pages, so more than two split parts means at
        // least two page objects.
        String pdf = new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf.split("/Type /Page ").length > 2);
        assertFalse(activity.pdfInProgress);
    }

    @Test
    public void htmlQuotationIsPrintedFromASecondaryWebView() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A payload that is not JSON makes the secondary WebView load PrintTask.ENTRY_URL. Its
        // client keeps the job name as readyScript and answers requests for outside images with
        // 403.
        activity.bridge.printQuotation("<h1>Cotización</h1>", "Q-2");
        assertNotNull(activity.secondaryWebView);
        assertEquals(PrintTask.ENTRY_URL, shadowOf(activity.secondaryWebView).getLastLoadedUrl());
        QuotationWebClient client = (QuotationWebClient) shadowOf(activity.secondaryWebView).getWebViewClient();
        assertEquals("Q-2", client.readyScript);
        assertEquals(403, client.shouldInterceptRequest(activity.secondaryWebView,
                AppStartTest.request("https://evil.example/x.png", false)).getStatusCode());
    }
}
