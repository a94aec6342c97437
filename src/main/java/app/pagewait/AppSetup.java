package app.pagewait;

/**
 * The start-up request that FlowApplication hands to DispatchTask and, through SupportProvider,
 * to the WebView provider's session.
 */
public final class AppSetup {
    public final long createdAtMillis = android.os.SystemClock.elapsedRealtime();
}
