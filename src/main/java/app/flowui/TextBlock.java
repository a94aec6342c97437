package app.flowui;

import java.util.Collections;

/**
 * Layout inputs for one wrapped line on a sheet: text, font size, weight and color.
 */
public final class TextBlock {
    public final PrintDocument sheet;
    public final String text;
    public final float size;
    public final boolean bold;
    public final int color;

    public TextBlock(PrintDocument sheet, String text, float size, boolean bold, int color) {
        this.sheet = sheet;
        this.text = text;
        this.size = size;
        this.bold = bold;
        this.color = color;
    }

    public float measureHeight() {
        return sheet.measureBlockHeight(Collections.singletonList(""), size, 1.5F);
    }
}
