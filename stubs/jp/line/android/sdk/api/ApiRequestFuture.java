/* Stand-in for the social SDK (a sign-in and social service of the library's maker, not served by any registry): only the members the project calls. */
package jp.line.android.sdk.api;

import java.util.concurrent.TimeUnit;

/** The stand-in answers at once, so a future is done when it is handed out. */
public class ApiRequestFuture<T> {
    private FutureStatus status;
    private final T responseObject;
    private final Throwable cause;

    public ApiRequestFuture(FutureStatus status, T responseObject, Throwable cause, ApiRequestFutureListener<T> listener) {
        this.status = status;
        this.responseObject = responseObject;
        this.cause = cause;
        if (listener != null) {
            listener.requestComplete(this);
        }
    }

    public boolean await(long timeout, TimeUnit unit) {
        return isDone();
    }

    public boolean isDone() {
        return status != FutureStatus.PROCESSING;
    }

    public FutureStatus getStatus() {
        return status;
    }

    public T getResponseObject() {
        return responseObject;
    }

    public Throwable getCause() {
        return cause;
    }

    public void cancel() {
        if (!isDone()) {
            status = FutureStatus.CANCELED;
        }
    }

    @Override
    public String toString() {
        return "ApiRequestFuture[" + status + ", " + cause + "]";
    }
}
