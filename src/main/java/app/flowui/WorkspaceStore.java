/*
 * Keeps one encrypted JSON workspace per scope in a SQLite table keyed by the scope. saveWorkspace
 * encrypts with AES-GCM under the caller's key, with the scope's UTF-8 bytes as additional
 * authenticated data, and replaces any row for that scope. loadWorkspace reverses this and reports
 * found false for a missing row or a blank value. Because of the AAD, a record copied under
 * another scope fails to decrypt. The helper is a process-wide singleton built on the application
 * context.
 */
package app.flowui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

import app.vault.EncryptedStore;

/**
 * Workspace records, one row per scope, encrypted like EncryptedStore's vault files: format byte
 * 1, 12-byte IV, then ciphertext with tag, with the scope as AAD.
 */
public final class WorkspaceStore extends SQLiteOpenHelper {
    private static WorkspaceStore instance;

    private WorkspaceStore(Context context) {
        super(context, "flow-workspaces.db", null, 1);
    }

    /**
     * Exactly three shapes are accepted: "brivarel.flow.v1", "brivarel.flow.user.<id>.v1" and
     * "brivarel.flow.team.<id>.<id>.v1". Each id has 1 to 128 letters, digits, underscores or
     * hyphens. For example, "brivarel.flow.user.u_1.v1" passes, while "brivarel.flow.user..v1"
     * fails on its empty id.
     */
    public static boolean isValidScope(String scope) {
        return scope != null && scope.matches("brivarel\\.flow\\.(v1|user\\.[A-Za-z0-9_-]{1,128}\\.v1"
                + "|team\\.[A-Za-z0-9_-]{1,128}\\.[A-Za-z0-9_-]{1,128}\\.v1)");
    }

    /**
     * The method is synchronized so that concurrent first calls create a single helper. The
     * application context keeps an activity from being held.
     */
    public static synchronized WorkspaceStore getInstance(Context context) {
        if (instance == null) instance = new WorkspaceStore(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE workspaces (scope TEXT PRIMARY KEY, data BLOB NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, and every stored workspace with it, before the table
        // is recreated.
        db.execSQL("DROP TABLE IF EXISTS workspaces");
        onCreate(db);
    }

    public JSONObject loadWorkspace(String scope, Key key, EncryptedStore store) throws Exception {
        byte[] data = null;
        try (Cursor cursor = getReadableDatabase().query("workspaces", new String[] {"data"},
                "scope = ?", new String[] {scope}, null, null, null)) {
            if (cursor.moveToFirst()) data = cursor.getBlob(0);
        }
        if (data == null) return new JSONObject().put("found", false);
        // The smallest valid record is 29 bytes: 1 format byte, 12 IV bytes and the 16-byte GCM
        // tag of an empty plaintext. Shorter records, or a format byte other than 1, are rejected
        // before any decryption.
        if (data.length < 29 || data[0] != 1) throw new IllegalStateException("Invalid workspace record");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is bytes 1 to 12, and the ciphertext with its 128-bit tag starts at byte 13.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOfRange(data, 1, 13)));
        cipher.updateAAD(scope.getBytes(StandardCharsets.UTF_8));
        // doFinal throws when the key, the scope or the bytes do not match, so a changed or
        // misfiled record raises an error instead of returning data.
        String value = new String(cipher.doFinal(data, 13, data.length - 13), StandardCharsets.UTF_8);
        // A blank value is what removal leaves behind.
        if (value.equals(EncryptedStore.blankValue())) return new JSONObject().put("found", false);
        return new JSONObject().put("found", true).put("value", value);
    }

    public void saveWorkspace(String scope, String json, Key key, EncryptedStore store) throws Exception {
        // The limit counts Java chars, not encoded UTF-8 bytes.
        if (json == null || json.length() > 8_000_000) throw new IllegalArgumentException("Invalid workspace");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher makes a fresh random one for each save, which is read
        // back after doFinal.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(scope.getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        if (iv.length != 12) throw new IllegalStateException("Unexpected IV");
        byte[] data = new byte[1 + iv.length + encrypted.length];
        data[0] = 1;
        System.arraycopy(iv, 0, data, 1, iv.length);
        System.arraycopy(encrypted, 0, data, 1 + iv.length, encrypted.length);
        ContentValues values = new ContentValues();
        values.put("scope", scope);
        values.put("data", data);
        // CONFLICT_REPLACE overwrites the row of an existing scope, and -1 means the write failed.
        if (getWritableDatabase().insertWithOnConflict("workspaces", null, values,
                SQLiteDatabase.CONFLICT_REPLACE) == -1) {
            throw new IllegalStateException("Workspace not saved");
        }
    }
}
