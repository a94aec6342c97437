/*
 * A Runnable, posted to the main looper, that keeps the AppSetup owner and a kind; in run, kinds 0
 * and others read FlowApplication.DEFAULT_MODE into a local, while kind 1 does nothing.
 */
package app.pagewait;

import studio.brivarel.flow.FlowApplication;

public final class DelayedTask implements Runnable {
    public final int kind;
    public final AppSetup owner;

    public DelayedTask(AppSetup owner) {
        this.kind = 0;
        this.owner = owner;
    }

    public DelayedTask(AppSetup owner, Object result, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                int v = FlowApplication.DEFAULT_MODE;
                break;
            case 1:
                break;
            default:
                int value = FlowApplication.DEFAULT_MODE;
                break;
        }
    }
}
