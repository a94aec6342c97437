/*
 * Draws one bitmap on a page canvas, scaled into a fixed rectangle, as a PageDrawer step.
 */
package app.flowui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class BitmapPainter implements PageDrawer {
    public final Bitmap bitmap;
    public final RectF bounds;

    public BitmapPainter(Bitmap bitmap, RectF bounds) {
        this.bitmap = bitmap;
        this.bounds = bounds;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // A null source rectangle takes the whole bitmap and stretches it to fill bounds.
        canvas.drawBitmap(bitmap, null, bounds, paint);
    }
}
