/*
 * Keeps PIN state in the MainActivity preferences: a stored value of two Base64 parts, a failure
 * count and a lockout deadline. The PIN methods synchronize on the class so checks and counter
 * updates happen one at a time. A separate check compares a package's single signing certificate
 * against a fixed SHA-256 fingerprint.
 */
package app.flowui;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;

import app.pin.WebViewLoader;

public abstract class PinStore {
    public static synchronized boolean isPinSet(Context c) {
        return !c.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
            .getString("pinHash", "").isEmpty();
    }

    public static boolean verifyAppSignature(String pkg, byte[][] certificates) {
        if (!"studio.brivarel.os".equals(pkg) || certificates.length != 1) return false;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificates[0]);
            StringBuilder observed = new StringBuilder();
            for (byte value : digest) observed.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return "0930a187296ed1f3770aa6381e2f86be75abe5674ee2a3b53f40d14fdbffc8a3".equals(observed.toString());
        } catch (Exception ignored) { return false; }
    }

    public static synchronized boolean checkPin(Context c, String pin) {
        SharedPreferences prefs = c.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // During a lockout the PIN is not evaluated and the failure count is left unchanged.
        if (now < prefs.getLong("pinBlockedUntil", 0L)) return false;
        String stored = prefs.getString("pinHash", "");
        boolean ok = false;
        String[] parts;
        // Only exactly six digits are tried; null, other input or a stored value without two parts
        // counts as a failure.
        if (pin != null && pin.matches("[0-9]{6}")) try {
            if ((parts = stored.split(":")).length == 2) {
                // The first stored part and the PIN go to deriveKey, and its output must equal the
                // second part.
                ok = MessageDigest.isEqual(
                    WebViewLoader.deriveKey(pin, Base64.getDecoder().decode(parts[0])),
                    Base64.getDecoder().decode(parts[1]));
            }
        } catch (Exception ignored) {}
        if (ok) return prefs.edit().putInt("pinFailures", 0).putLong("pinBlockedUntil", 0L).commit();

        // With the shift capped at 5, failures five to nine wait 30, 60, 120, 240 and 480 seconds,
        // and the tenth on would wait 960 seconds, cut to 900.
        int failures = Math.min(1000, prefs.getInt("pinFailures", 0) + 1);
        // From the fifth failure on, the lockout doubles from 30 s up to a 15 min cap.
        long delay = failures >= 5
            ? Math.min(900_000L, (1 << Math.min(5, failures - 5)) * 30_000)
            : 0L;
        prefs.edit().putInt("pinFailures", failures)
            .putLong("pinBlockedUntil", now + delay).commit();
        return false;
    }
}
