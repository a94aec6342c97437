package app.flowui;

import android.os.Build;

public final class InsetsPaddingListener implements android.view.View.OnApplyWindowInsetsListener {
    @Override public final android.view.WindowInsets onApplyWindowInsets(android.view.View v, android.view.WindowInsets i) {
        int l, t, r, b;
        // API 30 and later also account for display cutouts and the keyboard. Older versions use
        // the system window insets only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.graphics.Insets barsAndCutout = i.getInsets(
                android.view.WindowInsets.Type.systemBars()
                    | android.view.WindowInsets.Type.displayCutout());
            android.graphics.Insets ime = i.getInsets(android.view.WindowInsets.Type.ime());
            l = barsAndCutout.left;
            t = barsAndCutout.top;
            r = barsAndCutout.right;
            // The bottom padding is the larger of the bar and keyboard insets, so content stays
            // above an open keyboard.
            b = Math.max(barsAndCutout.bottom, ime.bottom);
        } else {
            l = i.getSystemWindowInsetLeft();
            t = i.getSystemWindowInsetTop();
            r = i.getSystemWindowInsetRight();
            b = i.getSystemWindowInsetBottom();
        }
        v.setPadding(l, t, r, b);
        // The insets are consumed so child views do not pad again.
        return i.consumeSystemWindowInsets();
    }
}
