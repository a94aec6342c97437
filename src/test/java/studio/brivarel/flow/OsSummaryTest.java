/*
 * Tests OsSummaryActivity, which answers its caller with a result intent whose status extra is
 * denied, ok, error or cancelled. A caller that fails the check is denied at once. The other tests
 * get past the check by storing a PIN hash and showing the PIN screen by hand. After the right
 * PIN, a WebView loads os-summary.html; its client serves only the summary assets. Its
 * FlowOsBridge hands the stored workspace to the page through readSource and takes the page's
 * result through complete. Cancelling, an out-of-pattern scope key and a 15-second wait each end
 * with a status other than ok.
 */
package studio.brivarel.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.flowui.OsSummaryBridge;
import app.flowui.OsSummaryWebClient;
import app.pin.WebViewLoader;
import app.vault.EncryptedStore;

@RunWith(RobolectricTestRunner.class)
public class OsSummaryTest {
    /**
     * The month requested by the caller; it comes back in readSource as options.month.
     */
    static final Intent CALL = new Intent().putExtra("month", "2026-12");

    static String status(OsSummaryActivity activity) {
        return shadowOf(activity).getResultIntent().getStringExtra("status");
    }

    // The caller check cannot be passed here, so these start behind it, where onCreate goes on.
    static OsSummaryActivity behindCallerCheck() throws Exception {
        // Stores the hash of 123456 under pinHash in the "MainActivity" preferences file. commit()
        // writes synchronously, so the hash is in place before the activity reads it.
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("pinHash", WebViewLoader.hashPassword("123456")).commit();
        // get() runs no lifecycle step, so resumed is set by hand and the PIN screen is shown
        // directly.
        OsSummaryActivity activity = Robolectric.buildActivity(OsSummaryActivity.class, CALL).get();
        activity.showPinScreen();
        activity.resumed = true;
        return activity;
    }

    /**
     * Waits for the PIN check for up to 200 rounds of 25 ms, about 5 seconds, idling the main
     * looper each round. It stops once the submit button is enabled again, as after a wrong PIN,
     * or once prepared becomes true.
     */
    static void enter(OsSummaryActivity activity, String pin) throws Exception {
        activity.pinField.setText(pin);
        activity.submitPin();
        for (int wait = 0; wait < 200 && !activity.submitButton.isEnabled() && !activity.prepared; wait++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void callerThatFailsTheCheckIsDenied() {
        // With a full setup the caller check runs and fails: the status is denied, the activity
        // finishes and the status text view was never created.
        OsSummaryActivity activity = Robolectric.buildActivity(OsSummaryActivity.class, CALL).setup().get();
        assertEquals("denied", status(activity));
        assertTrue(activity.isFinishing());
        assertNull(activity.statusText);
    }

    @Test
    public void rightPinSummarisesTheStoredWorkspace() throws Exception {
        OsSummaryActivity activity = behindCallerCheck();
        EncryptedStore store = new EncryptedStore(activity);
        // The scope record points at the workspace key, and the workspace holds two payments, one
        // in the requested month 2026-12 and one in 2026-11.
        assertTrue(store.writeRecord("brivarel.flow.os.scope.v1",
                "{\"key\":\"brivarel.flow.v1\",\"kind\":\"personal\",\"version\":1}"));
        assertTrue(store.writeRecord("brivarel.flow.v1", "{\"payments\":[{\"date\":\"2026-12-03\"},{\"date\":\"2026-11-30\"}]}"));
        activity.getSharedPreferences("os-summary-state", Context.MODE_PRIVATE).edit().putBoolean("available", true).commit();

        // A wrong PIN shows the error text and loads no page.
        enter(activity, "000000");
        assertEquals("PIN incorrecto. Tus datos siguen protegidos.", activity.statusText.getText().toString());
        enter(activity, "123456");
        assertEquals("https://appassets.androidplatform.net/assets/www/os-summary.html",
                shadowOf(activity.webView).getLastLoadedUrl());
        OsSummaryWebClient client = (OsSummaryWebClient) shadowOf(activity.webView).getWebViewClient();
        // The runner script is served as JavaScript, while the main app's index.html gets a 403 in
        // this WebView.
        assertEquals("application/javascript", client.shouldInterceptRequest(activity.webView,
                AppStartTest.request("https://appassets.androidplatform.net/assets/www/os-summary-runner.js", false)).getMimeType());
        assertEquals(403, client.shouldInterceptRequest(activity.webView,
                AppStartTest.request("https://appassets.androidplatform.net/assets/www/index.html", false)).getStatusCode());

        OsSummaryBridge bridge = (OsSummaryBridge) shadowOf(activity.webView).getJavascriptInterface("FlowOsBridge");
        // readSource returns the whole workspace under db, both payments and not only December's;
        // the page then reports one payment through complete.
        JSONObject source = new JSONObject(bridge.readSource());
        assertEquals(2, source.getJSONObject("db").getJSONArray("payments").length());
        assertEquals("2026-12", source.getJSONObject("options").getString("month"));
        bridge.complete("{\"month\":\"2026-12\",\"counts\":{\"payments\":1}}");
        // Idling lets complete's result reach the result intent, where status is ok and the
        // summary extra is the exact string the page passed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ok", status(activity));
        assertEquals("{\"month\":\"2026-12\",\"counts\":{\"payments\":1}}",
                shadowOf(activity).getResultIntent().getStringExtra("summary"));
    }

    @Test
    public void readSourceRefusesAKeyOutsideTheWorkspacePatterns() throws Exception {
        OsSummaryActivity activity = behindCallerCheck();
        // This scope names the reminder-queue key, which matches none of the workspace patterns,
        // so readSource gives a generic error object and the page's error report ends the call as
        // error.
        new EncryptedStore(activity).writeRecord("brivarel.flow.os.scope.v1",
                "{\"key\":\"brivarel.flow.reminder-queue.v1\",\"kind\":\"personal\",\"version\":1}");
        activity.getSharedPreferences("os-summary-state", Context.MODE_PRIVATE).edit().putBoolean("available", true).commit();
        enter(activity, "123456");
        OsSummaryBridge bridge = (OsSummaryBridge) shadowOf(activity.webView).getJavascriptInterface("FlowOsBridge");
        assertEquals("{\"error\":\"error\"}", bridge.readSource());
        bridge.complete("{\"error\":\"error\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error", status(activity));
    }

    @Test
    public void cancelAndTimeoutEndTheCall() throws Exception {
        OsSummaryActivity cancelled = behindCallerCheck();
        // Cancelling from the PIN screen, with null as the argument, ends the call as cancelled.
        cancelled.cancelPinEntry(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancelled", status(cancelled));

        OsSummaryActivity waiting = behindCallerCheck();
        enter(waiting, "123456");
        // After the right PIN the page never calls complete; advancing the clock by 15 seconds
        // ends the call with error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("error", status(waiting));
    }
}
