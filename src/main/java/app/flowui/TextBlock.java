package app.flowui;

import java.util.Collections;

/**
 * Layout inputs for a paragraph on a sheet: text, wrap width, weight and line count.
 */
public final class TextBlock {
    public final PrintDocument sheet;
    public final String text;
    public final float width;
    public final boolean bold;
    public final int lines;

    public TextBlock(PrintDocument sheet, String text, float width, boolean bold, int lines) {
        this.sheet = sheet;
        this.text = text;
        this.width = width;
        this.bold = bold;
        this.lines = lines;
    }

    public float height() {
        return sheet.measureBlockHeight(Collections.singletonList(""), width, 1.5F);
    }
}
