package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Where the SDK runs its exchanges with the ACS, off the UI thread. */
public final class SdkExecutors {
    public static final Executor executor = Executors.newCachedThreadPool();

    private SdkExecutors() {
    }
}
