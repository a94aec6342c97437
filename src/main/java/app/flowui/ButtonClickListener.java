/*
 * Sends a click to the summary activity based on a fixed action code: 0 submits the entered PIN,
 * and any other value cancels PIN entry.
 */
package app.flowui;

import android.view.View;

import studio.brivarel.flow.OsSummaryActivity;

public final class ButtonClickListener implements View.OnClickListener {
    public final OsSummaryActivity activity;
    public final int action;

    public ButtonClickListener(OsSummaryActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0: activity.submitPin(view); break;
            default: activity.cancelPinEntry(view); break;
        }
    }
}
