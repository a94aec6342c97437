package app.pagewait;

import android.net.Uri;

import java.util.WeakHashMap;

/**
 * Holds MODE_NONE, which is always 0.
 */
public abstract class UriConstants {
    public static final int MODE_NONE;

    static {
        MODE_NONE = 0;
        // These values are created and then discarded.
        Uri.parse("*");
        Uri.parse("");
        new WeakHashMap<>();
    }
}
