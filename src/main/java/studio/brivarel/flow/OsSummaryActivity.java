/*
 * Gives another app a monthly summary once the user types the Flow PIN. onCreate checks the
 * caller's signing certificates and returns status "denied" at once when they fail. Otherwise it
 * builds a plain screen with a numeric PIN field and two buttons. submitPin checks the PIN on a
 * background thread and posts an OsSummaryLoader with the outcome to the main thread.
 * finishWithResult sets the result, destroys any WebView and finishes, and the finished flag makes
 * every later exit a no-op.
 */
package studio.brivarel.flow;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.flowui.ButtonClickListener;
import app.flowui.EditorDoneListener;
import app.flowui.InsetsPadder;
import app.flowui.OsSummaryLoader;
import app.flowui.PinStore;
import app.flowui.SummaryTask;

/**
 * Another app starts this for a result, with the month to summarise as the extra "month". Only a
 * caller that passes PinStore.verifyAppSignature gets the PIN screen; the summary comes back as
 * the extras "status" and "summary".
 */
public final class OsSummaryActivity extends Activity {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public WebView webView;
    public TextView statusText;
    public EditText pinField;
    public Button submitButton;
    public volatile boolean finished;
    public volatile boolean resumed;
    public volatile boolean prepared;
    public long startedAtMillis;
    public String period;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isTrustedCaller()) {
            finishWithResult("denied", null);
            return;
        }
        showPinScreen();
    }

    public boolean isTrustedCaller() {
        // getCallingPackage is null when the activity was not started for a result, and such a
        // start is denied.
        String caller = getCallingPackage();
        if (caller == null) return false;
        try {
            Signature[] signers = getPackageManager()
                    .getPackageInfo(caller, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo.getApkContentsSigners();
            byte[][] certificates = new byte[signers.length][];
            for (int index = 0; index < signers.length; index++) certificates[index] = signers[index].toByteArray();
            return PinStore.verifyAppSignature(caller, certificates);
        } catch (Exception error) {
            return false;
        }
    }

    public void showPinScreen() {
        // The month is read as given and may be null.
        period = getIntent().getStringExtra("month");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setOnApplyWindowInsetsListener(new InsetsPadder(this));
        statusText = new TextView(this);
        statusText.setText("Ingresa tu PIN de Flow para compartir el resumen del mes.");
        pinField = new EditText(this);
        pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The PIN field takes digits only, shown masked, six at most.
        pinField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
        pinField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        pinField.setOnEditorActionListener(new EditorDoneListener(this));
        submitButton = new Button(this);
        submitButton.setText("Continuar");
        // ButtonClickListener kind 0 submits, and kind 1 cancels.
        submitButton.setOnClickListener(new ButtonClickListener(this, 0));
        Button cancel = new Button(this);
        cancel.setText("Cancelar");
        cancel.setOnClickListener(new ButtonClickListener(this, 1));
        root.addView(statusText);
        root.addView(pinField);
        root.addView(submitButton);
        root.addView(cancel);
        setContentView(root);
    }

    public int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public boolean isAwaitingPin() {
        return prepared && !finished;
    }

    public void submitPin() {
        // Taps are ignored after the activity has finished, once prepared is set, or while a check
        // is running. This method disables the button and never enables it again.
        if (finished || prepared || !submitButton.isEnabled()) return;
        submitButton.setEnabled(false);
        String pin = pinField.getText().toString();
        // The PIN hash is slow to derive, so it is checked off the main thread.
        new Thread(() -> mainHandler.post(new OsSummaryLoader(this, PinStore.checkPin(this, pin))),
                "Flow-PIN").start();
    }

    public void submitPin(View view) {
        submitPin();
    }

    public void cancelPinEntry(View view) {
        // Cancelling goes through SummaryTask kind 0 on the main handler instead of finishing
        // directly.
        mainHandler.post(new SummaryTask(this, 0));
    }

    public void finishWithResult(String status, String json) {
        // Only the first call sets a result.
        if (finished) return;
        finished = true;
        Intent result = new Intent().putExtra("status", status);
        if (json != null) result.putExtra("summary", json);
        // Only "ok" maps to RESULT_OK. Every other status, including "denied", gives
        // RESULT_CANCELED, with the status still in the extras.
        setResult("ok".equals(status) ? RESULT_OK : RESULT_CANCELED, result);
        if (webView != null) webView.destroy();
        webView = null;
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed is true only between onResume and onPause.
        resumed = true;
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }
}
