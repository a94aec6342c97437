/*
 * Runs one of three UI actions that carry a text, chosen by kind, through the bridge's
 * MainActivity: starting dictation, exporting a backup, or sharing plain text. Without the
 * microphone permission, the dictation id is parked in pendingDictationId and picked up in
 * onRequestPermissionsResult. The backup text waits in pendingBackup until onActivityResult gets
 * the picked document. Export and share raise awaitingExternalActivity so that onStop does not
 * lock the app behind their screens.
 */
package app.flowui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import studio.brivarel.flow.MainActivity;

/**
 * UI-thread work with a text that JsBridge posts: 0 start dictation for a request id, 1 export a
 * backup to a document, 2 share a text.
 */
public final class ShareTask implements Runnable {
    public final JsBridge bridge;
    public final String text;
    public final int kind;

    public ShareTask(JsBridge bridge, String text, int kind) {
        this.bridge = bridge;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public void run() {
        MainActivity activity = bridge.activity;
        switch (kind) {
            case 0:
                if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Only one waiting id is kept, so a second request before the answer replaces
                    // the first.
                    activity.pendingDictationId = text;
                    activity.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO},
                            MainActivity.REQUEST_RECORD_AUDIO);
                    return;
                }
                // The id is recorded before start, the same as on the permission path in
                // MainActivity.
                activity.dictation.activeRequestId = text;
                activity.dictation.start(text, true);
                break;
            case 1: {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/json")
                        .putExtra(Intent.EXTRA_TITLE, "flow-respaldo.json");
                try {
                    // The text is stored before the picker starts because the document arrives
                    // later. A failed start clears both fields so no stale backup is written.
                    activity.pendingBackup = text;
                    activity.awaitingExternalActivity = true;
                    activity.startActivityForResult(intent, MainActivity.REQUEST_EXPORT);
                } catch (Exception error) {
                    activity.pendingBackup = null;
                    activity.awaitingExternalActivity = false;
                    activity.toast("No se pudo guardar el respaldo.");
                }
                break;
            }
            // Every kind other than 0 and 1 shares the text through the system chooser titled
            // "Compartir".
            default: {
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text);
                activity.awaitingExternalActivity = true;
                activity.startActivity(Intent.createChooser(send, "Compartir"));
                break;
            }
        }
    }
}
