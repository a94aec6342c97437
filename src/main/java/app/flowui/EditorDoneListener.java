/*
 * Sends the soft keyboard's Done action from a text field to the summary screen's PIN submission.
 */
package app.flowui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import studio.brivarel.flow.OsSummaryActivity;

public final class EditorDoneListener implements TextView.OnEditorActionListener {
    public final OsSummaryActivity activity;

    public EditorDoneListener(OsSummaryActivity activity) {
        this.activity = activity;
    }

    @Override public final boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            // Returning false leaves every other action, such as Next, to the field's default
            // handling.
            return false;
        }
        activity.submitPin();
        return true;
    }
}
