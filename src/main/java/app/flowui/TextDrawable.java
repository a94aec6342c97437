/*
 * Draws one string at a fixed point with a paint the caller prepares; y is the text baseline, as
 * in Canvas.drawText.
 */
package app.flowui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class TextDrawable implements PageDrawer {
    public final String text;
    public final float x;
    public final float y;
    public final Paint paint;

    public TextDrawable(String text, float x, float y, Paint paint) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.paint = paint;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawText(text, x, y, paint);
    }
}
