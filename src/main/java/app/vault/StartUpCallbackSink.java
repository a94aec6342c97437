/*
 * Collects integer-keyed callback values in one of two modes. Mode 0 stores key 0 as an Integer in
 * primary and key 1 as a String in secondary. Any other mode expects primary and secondary to
 * already hold ArrayLists, and appends one NullProvider per start-up location reported under key 2
 * or key 3. In both modes a negative key throws and any other unlisted key is ignored.
 */
package app.vault;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public final class StartUpCallbackSink implements BiConsumer
{
    public final int mode;
    /**
     * Its type depends on mode: a boxed value in mode 0, and an ArrayList to append to otherwise.
     */
    public Serializable primary;
    public Serializable secondary;

    public StartUpCallbackSink(final int mode) {
        this.mode = mode;
    }

    @Override
    public final void accept(final Object key, final Object value) {
        switch (this.mode) {
            case 0: {
                // Keys must be Integers; a null key throws NullPointerException when the switch
                // unboxes it.
                final Integer n = (Integer)key;
                switch (n) {
                    default: {
                        if (n < 0) {
                            throw new UnsupportedOperationException("The current AndroidX version doesn't support this callback value: " + n);
                        }
                        break;
                    }
                    case 1: {
                        this.secondary = (String)value;
                        return;
                    }
                    case 0: {
                        this.primary = (Integer)value;
                        break;
                    }
                }
                break;
            }
            default: {
                final Integer n2 = (Integer)key;
                // This cast happens before the switch, so in this mode secondary must already be
                // an ArrayList for key 3; for example, if secondary was never set, any key-3 value
                // throws NullPointerException.
                final ArrayList list = (ArrayList)this.secondary;
                switch (n2) {
                    default: {
                        if (n2 < 0) {
                            throw new UnsupportedOperationException("The current AndroidX version doesn't support this callback value: " + n2);
                        }
                        break;
                    }
                    case 3: {
                        if (value instanceof List) {
                            final List locations = (List)value;
                            // A list value adds at most one placeholder, for its first element; an
                            // empty list adds none.
                            if (!locations.isEmpty()) {
                                final Throwable first = (Throwable)locations.get(0);
                                list.add(new NullProvider());
                            }
                            break;
                        }
                        final Throwable location = (Throwable)value;
                        list.add(new NullProvider());
                        break;
                    }
                    case 2: {
                        final ArrayList blocking = (ArrayList)this.primary;
                        final Throwable location = (Throwable)value;
                        blocking.add(new NullProvider());
                        break;
                    }
                    case 1: {
                        // Keys 0 and 1 only require a Long or null; the value is otherwise
                        // discarded.
                        if (value != null) {
                            ((Long)value).getClass();
                        }
                        break;
                    }
                    case 0: {
                        if (value != null) {
                            ((Long)value).getClass();
                        }
                        break;
                    }
                }
                break;
            }
        }
    }
}
