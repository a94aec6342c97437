/*
 * Paints a filled rounded card at a given top and height, spanning x 48 to 547, with a paint taken
 * from the sheet's createPaint.
 */
package app.flowui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class RoundedRectDrawable implements PageDrawer {
    public final PrintDocument sheet;
    public final int fill;
    public final float top;
    public final float height;
    public final float radius;

    public RoundedRectDrawable(PrintDocument sheet, int fill, float top, float height, float radius) {
        this.sheet = sheet;
        this.fill = fill;
        this.top = top;
        this.height = height;
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint card = sheet.createPaint(1, false, fill);
        // The bottom edge is top + height, and radius is used for both corner axes.
        canvas.drawRoundRect(48, top, 547, top + height, radius, radius, card);
    }
}
