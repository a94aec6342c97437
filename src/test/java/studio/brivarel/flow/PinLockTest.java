/*
 * Covers MainActivity's app lock through its JsBridge. The tests set a six-digit PIN, lock when
 * the activity leaves the foreground, count wrong attempts and block after five. They also cover
 * the device-credential lock, which goes through a confirm intent. A lock shows as the WebView
 * loading LOCK_URL, and an unlock as it loading PAGE_URL again. ActivityController drives the
 * lifecycle, and credential confirmation is answered with RESULT_OK.
 */
package studio.brivarel.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.flowui.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class PinLockTest {
    @Test
    public void pinLocksOnLeavingAndUnlocksWithTheRightPin() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        JsBridge bridge = activity.bridge;
        // The first argument is the current PIN, empty since none is set yet; a five-digit new PIN
        // is refused and a six-digit one accepted.
        assertFalse(bridge.configurePin("", "12345"));
        assertTrue(bridge.configurePin("", "123456"));
        assertEquals("{\"pinConfigured\":true,\"deviceLockEnabled\":false}", bridge.getSecurityState());
        // Leaving and returning through pause, stop, restart, start and resume locks the app, and
        // the lock page is loaded.
        controller.pause().stop().restart().start().resume();
        assertEquals(MainActivity.LOCK_URL, shadowOf(activity.webView).getLastLoadedUrl());
        // While locked, getSecurityState returns an empty string instead of the JSON.
        assertEquals("", bridge.getSecurityState());
        assertFalse(bridge.unlockPin("000000"));
        // Each wrong PIN adds one to pinFailures in the activity's preferences.
        assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("pinFailures", 0));
        assertTrue(bridge.unlockPin("123456"));
        assertEquals(MainActivity.PAGE_URL, shadowOf(activity.webView).getLastLoadedUrl());
        // The PIN is changed only with the current one.
        assertFalse(bridge.configurePin("111111", "222222"));
        // lockNow locks at once, with no lifecycle change needed.
        bridge.lockNow();
        assertEquals(MainActivity.LOCK_URL, shadowOf(activity.webView).getLastLoadedUrl());
        assertFalse(activity.isUnlocked());
    }

    @Test
    public void fifthWrongPinBlocksForThirtySeconds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.bridge.configurePin("", "123456"));
        activity.lock();
        for (int attempt = 0; attempt < 5; attempt++) assertFalse(activity.bridge.unlockPin("000000"));
        // The wait counts down from 30 seconds; the lower bound of 25 leaves room for time spent
        // running the test.
        long wait = activity.bridge.pinWaitSeconds();
        assertTrue(String.valueOf(wait), wait > 25 && wait <= 30);
        // While blocked even the right PIN is refused.
        assertFalse(activity.bridge.unlockPin("123456"));
    }

    @Test
    public void deviceLockWaitsForTheDeviceCredential() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // With the keyguard reporting a secure device, enabling the device lock starts a
        // confirmation activity, and its RESULT_OK turns the setting on.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        activity.bridge.enableDeviceLock();
        Intent confirm = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(confirm, Activity.RESULT_OK, null);
        assertEquals("{\"pinConfigured\":false,\"deviceLockEnabled\":true}", activity.bridge.getSecurityState());
        controller.pause().stop().restart().start().resume();
        assertEquals(MainActivity.LOCK_URL, shadowOf(activity.webView).getLastLoadedUrl());
        // On return the lock page loads and a fresh confirmation is started; answering it with OK
        // brings back the app page.
        Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(again, Activity.RESULT_OK, null);
        assertEquals(MainActivity.PAGE_URL, shadowOf(activity.webView).getLastLoadedUrl());
        activity.bridge.disableDeviceLock();
        // Disabling stores false under deviceLock; the read defaults to true, so a missing key
        // would fail the assertion.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("deviceLock", true));
    }

    @Test
    public void rightPinThenDeviceCredentialOpensThePage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        assertTrue(activity.bridge.configurePin("", "482915"));
        activity.bridge.enableDeviceLock();
        Intent confirm = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(confirm, Activity.RESULT_OK, null);
        controller.pause().stop().restart().start().resume();
        // With both locks on, the right PIN alone leaves the WebView on LOCK_URL and starts a
        // credential confirmation; only after it returns OK is PAGE_URL loaded.
        assertTrue(activity.bridge.unlockPin("482915"));
        assertEquals(MainActivity.LOCK_URL, shadowOf(activity.webView).getLastLoadedUrl());
        Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(again, Activity.RESULT_OK, null);
        assertEquals(MainActivity.PAGE_URL, shadowOf(activity.webView).getLastLoadedUrl());
    }
}
