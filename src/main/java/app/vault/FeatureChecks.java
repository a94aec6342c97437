package app.vault;

import org.chromium.support_lib_boundary.util.Features;

/**
 * The WebView start-up features that DispatchTask and EncryptedStore ask the provider for.
 */
public abstract class FeatureChecks {
    public static final FeatureFlag resumeFlag = new FeatureFlag(Features.ASYNC_WEBVIEW_STARTUP);
    public static final FeatureFlag startFlag = new FeatureFlag(Features.ASYNC_WEBVIEW_STARTUP_V2);
    public static final FeatureFlag ASYNC_STARTUP_LOCATIONS =
            new FeatureFlag(Features.ASYNC_WEBVIEW_STARTUP_ASYNC_STARTUP_LOCATIONS);
}
