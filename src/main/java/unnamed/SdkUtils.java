package unnamed;

import android.util.Log;

/** The 3DS SDK's one logger: Android's log until initialize is handed another. */
public final class SdkUtils {

    public static SdkLogger logger = (level, message, className, methodName, line, throwable) ->
            Log.println(level == SdkLogger.Level.ERROR ? Log.ERROR : level == SdkLogger.Level.WARNING ? Log.WARN : Log.DEBUG,
                    className, methodName + ":" + line + " " + message + (throwable != null ? "\n" + Log.getStackTraceString(throwable) : ""));

    private SdkUtils() {
    }

    public static void log(SdkLogger.Level level, String message, String className, String methodName, int line,
                           Throwable throwable) {
        logger.log(level, message, className, methodName, line, throwable);
    }
}
