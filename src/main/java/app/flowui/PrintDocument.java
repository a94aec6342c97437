/*
 * Lays out a quote, given as a JSON object, onto fixed-size PDF pages in two passes. buildDocument
 * walks the quote's header fields, its options or totals, its items and its sections. It records
 * each page as a list of PageDrawer objects, while cursorY tracks the next free vertical position
 * and newPage or ensureSpace open a page when content would pass contentBottom. renderPage later
 * replays one recorded page onto a PdfDocument page, adding the header band, logo, folio, footer
 * and an "NN / MM" counter that needs the final page count. The order is construction,
 * buildDocument, renderPage for each page index, then recycleImages once drawing is done, since
 * recycled bitmaps can no longer be drawn.
 */
package app.flowui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import studio.brivarel.flow.MainActivity;

public final class PrintDocument {
    /**
     * 595 by 842 points is the A4 page size; with the 48pt margin on both sides the usable width
     * is 595 - 2 × 48 = 499pt, from x 48 to x 547.
     */
    private static final int PAGE_WIDTH_PT = 595;
    private static final int PAGE_HEIGHT_PT = 842;
    private static final float PAGE_MARGIN = 48f;
    /**
     * Checked by newPage, so a request for a 51st page ends the build with an IOException instead
     * of growing pages further.
     */
    private static final int MAX_PAGES = 50;
    /**
     * Light-palette colours as packed ARGB ints; createPaint replaces them with dark counterparts
     * when a cover image is present.
     */
    private static final int COLOR_PAGE = -262;
    private static final int COLOR_INK = -14408917;
    private static final int COLOR_LABEL = -10071943;
    private static final int COLOR_MUTED = -9870481;
    static final int COLOR_LINE = -2172445;

    public final MainActivity activity;
    /**
     * One list of drawing commands per page, in the order they were added; the last list is the
     * page being filled, and renderPage replays list n for page n.
     */
    public final ArrayList<ArrayList<PageDrawer>> pages;
    public final PdfExportJob job;
    public final Typeface regularFont;
    public final Typeface boldFont;
    /**
     * Every decoded bitmap the document holds, kept so that recycleImages can release them after
     * all pages are rendered.
     */
    public final ArrayList<Bitmap> images;
    /**
     * Set by buildDocument; a non-null coverImage also switches createPaint and drawPage to the
     * dark palette, so it must be assigned before any content drawables are created.
     */
    public Bitmap logoImage;
    public Bitmap coverImage;

    public String companyName;
    public String folio;

    public String clientName;
    public ArrayList<String> footerLines;
    /**
     * Top of the next free line, in points from the page top; 110 sits below the header band that
     * drawPage paints between y 43 and y 85, and newPage resets cursorY to it.
     */
    public float cursorY = 110f;
    /**
     * Lowest y that content may reach; buildDocument may lower it to make room for a long footer,
     * and drawPage places the footer rule at contentBottom + 9 and the footer text at
     * contentBottom + 18.
     */
    public float contentBottom = 767f;

    /**
     * Both typefaces are loaded from bundled assets here, so every Paint from createPaint shares
     * them; the page list starts empty, and buildDocument opens the first page.
     */
    public PrintDocument(MainActivity activity, PdfExportJob job) {
        this.activity = activity;
        pages = new ArrayList<>();
        images = new ArrayList<>();
        this.job = job;
        regularFont = Typeface.createFromAsset(activity.getAssets(), "www/assets/Manrope-PDF-Regular.ttf");
        boldFont = Typeface.createFromAsset(activity.getAssets(), "www/assets/Manrope-PDF-Bold.ttf");
    }

    /**
     * Splits text into lines no wider than maxWidth under the given paint, with each "\n" as a
     * hard break. An empty paragraph yields one empty line, and the -1 split limit keeps trailing
     * empty paragraphs, so "a\n" gives ["a", ""]. Each line drops its trailing whitespace and the
     * next line skips leading whitespace, so the spaces at a break are not drawn.
     */
    public static ArrayList<String> wrapText(String text, Paint paint, float maxWidth) {
        ArrayList<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            if (paragraph.isEmpty()) {
                lines.add("");
                continue;
            }
            String rest = paragraph;
            while (!rest.isEmpty()) {
                // breakText counts how many chars fit, measuring forward; zero means even the
                // first character is wider than maxWidth, so one whole code point is taken to
                // guarantee progress.
                int end = paint.breakText(rest, true, maxWidth, null);
                if (end <= 0) end = Character.charCount(rest.codePointAt(0));
                // Never split a surrogate pair.
                if (end < rest.length() && end > 0 && Character.isHighSurrogate(rest.charAt(end - 1))) end--;
                // Stepping back off a surrogate can reach zero when the pair is the first
                // character; the whole pair is taken then.
                if (end == 0) end = Character.charCount(rest.codePointAt(0));
                // Prefer breaking at the last space when it lies past the middle of the line.
                if (end < rest.length()) {
                    // Example: for "hello world foo" with end 13, the space at 11 is past 13 / 2 =
                    // 6, so the line becomes "hello world" and "foo" follows once its leading
                    // space is skipped; a space before the middle is ignored, which avoids very
                    // short lines.
                    int space = rest.lastIndexOf(' ', end);
                    if (space > end / 2) end = space;
                }
                String line = rest.substring(0, end);
                int lineEnd = line.length();
                while (lineEnd > 0) {
                    int codePoint = Character.codePointBefore(line, lineEnd);
                    if (!Character.isWhitespace(codePoint)) break;
                    lineEnd -= Character.charCount(codePoint);
                }
                lines.add(line.substring(0, lineEnd));
                String remainder = rest.substring(end);
                int remainderLength = remainder.length();
                int start = 0;
                while (start < remainderLength) {
                    int codePoint = remainder.codePointAt(start);
                    if (!Character.isWhitespace(codePoint)) break;
                    start += Character.charCount(codePoint);
                }
                rest = remainder.substring(start, remainderLength);
            }
        }
        return lines;
    }

    /**
     * Fills pages from the quote; rawHtml is read only for image sources, and
     * authoritativeSettings only when rawHtml is empty. Content is placed strictly top to bottom
     * through cursorY, so the order of the blocks below is their order on paper. Throws
     * IOException when a limit is exceeded, when an array entry is not an object, or when the job
     * is cancelled.
     */
    public final void buildDocument(
        final JSONObject quote,
        final String rawHtml,
        final JSONObject authoritativeSettings
    ) throws IOException, JSONException {
        // A blank company or folio falls back to a default, because both appear in the header band
        // of every page; the client name is used as returned.
        companyName = MainActivity.optPdfField(quote, "company", "Sample Studio");
        if (companyName.isEmpty()) companyName = "Sample Studio";
        folio = MainActivity.optPdfField(quote, "folio", "COTIZACIÓN");
        if (folio.isEmpty()) folio = "COTIZACIÓN";
        clientName = MainActivity.optPdfField(quote, "client", "Cliente por definir");
        String footerText = folio + " · " + clientName;
        Paint footerPaint = createPaint(7.5f, false, COLOR_MUTED);
        // Wrapped at 434pt rather than the full 499pt content width, since drawPage prints the
        // page counter right-aligned on the first footer line.
        footerLines = wrapText(footerText, footerPaint, 434f);
        float footerHeight = measureBlockHeight(footerLines, 7.5f, 1.4f);
        // The footer gets at least 26pt below the content; with 10.5pt footer lines, one to three
        // lines keep contentBottom at 767. It only moves up once the footer passes 40pt, e.g. four
        // lines give 807 - 42 = 765.
        contentBottom = Math.min(
            767f,
            807f - Math.max(26f, footerHeight)
        );
        // Rejects a footer that would leave less than 250pt of content height, i.e. any
        // contentBottom below 360.
        if (contentBottom - 110f < 250f) {
            throw new IOException("PDF footer too long");
        }
        String logoSource = MainActivity.extractLogoSrc(rawHtml, false),
            coverSource = MainActivity.extractLogoSrc(rawHtml, true);
        // Without HTML the images come from the settings.
        if (rawHtml.isEmpty()) {
            logoSource = authoritativeSettings.optString("logo", "");
            coverSource = authoritativeSettings.optString("cover", "");
        }
        // A null decode result leaves out the logo on page one, or keeps the light palette when it
        // is the cover that is missing.
        logoImage = activity.decodeImage(logoSource);
        if (logoImage != null) images.add(logoImage);
        coverImage = activity.decodeImage(coverSource);
        if (coverImage != null) images.add(coverImage);
        // The first page opens only now, after coverImage is known, because createPaint picks
        // colours at the moment each drawable is added.
        newPage();
        addBlock(
            8f,
            1.4f,
            9f,
            COLOR_LABEL,
            quote.optBoolean("draft", false) ? "BORRADOR DE COTIZACIÓN" : "COTIZACIÓN DE SERVICIOS",
            true
        );
        String quoteName = MainActivity.optPdfField(quote, "name", "Cotización");
        // Names longer than 90 chars drop from 27pt to 21pt, so long titles take fewer lines.
        addBlock(
            quoteName.length() > 90 ? 21f : 27f,
            1.16f,
            20f,
            COLOR_INK,
            quoteName,
            true
        );
        // Each cell value gets a second line only when the email or the date is present, so an
        // empty field adds no blank line.
        addTwoColumnFields(
            new JSONObject().put("label", "Preparada para").put("value", clientName + (
                MainActivity.optPdfField(quote, "clientEmail", "").isEmpty() ? "" : "\n" + MainActivity.optPdfField(quote, "clientEmail", "")
            )),
            new JSONObject().put("label", "Preparada por").put("value", companyName + (
                MainActivity.optPdfField(quote, "date", "").isEmpty() ? "" : "\n" + MainActivity.optPdfField(quote, "date", "")
            ))
        );
        // The rule sits 7pt above cursorY, inside the 9pt gap that addTwoColumnFields leaves below
        // the fields.
        currentPage().add(new RuleLine(this, cursorY - 7f, 0));
        cursorY += 8f;
        // The cover frame is its own 120pt block and moves to a new page if it does not fit; a
        // fresh page follows it, so the rest of the quote starts on the next page.
        if (coverImage != null) {
            float height = 120f;
            ensureSpace(height);
            drawImageFrame(coverImage, cursorY, height, -987406);
            newPage();
        }
        JSONArray options = quote.optJSONArray("options");
        if (options == null) options = new JSONArray();
        // Up to nine options are accepted; a tenth ends the build.
        if (options.length() > 9) throw new IOException("Too many PDF options");
        String currency = MainActivity.optPdfField(quote, "currency", "MXN");
        // Without options a single totals block is drawn; a missing totals array becomes one row
        // labelled Total, which holds the amount and is flagged as the total line.
        if (options.length() == 0) {
            JSONArray totals = quote.optJSONArray("totals");
            if (totals == null) {
                totals = new JSONArray().put(new JSONObject()
                    .put("label", "Total")
                    .put("value", MainActivity.optPdfField(quote, "amount", ""))
                    .put("total", true));
            }
            addTotals(
                "INVERSIÓN TOTAL · " + currency,
                MainActivity.optPdfField(quote, "amount", ""),
                MainActivity.optPdfField(quote, "taxNote", ""),
                totals
            );
        } else {
            addBlock(
                8f,
                1.5f,
                12f,
                COLOR_MUTED,
                "Opciones independientes; se contratará únicamente la acordada. Los precios no se suman.",
                false
            );
            // Each option gets a label line, its own totals box with Subtotal and tax rows, and a
            // scope paragraph only when it has a description.
            for (int optionIndex = 0; optionIndex < options.length(); optionIndex++) {
                JSONObject option = options.optJSONObject(optionIndex);
                if (option == null) throw new IOException("Invalid PDF option");
                addBlock(
                    10f,
                    1.4f,
                    8f,
                    COLOR_LABEL,
                    "Opción " + (optionIndex + 1) + " · " + MainActivity.optPdfField(option, "name", ""),
                    true
                );
                addTotals(
                    "TOTAL · " + currency,
                    MainActivity.optPdfField(option, "total", ""),
                    "",
                    new JSONArray()
                        .put(new JSONObject()
                            .put("label", "Subtotal")
                            .put("value", MainActivity.optPdfField(option, "subtotal", "")))
                        .put(new JSONObject()
                            .put("label", MainActivity.optPdfField(option, "taxLabel", "IVA"))
                            .put("value", MainActivity.optPdfField(option, "tax", "")))
                );
                String optionDescription = MainActivity.optPdfField(option, "description", "");
                if (!optionDescription.isEmpty()) {
                    addParagraph(MainActivity.optPdfField(option, "name", "") + " · alcance", optionDescription);
                }
            }
        }
        JSONArray items = quote.optJSONArray("items");
        if (items != null && items.length() > 0) {
            // hasOptions and pricingMode only change the header and footer wording; the layout is
            // the same.
            boolean hasOptions = options.length() > 0;
            boolean structuralItems = "items".equals(quote.optString("pricingMode", ""));
            // More than 100 items ends the build.
            if (items.length() > 100) throw new IOException("Too many PDF items");
            // Item text starts 10pt inside the margin at x 58 and is wrapped to 326pt, ending at
            // 384, while totals wrap to 127pt right-aligned at 537, which keeps the two columns
            // apart (384 against 410).
            float itemX = PAGE_MARGIN + 10f;
            // Index of the last page that received a table header, so needsHeader is true for the
            // first row chunk on each new page.
            int headerPageIndex = -1;
            // A short list is kept together when it fits within a third of a page.
            if (items.length() <= 4) {
                // openPrefix estimates the whole table: 24pt for the header plus, for each item,
                // the taller of its text rows and its total lines, plus 20pt padding. With
                // contentBottom at 767 the limit is 657 / 3 = 219pt, and a table that small which
                // does not fit below cursorY moves whole to a new page.
                float openPrefix = 24f;
                for (int itemIndex = 0; itemIndex < items.length(); itemIndex++) {
                    JSONObject item = items.optJSONObject(itemIndex);
                    if (item == null) throw new IOException("Invalid PDF item");
                    ArrayList<TextBlock> rows = buildItemRows(item, itemIndex);
                    float rowsHeight = 0f;
                    for (TextBlock row : rows) rowsHeight += row.measureHeight();
                    ArrayList<String> total = wrapText(MainActivity.optPdfField(item, "total", ""), createPaint(9.5f, true, COLOR_INK), 127f);
                    openPrefix += Math.max(rowsHeight, measureBlockHeight(total, 9.5f, 1.5f)) + 20f;
                }
                float availableHeight = contentBottom - 110f;
                if (openPrefix <= availableHeight / 3f && cursorY + openPrefix > contentBottom) newPage();
            }
            for (int itemIndex = 0; itemIndex < items.length(); itemIndex++) {
                JSONObject item = items.optJSONObject(itemIndex);
                if (item == null) throw new IOException("Invalid PDF item");
                // The number falls back to the 1-based position; the same number prefixes the item
                // title in buildItemRows.
                String itemNumber = MainActivity.optPdfField(item, "number", String.valueOf(itemIndex + 1));
                ArrayList<TextBlock> rows = buildItemRows(item, itemIndex);
                ArrayList<String> totalLines = wrapText(
                    MainActivity.optPdfField(item, "total", ""), createPaint(9.5f, true, COLOR_INK), 127f
                );
                float totalHeight = measureBlockHeight(totalLines, 9.5f, 1.5f);
                boolean continuation = false;
                // Lays out one item as one or more chunks of its text rows; index only advances as
                // rows are drawn, so "newPage(); continue" retries the same rows on a fresh page.
                for (int index = 0; index < rows.size(); ) {
                    job.checkNotCancelled();
                    // The table header is drawn once per page.
                    boolean needsHeader = headerPageIndex != pages.size() - 1;
                    float headerHeight = needsHeader ? 24f : 0f;
                    float prefixHeight = continuation ? 15f : 0f;
                    // available reserves the header and the 10pt padding above and below the row;
                    // a chunk needs room for the full total column and at least its first row,
                    // plus the 15pt continuation line when there is one.
                    float available = contentBottom - cursorY - headerHeight - 20f;
                    float firstRowHeight = rows.get(index).measureHeight();
                    // A first row taller than an empty page keeps requesting pages here until
                    // newPage throws at the page limit.
                    if (available < Math.max(totalHeight, prefixHeight + firstRowHeight)) {
                        newPage(); continue;
                    }
                    float height = prefixHeight;
                    int fitted = 0;
                    // Rows are packed greedily; the 0.01 tolerance keeps float rounding from
                    // rejecting a row that exactly fills the space.
                    while (index + fitted < rows.size()) {
                        float nextHeight = rows.get(index + fitted).measureHeight();
                        if (height + nextHeight > available + 0.01f) break;
                        height += nextHeight;
                        fitted++;
                    }
                    if (fitted == 0) throw new IOException("Cannot paginate PDF item");
                    if (needsHeader) {
                        // The header is a 24pt rounded bar with the table title on the left and
                        // the column title right-aligned 10pt inside the margin.
                        currentPage().add(new RoundedRectDrawable(this, -15264483, cursorY, 24f, 3f));
                        String tableLabel = hasOptions
                            ? "DESGLOSE DE LA OPCIÓN PRINCIPAL" : "DESGLOSE DEL TRABAJO";
                        addTextAt(itemX, cursorY + 7f, 7.5f,
                            Color.WHITE, tableLabel, true);
                        String totalLabel = structuralItems ? "IMPORTE" : "REFERENCIA";
                        Paint headerPaint = createPaint(7.5f, true, Color.WHITE);
                        addTextAt(PAGE_WIDTH_PT - PAGE_MARGIN - 10f - headerPaint.measureText(totalLabel),
                            cursorY + 7f, 7.5f, Color.WHITE, totalLabel, true);
                        cursorY += 24f;
                        headerPageIndex = pages.size() - 1;
                    }
                    // The chunk height is the taller of its rows and its total lines, plus 10pt
                    // padding above and below.
                    float rowHeight = Math.max(height, totalHeight) + 20f;
                    float textY = cursorY + 10f;
                    if (continuation) {
                        addTextAt(itemX, textY, 8f, COLOR_LABEL,
                            "Partida " + itemNumber + " · continuación", true);
                        textY += 15f;
                    }
                    for (int copy = 0; copy < fitted; copy++) {
                        TextBlock row = rows.get(index++);
                        addTextAt(itemX, textY, row.size, row.color, row.text, row.bold);
                        textY += row.measureHeight();
                    }
                    // The item total is repeated beside every chunk of a split item, level with
                    // the chunk's first row.
                    float totalY = cursorY + 10f;
                    for (String line : totalLines) {
                        Paint totalPaint = createPaint(9.5f, true, COLOR_INK);
                        float width = totalPaint.measureText(line);
                        addTextAt(PAGE_WIDTH_PT - PAGE_MARGIN - 10f - width, totalY, 9.5f, COLOR_INK, line, true);
                        totalY += measureBlockHeight(Collections.singletonList(""), 9.5f, 1.5f);
                    }
                    // Each chunk is closed with a rule; if rows remain, the next chunk starts on a
                    // new page with the continuation line.
                    cursorY += rowHeight;
                    currentPage().add(new RuleLine(this, cursorY, 0));
                    continuation = index < rows.size();
                    if (continuation) newPage();
                }
            }
            cursorY += 12f;
            String itemFooter = structuralItems
                ? "Las partidas forman el precio antes de aplicar el IVA indicado arriba."
                : "El precio acordado es el total de esta cotización; las partidas describen el trabajo y no sustituyen ese importe.";
            float footerHeightItems = measureBlockHeight(
                wrapText(itemFooter, createPaint(8f, false, COLOR_MUTED), 499f), 8f, 1.5f
            );
            // The explanatory note is dropped, not moved to a new page, when it does not fit below
            // the table.
            if (cursorY + footerHeightItems <= contentBottom) {
                addBlock(8f, 1.5f, 16f, COLOR_MUTED, itemFooter, false);
            }
        }
        JSONArray sections = quote.optJSONArray("sections");
        if (sections != null) {
            // More than 100 sections ends the build; sections with an empty value are skipped.
            if (sections.length() > 100) throw new IOException("Too many PDF sections");
            for (int index = 0; index < sections.length(); index++) {
                JSONObject section = sections.optJSONObject(index);
                if (section == null) throw new IOException("Invalid PDF section");
                JSONObject next = sections.optJSONObject(index + 1);
                String value = MainActivity.optPdfField(section, "value", "");
                if (value.isEmpty()) continue;
                // Two short consecutive sections share a row.
                if (value.length() <= 350 && next != null
                    && !MainActivity.optPdfField(next, "value", "").isEmpty()
                    && MainActivity.optPdfField(next, "value", "").length() <= 350) {
                    // index++ consumes the partner so it is not drawn again; a short section whose
                    // neighbour is empty or long gets a full-width paragraph instead.
                    addTwoColumnFields(section, next);
                    index++;
                } else {
                    addParagraph(MainActivity.optPdfField(section, "label", ""), value);
                }
            }
        }
        // The closing note is measured at full width and added, with its rule, only when it fits
        // below the last content; otherwise the document ends without it.
        float closingHeight = measureBlockHeight(
            wrapText(
                "Los cambios de alcance requieren acordar su costo y plazo antes de producir. "
                    + "La opción, las condiciones y la fecha de inicio se confirman con el cliente.",
                createPaint(8f, false, COLOR_MUTED), 499f
            ), 8f, 1.5f
        );
        if (cursorY + closingHeight + 12f <= contentBottom) {
            currentPage().add(new RuleLine(this, cursorY, 0));
            cursorY += 10f;
            addBlock(
                8f,
                1.5f,
                0f,
                COLOR_MUTED,
                "Los cambios de alcance requieren acordar su costo y plazo antes de producir. "
                    + "La opción, las condiciones y la fecha de inicio se confirman con el cliente.",
                false
            );
        }
    }

    /**
     * Draws recorded page pageNumber (0-based) as PDF page pageNumber + 1; finishPage runs in
     * finally, so the page is closed even if drawing throws.
     */
    public final void renderPage(PdfDocument document, int pageNumber) {
        PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(
            PAGE_WIDTH_PT, PAGE_HEIGHT_PT, pageNumber + 1
        ).create());
        try {
            drawPage(page.getCanvas(), pageNumber);
        } finally {
            document.finishPage(page);
        }
    }

    /**
     * Frees every kept bitmap; renderPage must not be called after this.
     */
    public final void recycleImages() {
        for (Bitmap image : images) image.recycle();
    }

    /**
     * Each new page first checks for cancellation, so a long layout stops between pages; the
     * 50-page cap counts the pages already created.
     */
    public final void newPage() throws IOException {
        job.checkNotCancelled();
        if (pages.size() >= MAX_PAGES) throw new IOException("Too many PDF pages");
        pages.add(new ArrayList<PageDrawer>());
        cursorY = 110f;
    }

    /**
     * The page being filled; needs at least one newPage call, which buildDocument makes before
     * adding content.
     */
    public final List<PageDrawer> currentPage() {
        return pages.get(pages.size() - 1);
    }

    /**
     * A block taller than the whole content area (contentBottom - 110) can never fit and throws;
     * otherwise a block that would cross contentBottom by more than 0.01pt moves to a new page.
     * Callers then add the block at cursorY and advance cursorY themselves.
     */
    public final void ensureSpace(float height) throws IOException {
        if (height > contentBottom - 110f) {
            throw new IOException("PDF block exceeds page");
        }
        if (cursorY + height > contentBottom + 0.01f) newPage();
    }

    /**
     * Builds an anti-aliased paint in the bundled regular or bold font; its colour is fixed when
     * the paint is made, so each drawable keeps the palette that was active at that moment.
     */
    public final Paint createPaint(float textSize, boolean bold, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(bold ? boldFont : regularFont);
        paint.setTextSize(textSize);
        // With a cover image the pages use a dark palette.
        if (coverImage != null) {
            // The swap matches exact colour values. Any colour not listed, such as white, is kept as
            // given.
            switch (color) {
                case -15264483:
                    color = -14673365;
                    break;
                case COLOR_INK:
                    color = -921355;
                    break;
                case COLOR_LABEL:
                    color = -4615681;
                    break;
                case COLOR_MUTED:
                    color = -6118990;
                    break;
                case COLOR_LINE:
                    color = -13027513;
                    break;
                case -856330:
                    color = -15000794;
                    break;
                case COLOR_PAGE:
                    color = -16053486;
                    break;
                default:
                    break;
            }
        }
        paint.setColor(color);
        return paint;
    }

    /**
     * Writes text as full-width lines at the left margin; each line checks for space on its own,
     * so a long block can break across pages between lines. gapAfter is added after the last line
     * without a space check, which leaves any overflow to the next ensureSpace.
     */
    public final void addBlock(
        float textSize, float lineFactor, float gapAfter, int color, String text, boolean bold
    ) throws IOException {
        Paint paint = createPaint(textSize, bold, color);
        float maxWidth = PAGE_WIDTH_PT - PAGE_MARGIN * 2f;
        ArrayList<String> lines = wrapText(text, paint, maxWidth);
        // The line pitch is size × lineFactor unless the font's own height is larger, e.g. 8 × 1.4
        // = 11.2pt per line.
        float lineHeight = measureBlockHeight(Collections.singletonList(""), textSize, lineFactor);
        for (String line : lines) {
            ensureSpace(lineHeight);
            addTextAt(PAGE_MARGIN, cursorY, textSize, color, line, bold);
            cursorY += lineHeight;
        }
        cursorY += gapAfter;
    }

    /**
     * top is the top of the line box; the baseline goes at top - ascent, and since ascent is
     * negative the glyphs sit below top.
     */
    public final void addTextAt(
        float x, float top, float textSize, int color, String text, boolean bold
    ) {
        Paint paint = createPaint(textSize, bold, color);
        currentPage().add(new TextDrawable(text, x, top - paint.getFontMetrics().ascent, paint));
    }

    /**
     * Draws the lines at a fixed pitch without space checks and returns the top of the line after
     * the last one, top + n × pitch, or top itself for an empty list.
     */
    public final float addLines(
        List<String> lines, float x, float top, float size, boolean bold, int color, float lineFactor
    ) {
        float height = measureBlockHeight(
            Collections.singletonList(""), size, lineFactor
        );
        float y = top;
        for (String line : lines) { addTextAt(x, y, size, color, line, bold); y += height; }
        return y;
    }

    /**
     * The pitch uses the regular font whatever weight is drawn, and the result is pitch × line
     * count, so an empty list measures 0 and three 10.5pt lines at 1.48 take 3 × 15.54 = 46.62pt
     * when the font height is smaller.
     */
    public final float measureBlockHeight(List<String> lines, float size, float lineFactor) {
        Paint.FontMetrics metrics = createPaint(size, false, COLOR_INK).getFontMetrics();
        float height = Math.max(size * lineFactor, metrics.descent - metrics.ascent);
        return height * lines.size();
    }

    /**
     * Prints an upper-cased label above wrapped body text; text that overruns the page continues
     * on the next page under the label plus " · CONTINUACIÓN". Empty text still wraps to one blank
     * line, so the label is drawn with a blank line under it.
     */
    public final void addParagraph(String label, String text) throws IOException {
        float width = PAGE_WIDTH_PT - PAGE_MARGIN * 2f;
        ArrayList<String> labelLines = wrapText(
            label.toUpperCase(Locale.ROOT), createPaint(10f, true, COLOR_LABEL), width
        );
        ArrayList<String> lines = wrapText(
            text, createPaint(10.5f, false, COLOR_INK), width
        );
        float labelHeight = measureBlockHeight(labelLines, 10f, 1.3f);
        float lineHeight = measureBlockHeight(
            Collections.singletonList(""),
            10.5f, 1.48f
        );
        int index = 0;
        while (index < lines.size()) {
            // The label is never left alone: it needs room for up to two lines of text.
            float block = labelHeight + 6f + (
                Math.min(2, lines.size() - index) * lineHeight
            );
            // Throws when the label and two lines are taller than a whole content area.
            ensureSpace(block);
            addLines(labelLines, PAGE_MARGIN, cursorY, 10f, true, COLOR_LABEL, 1.3f);
            cursorY += labelHeight + 6f;
            while (index < lines.size()) {
                // Lines are added until the next one would cross contentBottom; the outer loop
                // then opens a page and repeats the space check with the continuation label.
                if (cursorY + lineHeight > contentBottom + 0.01f) break;
                addTextAt(PAGE_MARGIN, cursorY, 10.5f, COLOR_INK, lines.get(index), false);
                cursorY += lineHeight;
                index++;
            }
            if (index < lines.size()) {
                newPage();
                labelLines = wrapText(
                    label.toUpperCase(Locale.ROOT) + " · CONTINUACIÓN",
                    createPaint(10f, true, COLOR_LABEL), width
                );
                labelHeight = measureBlockHeight(labelLines, 10f, 1.3f);
            }
        }
        cursorY += 10f;
    }

    /**
     * Lays out two label/value pairs side by side in columns of (499 - 20) / 2 = 239.5pt; left and
     * right can be any objects with label and value keys, such as sections. The row is as tall as
     * the taller cell plus 9pt, and both cells start at the same cursorY.
     */
    public final void addTwoColumnFields(JSONObject left, JSONObject right) throws IOException {
        int gap = 20;
        float columnWidth = (PAGE_WIDTH_PT - PAGE_MARGIN * 2f - gap) / 2f;
        String[] labels = {
            MainActivity.optPdfField(left, "label", ""), MainActivity.optPdfField(right, "label", "")
        };
        String[] values = {
            MainActivity.optPdfField(left, "value", ""), MainActivity.optPdfField(right, "value", "")
        };
        ArrayList<ArrayList<String>> labelLines = new ArrayList<>();
        ArrayList<ArrayList<String>> valueLines = new ArrayList<>();
        float blockHeight = 0f;
        for (int index = 0; index < 2; index++) {
            labelLines.add(wrapText(
                labels[index].toUpperCase(Locale.ROOT), createPaint(10f, true, COLOR_LABEL),
                columnWidth
            ));
            valueLines.add(wrapText(
                values[index], createPaint(10.5f, false, COLOR_INK), columnWidth
            ));
            float cellHeight = 6f + measureBlockHeight(labelLines.get(index), 10f, 1.3f)
                + measureBlockHeight(valueLines.get(index), 10.5f, 1.48f);
            blockHeight = Math.max(blockHeight, cellHeight);
        }
        float rowHeight = blockHeight + 9f;
        // Fields too tall for one page are laid out as paragraphs instead.
        if (rowHeight > contentBottom - 110f) {
            addParagraph(labels[0], values[0]);
            addParagraph(labels[1], values[1]);
            return;
        }
        // The space check covers the cells only; the 9pt gap below them is added to cursorY
        // afterwards.
        ensureSpace(blockHeight);
        for (int index = 0; index < 2; index++) {
            float x = PAGE_MARGIN + index * (columnWidth + gap);
            float valueTop = addLines(
                labelLines.get(index), x, cursorY, 10f, true, COLOR_LABEL, 1.3f
            ) + 6f;
            addLines(
                valueLines.get(index),
                x, valueTop, 10.5f, false, COLOR_INK, 1.48f
            );
        }
        cursorY += rowHeight;
    }

    /**
     * Builds the item's left-column lines: a bold "number. name" title, an optional muted
     * description, and a small meta line "quantity unit · unitPrice por unit". Each wrapped line
     * becomes its own TextBlock, so pagination can split an item between lines.
     */
    public final ArrayList<TextBlock> buildItemRows(JSONObject item, int index) {
        ArrayList<TextBlock> rows = new ArrayList<>();
        String number = MainActivity.optPdfField(item, "number", String.valueOf(index + 1));
        addWrappedText(
            rows,
            number + ". " + MainActivity.optPdfField(item, "name", "Partida"),
            10f, true, COLOR_INK
        );
        String description = MainActivity.optPdfField(item, "description", "");
        if (!description.isEmpty()) addWrappedText(
            rows, description, 9f, false, COLOR_MUTED
        );
        // Missing fields leave gaps, e.g. an empty quantity and price give " unidad ·  por
        // unidad".
        String meta = MainActivity.optPdfField(item, "quantity", "") + " " + MainActivity.optPdfField(item, "unit", "unidad") +
            " · " + MainActivity.optPdfField(item, "unitPrice", "") + " por " + MainActivity.optPdfField(item, "unit", "unidad");
        addWrappedText(rows, meta, 7.5f, false, COLOR_LABEL);
        return rows;
    }

    /**
     * Wraps at the 326pt item text column and appends one TextBlock per line, carrying its size,
     * weight and colour.
     */
    public final void addWrappedText(
        ArrayList<TextBlock> rows, String text, float textSize, boolean bold, int color
    ) {
        Paint paint = createPaint(textSize, bold, color);
        for (String line : wrapText(text, paint, 326f)) {
            rows.add(new TextBlock(this, line, textSize, bold, color));
        }
    }

    /**
     * Paints the page background, the header band, the first-page logo, the company name and the
     * folio, then replays the recorded drawables over them, and finally the footer rule, the
     * footer lines and the page counter. It reads pages.size() for the counter, so it must run
     * after buildDocument has finished.
     */
    public final void drawPage(Canvas canvas, int pageNumber) {
        canvas.drawColor(coverImage == null ? COLOR_PAGE : -16053486);
        canvas.drawRoundRect(PAGE_MARGIN, 43f, PAGE_WIDTH_PT - PAGE_MARGIN, 85f,
            6f, 6f, createPaint(1f, false, -15264483));
        float textLeft = PAGE_MARGIN + 14f;
        // The logo is shown on the first page only.
        if (pageNumber == 0 && logoImage != null) {
            // The logo is scaled to fit a 28pt square with its corner at x 62, y 50; e.g. a
            // 200×100 image scales by 0.14 to 28×14 and lands at x 62–90, y 57–71.
            float scale = Math.min(28f / logoImage.getWidth(), 28f / logoImage.getHeight());
            float logoWidth = logoImage.getWidth() * scale, logoHeight = logoImage.getHeight() * scale;
            canvas.drawBitmap(logoImage, null, new RectF(
                (28f - logoWidth) / 2f + 62f,
                (28f - logoHeight) / 2f + 50f,
                (logoWidth + 28f) / 2f + 62f,
                (logoHeight + 28f) / 2f + 50f
            ), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            textLeft = 100f;
        }
        Paint companyPaint = createPaint(9.5f, true, Color.WHITE);
        // The wrap width shrinks as textLeft grows: 340 - 14 = 326pt without a logo and 340 - 52 =
        // 288pt with one.
        float companyWidth = 340f - (textLeft - PAGE_MARGIN);
        ArrayList<String> companyLines = wrapText(companyName, companyPaint, companyWidth);
        if (companyLines.size() > 2) {
            companyPaint.setTextSize(8f);
            companyLines = wrapText(companyName, companyPaint, companyWidth);
        }
        float companyY = companyLines.size() > 1 ? 53f : 59f;
        for (int index = 0; index < Math.min(2, companyLines.size()); index++) {
            canvas.drawText(companyLines.get(index), textLeft,
                companyY + index * 12 - companyPaint.getFontMetrics().ascent, companyPaint);
        }
        Paint folioPaint = createPaint(8f, true, -2371090);
        // Turns off the OpenType contextual-alternates and case-sensitive-forms features for the
        // folio.
        folioPaint.setFontFeatureSettings("'calt' 0, 'case' 0");
        float folioWidth = folioPaint.measureText(folio);
        // Long folios shrink to fit about 120pt.
        if (folioWidth > 120f) folioPaint.setTextSize(Math.max(5f, 960f / folioWidth));
        // The size set above is 8 × 120 / width, so a folio 160pt wide at 8pt drops to 6pt; the
        // floor is 5pt, so a very long folio can still be wider than 120pt.
        float folioX = PAGE_WIDTH_PT - PAGE_MARGIN - 14f - folioPaint.measureText(folio);
        canvas.drawText(folio, folioX, 59f - folioPaint.getFontMetrics().ascent, folioPaint);
        // Recorded drawables are drawn after the header band, in the order they were added, so
        // later ones paint over earlier ones.
        for (PageDrawer drawer : pages.get(pageNumber)) drawer.draw(canvas);
        float footerTop = contentBottom + 18f;
        canvas.drawLine(PAGE_MARGIN, footerTop - 9f, PAGE_WIDTH_PT - PAGE_MARGIN, footerTop - 9f,
            createPaint(0.7f, false, COLOR_LINE));
        Paint footerPaint = createPaint(7.5f, false, COLOR_MUTED);
        footerPaint.setFontFeatureSettings("'calt' 0, 'case' 0");
        float footerLineHeight = measureBlockHeight(Collections.singletonList(""), 7.5f, 1.4f);
        for (String line : footerLines) {
            canvas.drawText(line, PAGE_MARGIN, footerTop - footerPaint.getFontMetrics().ascent, footerPaint);
            footerTop += footerLineHeight;
        }
        // A two-digit counter, e.g. page index 2 of 12 prints "03 / 12", right-aligned at x 547 on
        // the first footer line.
        String pageText = String.format(Locale.ROOT, "%02d / %02d", pageNumber + 1, pages.size());
        canvas.drawText(pageText, PAGE_WIDTH_PT - PAGE_MARGIN - footerPaint.measureText(pageText),
            contentBottom + 18f - footerPaint.getFontMetrics().ascent, footerPaint);
    }

    /**
     * Draws a full-width rounded frame and centres the bitmap in it at its own aspect ratio;
     * cursorY is left for the caller to move. E.g. a 1000×500 image in a 499×120 frame scales by
     * 0.24 to 240×120 and spans x 177.5–417.5.
     */
    private void drawImageFrame(Bitmap bitmap, float top, float height, int background) {
        float width = PAGE_WIDTH_PT - PAGE_MARGIN * 2f;
        currentPage().add(new RoundedRectDrawable(this, background, top, height, 6f));
        float scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
        float drawWidth = bitmap.getWidth() * scale, drawHeight = bitmap.getHeight() * scale;
        RectF rect = new RectF(
            (width - drawWidth) / 2f + PAGE_MARGIN,
            (height - drawHeight) / 2f + top,
            (drawWidth + width) / 2f + PAGE_MARGIN,
            (drawHeight + height) / 2f + top
        );
        currentPage().add(new BitmapPainter(bitmap, rect));
    }

    /**
     * Draws a boxed summary with the label, the large amount and an optional tax note on the left,
     * and label/value rows on the right. The whole box is measured first and kept on one page by
     * ensureSpace, which throws if it is taller than a page's content area.
     */
    public final void addTotals(
        String leftLabel, String amount, String taxNote, JSONArray totals
    ) throws IOException {
        float left = PAGE_MARGIN + 14f;
        float rightLeft = 329f;
        // Amounts longer than 20 chars use 20pt instead of 24pt.
        float amountSize = amount.length() > 20 ? 20f : 24f;
        ArrayList<String> leftLines = wrapText(
            leftLabel, createPaint(8f, true, COLOR_LABEL), 246f
        );
        ArrayList<String> amountLines = wrapText(
            amount, createPaint(amountSize, true, COLOR_INK), 246f
        );
        ArrayList<String> taxLines = taxNote.isEmpty()
            ? new ArrayList<String>()
            : wrapText(
                taxNote, createPaint(8f, false, COLOR_MUTED), 246f
            );
        // The left height stacks the label plus 6pt, the amount lines at a 1.2 pitch, and the tax
        // note plus another 6pt when present.
        float labelHeight = measureBlockHeight(leftLines, 8f, 1.4f) + 6f;
        float leftHeight = measureBlockHeight(amountLines, amountSize, 1.2f) + labelHeight +
            (taxLines.isEmpty() ? 0f : measureBlockHeight(taxLines, 8f, 1.5f) + 6f);
        ArrayList<ArrayList<String>> rowLabels = new ArrayList<>();
        ArrayList<ArrayList<String>> rowValues = new ArrayList<>();
        ArrayList<Boolean> rowTotals = new ArrayList<>();
        // Up to 20 rows are accepted; each row adds the taller of its wrapped label and value,
        // plus 7pt.
        if (totals.length() > 20) throw new IOException("Too many PDF totals");
        float rightHeight = 0f;
        for (int index = 0; index < totals.length(); index++) {
            JSONObject item = totals.optJSONObject(index);
            if (item == null) throw new IOException("Invalid PDF total");
            rowLabels.add(wrapText(
                MainActivity.optPdfField(item, "label", ""), createPaint(9f, false, COLOR_MUTED), 94f
            ));
            rowValues.add(wrapText(
                MainActivity.optPdfField(item, "value", ""), createPaint(9f, true, COLOR_INK), 98f
            ));
            rowTotals.add(item.optBoolean("total", false));
            rightHeight += Math.max(
                measureBlockHeight(rowLabels.get(index), 9f, 1.5f),
                measureBlockHeight(rowValues.get(index), 9f, 1.5f)
            ) + 7f;
        }
        // The 28pt is 14pt of padding above and below the taller column.
        float blockHeight = 28f + Math.max(leftHeight, rightHeight);
        ensureSpace(blockHeight);
        float top = cursorY;
        currentPage().add(new RoundedRectDrawable(this, -856330, top, blockHeight, 6f));
        float labelNext = addLines(leftLines, left, top + 14f, 8f, true, COLOR_LABEL, 1.4f);
        float amountNext = addLines(
            amountLines, left, labelNext + 6f, amountSize, true, COLOR_INK, 1.2f
        );
        if (!taxLines.isEmpty()) {
            addLines(taxLines, left, amountNext + 6f, 8f, false, COLOR_MUTED, 1.5f);
        }
        float y = top + 14f;
        for (int row = 0; row < rowLabels.size(); row++) {
            // Rows flagged as total get a rule 3pt above them and a bold label.
            if (rowTotals.get(row)) currentPage().add(
                new RuleLine(this, y - 3f, 1));
            addLines(
                rowLabels.get(row), rightLeft, y, 9f, rowTotals.get(row), COLOR_MUTED, 1.5f
            );
            // Values are right-aligned 14pt inside the right margin, ending at x 533.
            float valueY = y;
            for (String value : rowValues.get(row)) {
                Paint paint = createPaint(9f, true, COLOR_INK);
                float width = paint.measureText(value);
                addTextAt(PAGE_WIDTH_PT - PAGE_MARGIN - 14f - width, valueY, 9f, COLOR_INK, value, true);
                valueY += measureBlockHeight(Collections.singletonList(""), 9f, 1.5f);
            }
            y = Math.max(
                measureBlockHeight(rowLabels.get(row), 9f, 1.5f),
                measureBlockHeight(rowValues.get(row), 9f, 1.5f)
            ) + y + 7f;
        }
        // The next content starts 10pt below the box.
        cursorY = blockHeight + 10f + cursorY;
    }
}
