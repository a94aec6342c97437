package app.vault;

import app.pagewait.AppSetup;
import app.pagewait.ProviderHolder;

/**
 * Chosen when the WebView has no support library glue: it offers no features, so no session is
 * ever started through it.
 */
public final class NullProvider implements SupportProvider {
    @Override
    public String[] listFeatures() {
        return new String[0];
    }

    @Override
    public void resumeSession(ProviderHolder providerHolder, AppSetup appSetup) {
        throw new UnsupportedOperationException("WebView start-up is not supported");
    }

    @Override
    public void startSession(ProviderHolder providerHolder, AppSetup appSetup) {
        throw new UnsupportedOperationException("WebView start-up is not supported");
    }
}
