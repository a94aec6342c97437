/*
 * Pads a view by fixed dp margins plus the system window insets, so its content clears the status
 * and navigation bars.
 */
package app.flowui;

import android.view.View;
import android.view.WindowInsets;

import studio.brivarel.flow.OsSummaryActivity;

public final class InsetsPadder implements View.OnApplyWindowInsetsListener {
    public final OsSummaryActivity activity;

    public InsetsPadder(OsSummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // Insets are added only to the top (30 dp) and bottom (24 dp); left and right keep a plain
        // 28 dp.
        view.setPadding(activity.dp(28), activity.dp(30) + insets.getSystemWindowInsetTop(),
            activity.dp(28), activity.dp(24) + insets.getSystemWindowInsetBottom());
        // Returning the insets unchanged leaves them unconsumed.
        return insets;
    }

}
