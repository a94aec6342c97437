/*
 * Runs one of eight UI actions, chosen by the integer kind, through the bridge's MainActivity.
 * Before starting a picker or the notification settings it sets the activity's
 * awaitingExternalActivity flag, so that onStop keeps the session while that screen is in front,
 * and it clears the flag again when the picker cannot start. Results come back later through
 * MainActivity's onActivityResult under the request codes passed here.
 */
package app.flowui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.speech.SpeechRecognizer;

import studio.brivarel.flow.FlowReminders;
import studio.brivarel.flow.MainActivity;

/**
 * UI-thread work that JsBridge posts: 0 import a backup, 1 ask for notifications, 2 device lock
 * off, 3 backup too large, 4 unlock after the PIN, 5 device lock on, 6 stop dictation, 7 lock now.
 */
public final class ActionTask implements Runnable {
    public final JsBridge bridge;
    public final int kind;

    public ActionTask(JsBridge bridge, int kind) {
        this.bridge = bridge;
        this.kind = kind;
    }

    @Override
    public void run() {
        MainActivity activity = bridge.activity;
        switch (kind) {
            case 0: {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/json");
                try {
                    // The flag is raised before the picker starts, because onStop runs as soon as
                    // the picker covers the activity. Clearing it on failure lets a later stop
                    // lock as usual.
                    activity.awaitingExternalActivity = true;
                    activity.startActivityForResult(intent, MainActivity.REQUEST_IMPORT);
                } catch (Exception error) {
                    activity.awaitingExternalActivity = false;
                    activity.toast("No se pudo abrir el selector de archivos.");
                }
                break;
            }
            case 1:
                // On Android 13 and later the runtime permission is asked for first. When it is
                // already held or not needed, a false from ensureChannel sends the user to the
                // app's notification settings instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                            MainActivity.REQUEST_NOTIFICATIONS);
                } else if (!FlowReminders.ensureChannel(activity)) {
                    activity.awaitingExternalActivity = true;
                    activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
                }
                break;
            case 2:
                // Only the preference is cleared. Once deviceLock is false, pageUrl no longer
                // reads deviceUnlocked.
                activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("deviceLock", false).apply();
                break;
            case 3:
                activity.toast("El respaldo supera 16 MB y no se puede compartir.");
                break;
            case 4:
                activity.unlock();
                break;
            case 5:
                // A true result means the credential screen was started. The preference is turned
                // on only when that screen returns RESULT_OK under REQUEST_DEVICE_LOCK_ON.
                if (!activity.confirmDeviceCredential(MainActivity.REQUEST_DEVICE_LOCK_ON)) {
                    activity.toast("Configura un bloqueo de pantalla en Android primero.");
                }
                break;
            case 6: {
                // VoiceDictation holds the recognizer untyped, so it is cast here. A null
                // recognizer leaves nothing to stop.
                SpeechRecognizer recognizer = (SpeechRecognizer) activity.dictation.recognizer;
                if (recognizer != null) recognizer.stopListening();
                break;
            }
            // Kind 7 and any unlisted value fall through to lock.
            default:
                activity.lock();
                break;
        }
    }
}
