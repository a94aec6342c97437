/*
 * Snapshot of the provider's feature names, taken once when the class initializes.
 */
package app.vault;

import java.util.Arrays;
import java.util.HashSet;

public abstract class FeatureSets {
    public static final HashSet<String> supportedFeatures =
            new HashSet<>(Arrays.asList(WebViewProviderLoader.provider.listFeatures()));
}
