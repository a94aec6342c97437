/*
 * Holds a WebViewThreadExecutor that ResultConsumer passes to a BiConsumer callback.
 */
package app.pagewait;

import app.flowui.WebViewThreadExecutor;

public final class ProviderHolder {
    public final WebViewThreadExecutor delegate;

    public ProviderHolder(WebViewThreadExecutor delegate) {
        this.delegate = delegate;
    }
}
