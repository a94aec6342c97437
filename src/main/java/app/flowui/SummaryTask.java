/*
 * A Runnable whose kind picks the deferred action on target. Kind 0 finishes the summary activity
 * as cancelled. Kind 1 finishes it with an error unless it has already finished. Any other kind
 * recycles a print document's images.
 */
package app.flowui;

import studio.brivarel.flow.OsSummaryActivity;

public final class SummaryTask implements Runnable {
    public final Object target;

    /**
     * target must be the type that kind expects, or run throws ClassCastException.
     */
    public SummaryTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    public final int kind;

    @Override
    public void run() {
        switch (kind) {
            case 0:
                ((OsSummaryActivity) target).finishWithResult("cancelled", null);
                break;
            case 1:
                OsSummaryActivity activity = (OsSummaryActivity) target;
                if (!activity.finished) activity.finishWithResult("error", null);
                break;
            default:
                ((PrintDocument) target).recycleImages();
                break;
        }
    }

}
