/*
 * Named feature flags that register globally when built; a flag is on when the provider's feature
 * list has its name, or, on eng and userdebug builds, the name plus ":dev".
 */
package app.vault;

import android.os.Build;

import java.util.HashSet;

public class FeatureFlag {
    public static final HashSet registry = new HashSet();

    public final String name;

    public FeatureFlag(String name) {
        this.name = name;
        registry.add(this);
    }

    public final boolean isEnabled() {
        if (FeatureSets.supportedFeatures.contains(name)) return true;
        if (!"eng".equals(Build.TYPE) && !"userdebug".equals(Build.TYPE)) return false;
        return FeatureSets.supportedFeatures.contains(name + ":dev");
    }
}
