/*
 * Every constructed instance is added to a static set that keeps it reachable.
 */
package app.vault;

import java.util.HashSet;

public final class InstanceRegistry {
    public static final HashSet instances = new HashSet();

    public InstanceRegistry() {
        instances.add(this);
    }
}
