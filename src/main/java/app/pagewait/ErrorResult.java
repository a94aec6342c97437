package app.pagewait;

/**
 * A failed WebView start-up, with the provider's message.
 */
public final class ErrorResult {
    public final String message;

    public ErrorResult(String message) {
        this.message = message;
    }
}
