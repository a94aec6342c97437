/*
 * When the process starts in the foreground, queues the app's setup task on a
 * WebViewThreadExecutor. The task receives a provider holder that shares the same executor, a
 * setup object and this application.
 */
package studio.brivarel.flow;

import android.app.ActivityManager;
import android.app.Application;

import app.flowui.WebViewThreadExecutor;
import app.pagewait.AppSetup;
import app.pagewait.DispatchTask;
import app.pagewait.ProviderHolder;
import app.pagewait.UriConstants;

public final class FlowApplication extends Application {
    public static final int DEFAULT_MODE = UriConstants.MODE_NONE;

    @Override
    public void onCreate() {
        super.onCreate();
        // Setup only runs when the process is in the foreground.
        var processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);
        // Larger importance values mean less important process states, so anything below
        // foreground returns before the executor is created.
        if (processInfo.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            return;
        var executor = new WebViewThreadExecutor();
        executor.execute(new DispatchTask(
                new ProviderHolder(executor),
                new AppSetup(),
                this,
                0));
    }
}
