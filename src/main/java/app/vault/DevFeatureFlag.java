/*
 * A FeatureFlag subtype with no added behaviour; it registers and checks exactly like its parent.
 */
package app.vault;

public final class DevFeatureFlag extends FeatureFlag {
    public DevFeatureFlag(String name) {
        super(name);
    }
}
