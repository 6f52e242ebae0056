package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/** Runs a transaction's time-out action on the main thread once its time is up, unless cancelled first. */
public final class TransactionTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String token;
    private final long delayMillis;
    private final Runnable action;

    public TransactionTimer(String token, long delayMillis, Runnable action) {
        this.token = token;
        this.delayMillis = delayMillis;
        this.action = action;
    }

    public void start() {
        handler.postAtTime(action, token, SystemClock.uptimeMillis() + delayMillis);
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(token);
    }
}
