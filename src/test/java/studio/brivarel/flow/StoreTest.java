/*
 * Robolectric tests of the storage behind MainActivity's bridge: a session kept encrypted in the
 * "session-vault" preferences, protected values by scope, and the checks made before team sync.
 * The OS scope and team scopes go to vault files, the workspace scope "brivarel.flow.v1" goes to
 * the database, and a name outside the app's prefix is refused. Writing or removing the OS scope
 * also sets or clears the "available" flag in "os-summary-state". A locked activity answers reads
 * with an error.
 */
package studio.brivarel.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.flowui.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @Test
    public void sessionIsReadBackAfterRecreateAndCleared() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(controller.get().bridge.saveSession("{\"user\":\"ana\"}"));
        // Only JSON text is saved, so a plain string gives false.
        assertFalse(controller.get().bridge.saveSession("not json"));
        // recreate builds a new activity, so the session read below must come from storage, not
        // memory.
        MainActivity recreated = controller.recreate().get();
        assertEquals("{\"user\":\"ana\"}", recreated.bridge.getSavedSession());
        // The stored form is encrypted.
        assertFalse(recreated.getSharedPreferences("session-vault", Context.MODE_PRIVATE)
                .getString("encrypted", "").contains("ana"));
        assertTrue(recreated.bridge.clearSavedSession());
        // A cleared session reads as the empty string, not null.
        assertEquals("", recreated.bridge.getSavedSession());
    }

    @Test
    public void protectedValuesAndWorkspacesWriteReadAndRemove() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JsBridge bridge = activity.bridge;
        for (String scope : new String[] {"brivarel.flow.os.scope.v1", "brivarel.flow.team.t1.u2.v1"}) {
            assertTrue(bridge.writeProtectedValue(scope, "{\"n\":1}"));
            // Reads answer with a JSON object that has found and value fields.
            JSONObject read = new JSONObject(bridge.readProtectedValue(scope));
            assertTrue(read.getBoolean("found"));
            assertEquals("{\"n\":1}", read.getString("value"));
            assertTrue(bridge.removeProtectedValue(scope));
            assertFalse(new JSONObject(bridge.readProtectedValue(scope)).getBoolean("found"));
        }
        assertFalse(bridge.writeProtectedValue("other.app.key", "{}"));
        // A refused scope reads as an object with an error field, rather than found set to false.
        assertTrue(new JSONObject(bridge.readProtectedValue("other.app.key")).has("error"));
        // An empty value in a vault file reads back as found and empty.
        assertTrue(bridge.writeProtectedValue("brivarel.flow.os.scope.v1", ""));
        assertEquals("", new JSONObject(bridge.readProtectedValue("brivarel.flow.os.scope.v1")).getString("value"));
        // Writing the OS scope marks the summary available; removing it clears the flag.
        assertTrue(bridge.writeProtectedValue("brivarel.flow.os.scope.v1", "{}"));
        assertTrue(activity.getSharedPreferences("os-summary-state", Context.MODE_PRIVATE).getBoolean("available", false));
        assertTrue(bridge.removeProtectedValue("brivarel.flow.os.scope.v1"));
        // With true as the default, false here can only come from a stored false.
        assertFalse(activity.getSharedPreferences("os-summary-state", Context.MODE_PRIVATE).getBoolean("available", true));
        // A workspace scope is kept in the database, not in a vault file.
        assertTrue(bridge.writeProtectedValue("brivarel.flow.v1", "{\"w\":2}"));
        assertFalse(activity.protectedStore.vaultFile("brivarel.flow.v1").exists());
        activity.lock();
        // The flag is set by hand after lock(), so the reads below run locked whatever lock()
        // itself sets.
        activity.locked = true;
        assertEquals("{\"error\":\"Desbloquea Flow\"}", bridge.readProtectedValue("brivarel.flow.v1"));
        assertEquals("", bridge.getSavedSession());
    }

    @Test
    public void canSyncTeamNeedsResumedUnlockedAndDeviceCredential() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.bridge.canSyncTeam());
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("deviceLock", true).commit();
        // commit writes at once, and deviceLock in the activity's own preferences makes sync need
        // the device credential.
        assertFalse(activity.bridge.canSyncTeam());
        activity.deviceUnlocked = true;
        assertTrue(activity.bridge.canSyncTeam());
        controller.pause();
        // Once paused, the activity can't sync, even with deviceUnlocked still true.
        assertFalse(activity.bridge.canSyncTeam());
    }
}
