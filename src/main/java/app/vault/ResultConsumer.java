/*
 * Turns provider callbacks into main-thread work, choosing by kind. Kinds 0 and 1 create a
 * StartUpCallbackSink, let the supplied Consumer fill it, then post a DelayedTask for the AppSetup
 * target: kind 2 with the sink on success, kind 1 with an ErrorResult on failure. Any other kind
 * hands 0 and the holder's executor to a BiConsumer.
 */
package app.vault;

import android.os.Handler;
import android.os.Looper;

import app.pagewait.AppSetup;
import app.pagewait.DelayedTask;
import app.pagewait.ErrorResult;
import app.pagewait.ProviderHolder;

import java.util.ArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class ResultConsumer implements Consumer {
    public final int kind;
    public final Object target;

    public ResultConsumer(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object consumer) {
        switch (kind) {
            case 0:
                AppSetup setup = (AppSetup) target;
                Consumer callbacks = (Consumer) consumer;
                // The success sink starts with empty lists in both slots before the callback sees
                // it; the failure sink below starts unfilled.
                StartUpCallbackSink sink = new StartUpCallbackSink(1);
                sink.primary = new ArrayList();
                sink.secondary = new ArrayList();
                callbacks.accept(sink);
                new Handler(Looper.getMainLooper())
                        .post(new DelayedTask(setup, sink, 2));
                break;
            case 1:
                AppSetup failedSetup = (AppSetup) target;
                Consumer failedCallbacks = (Consumer) consumer;
                StartUpCallbackSink failedSink = new StartUpCallbackSink(0);
                failedCallbacks.accept(failedSink);
                // The message comes from secondary, which must hold a String or null or the cast
                // throws.
                ErrorResult result = failedSink.primary == null ? new ErrorResult((String) failedSink.secondary) : new ErrorResult((String) failedSink.secondary);
                new Handler(Looper.getMainLooper())
                        .post(new DelayedTask(failedSetup, result, 1));
                break;
            default:
                // Here the argument must be a BiConsumer, not a Consumer.
                ProviderHolder holder = (ProviderHolder) target;
                ((BiConsumer) consumer)
                        .accept(0, holder.delegate);
                break;
        }
    }
}
