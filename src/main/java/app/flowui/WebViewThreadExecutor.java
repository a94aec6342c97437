/*
 * Starts every submitted task on a fresh named thread, without pooling.
 */
package app.flowui;

import java.util.concurrent.Executor;

public final class WebViewThreadExecutor implements Executor {
    @Override public final void execute(java.lang.Runnable r) {
        new Thread(r, "Flow-WebView-start").start();
    }
}
