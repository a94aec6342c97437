/*
 * A Runnable whose run only reads FlowApplication.DEFAULT_MODE into a local.
 */
package app.vault;

import studio.brivarel.flow.FlowApplication;

public final class NoopTask implements Runnable {
    @Override
    public final void run() {
        int i = FlowApplication.DEFAULT_MODE;
    }
}
