/*
 * Posts notifications for due payment and quote reminders and keeps one alarm set for the next
 * pending reminder. The reminders live in one encrypted record: a JSON object whose "rows" maps
 * keys to rows holding a date, kind, text, token and sent flag. When the alarm fires, onReceive
 * loads the record and posts a notification for each unsent row whose 9:00 local time has passed.
 * It then marks those rows sent, writes the record back and reschedules through scheduleAlarm.
 */
package studio.brivarel.flow;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.vault.EncryptedStore;

import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONException;
import org.json.JSONObject;

public final class FlowReminders extends BroadcastReceiver {
    private static final String CHANNEL = "flow-payments";
    /**
     * A single store key holds the whole queue, and both loadQueue and the write in onReceive use
     * it.
     */
    private static final String QUEUE_ID = "brivarel.flow.reminder-queue.v1";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Locking on the class means two broadcasts in this process cannot both read the queue
        // before either one marks rows sent.
        synchronized (FlowReminders.class) {
            try {
                var queue = loadQueue(context);
                var rows = queue.optJSONObject("rows");
                // With no rows, notifications off, or the channel muted, it returns before writing
                // or rescheduling, so no new alarm is set here.
                if (rows == null || !ensureChannel(context)) return;
                var keys = rows.keys();
                while (keys.hasNext()) {
                    var reminder = rows.getJSONObject(keys.next());
                    // A row is skipped once sent, or while its 9:00 due time is still ahead; a row
                    // dated tomorrow waits.
                    if (reminder.optBoolean("sent")
                            || reminderTime(reminder) > System.currentTimeMillis())
                        continue;
                    // The token is both the notification tag and the intent's data URI, so each
                    // reminder gets its own notification and its own PendingIntent.
                    var token = reminder.getString("token");
                    var open = new Intent(context, MainActivity.class)
                        .setAction("studio.brivarel.flow.OPEN_REMINDER")
                        .setData(Uri.fromParts("flow-reminder", token, null))
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Kind "payment" gets the payment title; every other kind gets the
                    // unanswered-quote title.
                    var notification = new Notification.Builder(context, CHANNEL)
                        .setSmallIcon(R.drawable.launcher_flow)
                        .setContentTitle(reminder.getString("kind").equals("payment")
                            ? "Cobro por revisar" : "Cotización sin respuesta")
                        .setContentText(reminder.getString("text"))
                        .setVisibility(Notification.VISIBILITY_PRIVATE)
                        .setContentIntent(PendingIntent.getActivity(context, 0, open,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                        .setAutoCancel(true).build();
                    context.getSystemService(NotificationManager.class)
                        .notify(token, 1, notification);
                    // This marks only the in-memory row; it reaches storage through the write
                    // below.
                    reminder.put("sent", true);
                }
                // A failed write throws into the catch, which skips rescheduling.
                if (!new EncryptedStore(context).writeRecord(QUEUE_ID, queue.toString()))
                    throw new IllegalStateException("No se pudieron guardar los avisos");
                scheduleAlarm(context, rows);
            } catch (Exception ignored) {
                // Every failure, including a store error or a malformed row, ends up here as one
                // generic warning.
                Log.w("Flow", "No se pudo procesar un recordatorio");
            }
        }
    }

    // Rehace la alarma con el menor vencimiento pendiente.
    public static void scheduleAlarm(Context context, JSONObject rows)
            throws JSONException {
        long next = Long.MAX_VALUE;
        var keys = rows.keys();
        while (keys.hasNext()) {
            var reminder = rows.getJSONObject(keys.next());
            if (reminder.optBoolean("sent")) continue;
            next = Math.min(next, reminderTime(reminder));
        }
        // A fixed request code and a plain intent make each call refer to the same PendingIntent,
        // so the alarm is replaced or cancelled instead of duplicated.
        var pending = PendingIntent.getBroadcast(context, 65,
            new Intent(context, FlowReminders.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        var alarms = context.getSystemService(AlarmManager.class);
        if (next == Long.MAX_VALUE) {
            alarms.cancel(pending);
            return;
        }
        // A due time already past is clamped to now so it fires at once; RTC_WAKEUP uses
        // wall-clock time and wakes the device.
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
            Math.max(next, System.currentTimeMillis()), pending);
    }

    // Throws for a row that could not be delivered: a date that is not yyyy-MM-dd or no text.
    public static void validateRow(JSONObject row) throws JSONException {
        // Runs the same date and text reads that delivery uses, so a row that passes here will not
        // fail on those two fields.
        reminderTime(row);
        row.getString("text");
    }

    /**
     * Uses the device's default zone, so an ISO date becomes 09:00 local on that day; a bad date
     * throws the unchecked DateTimeParseException.
     */
    public static long reminderTime(JSONObject reminder) throws JSONException {
        return LocalDate.parse(reminder.getString("date")).atTime(9, 0)
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * The store's reply is JSON. An "error" key aborts; "found" true means "value" holds the queue
     * text; otherwise the queue starts empty.
     */
    public static JSONObject loadQueue(Context context) throws JSONException {
        var encrypted = new EncryptedStore(context).readRecord(QUEUE_ID);
        var response = new JSONObject(encrypted);
        if (response.has("error")) throw new IllegalStateException("Bóveda fuera de servicio");
        return response.optBoolean("found")
            ? new JSONObject(response.getString("value")) : new JSONObject();
    }

    /**
     * Re-creating an existing channel keeps the user's settings. The method returns false when app
     * notifications are off or the channel is set to no importance.
     */
    public static boolean ensureChannel(Context context) {
        var manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
            CHANNEL, "Cobros y cotizaciones", NotificationManager.IMPORTANCE_DEFAULT));
        return manager.areNotificationsEnabled()
            && manager.getNotificationChannel(CHANNEL).getImportance()
                != NotificationManager.IMPORTANCE_NONE;
    }
}
