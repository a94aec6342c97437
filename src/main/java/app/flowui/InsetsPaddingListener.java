/*
 * Pads the view by the system bars and display cutout so content is not drawn under them. It then
 * consumes the system window insets.
 */
package app.flowui;

import android.os.Build;

public final class InsetsPaddingListener implements android.view.View.OnApplyWindowInsetsListener {
    @Override public final android.view.WindowInsets onApplyWindowInsets(android.view.View v, android.view.WindowInsets insets) {
        int l, t, r, b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.graphics.Insets barsAndCutout = insets.getInsets(
                android.view.WindowInsets.Type.systemBars()
                    | android.view.WindowInsets.Type.displayCutout());
            android.graphics.Insets ime = insets.getInsets(android.view.WindowInsets.Type.ime());
            l = barsAndCutout.left;
            t = barsAndCutout.top;
            r = barsAndCutout.right;
            // The bottom uses whichever is taller, the navigation area or the on-screen keyboard,
            // so focused inputs stay above the keyboard.
            b = Math.max(barsAndCutout.bottom, ime.bottom);
        } else {
            l = insets.getSystemWindowInsetLeft();
            t = insets.getSystemWindowInsetTop();
            r = insets.getSystemWindowInsetRight();
            b = insets.getSystemWindowInsetBottom();
        }
        v.setPadding(l, t, r, b);
        return insets.consumeSystemWindowInsets();
    }
}
