/*
 * Closes the main activity when a JavaScript evaluation returns the text false; any other result,
 * including null, leaves it open.
 */
package app.flowui;

import android.webkit.ValueCallback;

import studio.brivarel.flow.MainActivity;

public final class FinishOnFalseCallback implements ValueCallback<String> {
    public final MainActivity mainActivity;

    public FinishOnFalseCallback(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onReceiveValue(String result) {
        if ("false".equals(result)) mainActivity.finish();
    }
}
