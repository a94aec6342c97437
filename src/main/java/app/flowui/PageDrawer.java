/*
 * Draws one page's content onto a supplied Canvas.
 */
package app.flowui;

import android.graphics.Canvas;

public interface PageDrawer {
    void draw(Canvas canvas);
}
