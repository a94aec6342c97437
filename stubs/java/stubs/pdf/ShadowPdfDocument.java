/*
 * Stand-in for Android's native PDF renderer behind android.graphics.pdf.PdfDocument, which
 * Robolectric lacks: each page is drawn on a bitmap canvas of the page's size, and writeTo writes a
 * real PDF with one compressed image per page. robolectric.properties registers it for test runs.
 */
package stubs.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private PdfDocument.Page current;
    private Bitmap currentBitmap;
    private boolean closed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        if (closed) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("current page not finished!");
        currentBitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        currentBitmap.eraseColor(Color.WHITE);
        try {
            Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            page.setAccessible(true);
            current = page.newInstance(new Canvas(currentBitmap), info);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
        // Pages are listed from the moment they start, unlike PdfDocument, which adds a page to
        // getPages only when it is finished.
        infos.add(info);
        return current;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (page == null || page != current) throw new IllegalStateException("invalid page");
        bitmaps.add(currentBitmap);
        // The page's canvas stays usable after this, unlike PdfDocument, where a finished page
        // gives a null canvas.
        current = null;
        currentBitmap = null;
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        // Gives a copy that can be changed, where PdfDocument gives an unmodifiable view.
        return new ArrayList<>(infos);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (closed) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("current page not finished!");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int count = bitmaps.size();
        write(pdf, "%PDF-1.4\n");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int index = 0; index < count; index++) kids.append(3 + index * 3).append(" 0 R ");
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + count + " >>");
        for (int index = 0; index < count; index++) {
            Bitmap bitmap = bitmaps.get(index);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int first = 3 + index * 3;
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Contents "
                    + (first + 1) + " 0 R /Resources << /XObject << /Im0 " + (first + 2) + " 0 R >> >> >>");
            stream(pdf, offsets, "", ("q " + width + " 0 0 " + height + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII));
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            ByteArrayOutputStream rgb = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(rgb)) {
                for (int pixel : pixels) {
                    deflater.write(Color.red(pixel));
                    deflater.write(Color.green(pixel));
                    deflater.write(Color.blue(pixel));
                }
            }
            stream(pdf, offsets, "/Type /XObject /Subtype /Image /Width " + width + " /Height " + height
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode ", rgb.toByteArray());
        }
        int xref = pdf.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) table.append(String.format("%010d 00000 n \n", offset));
        table.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        write(pdf, table.toString());
        pdf.writeTo(out);
    }

    @Implementation
    protected void close() {
        // An unfinished page does not stop closing here, unlike PdfDocument, which throws.
        closed = true;
        for (Bitmap bitmap : bitmaps) bitmap.recycle();
        bitmaps.clear();
    }

    private static void write(ByteArrayOutputStream pdf, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        pdf.write(bytes, 0, bytes.length);
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void stream(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[] data) {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n<< " + dictionary + "/Length " + data.length + " >>\nstream\n");
        pdf.write(data, 0, data.length);
        write(pdf, "\nendstream\nendobj\n");
    }
}
