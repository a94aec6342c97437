/*
 * Draws a thin horizontal rule at height y. Variant 0 spans x 48 to 547. Any other variant draws a
 * shorter line from 329 to 533, used as a signature line.
 */
package app.flowui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class RuleLine implements PageDrawer {
    public final PrintDocument sheet;
    public final float y;
    public final int variant;

    public RuleLine(PrintDocument sheet, float y, int variant) {
        this.sheet = sheet;
        this.y = y;
        this.variant = variant;
    }

    @Override
    public void draw(Canvas canvas) {
        if (variant != 0) {
            Paint signature = sheet.createPaint(.7F, false, PrintDocument.COLOR_LINE);
            canvas.drawLine(329, y, 533, y, signature);
            return;
        }
        Paint line = sheet.createPaint(1, false, PrintDocument.COLOR_LINE);
        line.setStrokeWidth(.7F);
        canvas.drawLine(48, y, 547, y, line);
    }
}
