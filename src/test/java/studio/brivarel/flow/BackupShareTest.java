/*
 * Exercises the bridge's backup and sharing calls on a fully set-up MainActivity. Export writes
 * the page's JSON through a create-document picker, and import reads it back through an
 * open-document picker and hands it to the page. An oversized export gets a toast instead of a
 * picker, and share and meeting calls start activities. Picker answers are simulated with
 * receiveResult, so each call is judged by the intent it starts and the JavaScript the WebView
 * evaluates afterwards.
 */
package studio.brivarel.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BackupShareTest {
    @Test
    public void exportedBackupIsWrittenAndImportedBack() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The second backup holds a non-ASCII character, so the round trip checks that the text is
        // written and read as UTF-8.
        String[] backups = {"{\"a\":1}", "{\"b\":\"ñ\"}"};
        for (int index = 0; index < backups.length; index++) {
            // The picker answers with a file Uri in the cache directory, so the written bytes can
            // be read straight from disk.
            File target = new File(activity.getCacheDir(), "backup" + index + ".json");
            activity.bridge.exportBackup(backups[index]);
            Intent create = shadow.getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
            // Nothing is written until the picker returns RESULT_OK with a Uri; after writing, the
            // page is shown the confirmation toast.
            shadow.receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
            assertEquals(backups[index], new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
            assertEquals("Flow.toast(\"Respaldo guardado.\")", shadowOf(activity.webView).getLastEvaluatedJavascript());

            activity.bridge.importBackup();
            Intent open = shadow.getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
            shadow.receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
            // The imported text reaches the page as a JSON-quoted string literal, escaped exactly
            // as JSONObject.quote does it.
            assertEquals("Flow.importBackup(" + JSONObject.quote(backups[index]) + ")",
                    shadowOf(activity.webView).getLastEvaluatedJavascript());
        }
    }

    @Test
    public void oversizedBackupGetsAToastAndNoPicker() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The value is 8,000,000 copies of é, which is 16,000,000 bytes in UTF-8; it is turned
        // away before any picker starts. Only the toast call is checked, not its wording.
        activity.bridge.exportBackup("{\"x\":\"" + "é".repeat(8_000_000) + "\"}");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().startsWith("Flow.toast("));
    }

    @Test
    public void shareTextAndMeetingLinksStartActivities() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.bridge.shareText("Hola");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The text share is wrapped in a chooser, and the SEND intent carrying the text sits in
        // its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hola", send.getStringExtra(Intent.EXTRA_TEXT));

        // A plain http link and an https link with user info both start nothing; only the last,
        // plain https link is opened with ACTION_VIEW.
        activity.bridge.openMeeting("http://meet.example/x");
        activity.bridge.openMeeting("https://user@meet.example/x");
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.bridge.openMeeting("https://meet.example/x");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://meet.example/x", view.getDataString());
    }
}
