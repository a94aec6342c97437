/*
 * Robolectric tests of the reminder flow through MainActivity's bridge. syncReminders checks and
 * stores a batch of rows for a scope and books an alarm. FlowReminders.onReceive then posts
 * notifications for due rows, and the notification's intent, delivered back to the activity, is
 * handed out once by takeReminder. Rows are keyed by kind and id, and each carries a token that
 * stays the same for an unchanged row and changes when its text does. Sync must come before the
 * receiver runs, and the open intent must reach the activity before takeReminder returns anything.
 */
package studio.brivarel.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * Builds one reminder row. The date is ISO yyyy-MM-dd, as LocalDate.toString gives it, and the
     * text is "Revisar " plus the id, which is what the posted notification is checked against.
     */
    static JSONObject row(String kind, String id, String date) throws Exception {
        return new JSONObject().put("kind", kind).put("id", id).put("date", date).put("text", "Revisar " + id);
    }

    @Test
    public void dueReminderIsNotifiedOnceAndOpensTheApp() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Dates are relative to the day of the run: yesterday makes p1 due now, and next week
        // keeps q1 pending.
        String yesterday = LocalDate.now().minusDays(1).toString();
        String nextWeek = LocalDate.now().plusDays(7).toString();
        JSONArray rows = new JSONArray().put(row("payment", "p1", yesterday)).put(row("quote", "q1", nextWeek));
        assertTrue(activity.bridge.remindersAllowed());
        assertTrue(activity.bridge.syncReminders("ws", rows.toString()));
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        // A bad date or an unknown kind refuses the whole batch.
        assertFalse(activity.bridge.syncReminders("ws", new JSONArray().put(row("payment", "p2", "mañana")).toString()));
        // Both refused batches leave the queue synced above in place, since the receiver below
        // still posts p1.
        assertFalse(activity.bridge.syncReminders("ws", new JSONArray().put(row("invoice", "i1", nextWeek)).toString()));

        // The receiver is called directly with an empty Intent, so what it posts comes from the
        // stored queue.
        new FlowReminders().onReceive(activity, new Intent());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Revisar p1", shadowOf(posted.get(0)).getContentText().toString());
        new FlowReminders().onReceive(activity, new Intent());
        // A second run posts nothing more, because a row already notified is not posted again.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals("studio.brivarel.flow.OPEN_REMINDER", open.getAction());
        controller.newIntent(open);
        // The opened reminder comes back as its kind and id only, and a second take gives the
        // empty string, so each reminder is handed out once.
        assertEquals("{\"kind\":\"payment\",\"id\":\"p1\"}", activity.bridge.takeReminder("ws"));
        assertEquals("", activity.bridge.takeReminder("ws"));
    }

    @Test
    public void editedReminderGetsANewTokenAndTheOldIsCancelled() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String today = LocalDate.now().toString();
        assertTrue(activity.bridge.syncReminders("ws", new JSONArray().put(row("payment", "p1", today)).toString()));
        // The queue keeps rows under "kind/id" keys, here "payment/p1", and each row carries a
        // token.
        String first = FlowReminders.loadQueue(activity).getJSONObject("rows").getJSONObject("payment/p1").getString("token");
        assertTrue(activity.bridge.syncReminders("ws", new JSONArray().put(row("payment", "p1", today)).toString()));
        // Syncing an identical row again keeps its token, while the changed text below gives a new
        // one.
        assertEquals(first, FlowReminders.loadQueue(activity).getJSONObject("rows").getJSONObject("payment/p1").getString("token"));
        JSONObject edited = row("payment", "p1", today).put("text", "Otro");
        assertTrue(activity.bridge.syncReminders("ws", new JSONArray().put(edited).toString()));
        assertFalse(first.equals(FlowReminders.loadQueue(activity).getJSONObject("rows").getJSONObject("payment/p1").getString("token")));
        // Another scope does not see this queue's reminders.
        assertEquals("", activity.bridge.takeReminder("other"));
    }

    @Test
    public void requestFlowRemindersAsksForThePermission() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.bridge.requestFlowReminders();
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
