/*
 * Operations of the WebView support provider: listing feature names, and resuming or starting a
 * session.
 */
package app.vault;

import app.pagewait.AppSetup;
import app.pagewait.ProviderHolder;

public interface SupportProvider {
    String[] listFeatures();

    void resumeSession(ProviderHolder providerHolder, AppSetup appSetup);

    void startSession(ProviderHolder providerHolder, AppSetup appSetup);
}
