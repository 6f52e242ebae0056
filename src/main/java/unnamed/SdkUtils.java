/*
 * Holds the SDK's single replaceable static logger and small helpers that format lines and send
 * them through it.
 */
package unnamed;

import android.util.Log;

import java.util.List;

import ru.lorvimex.tds.sdk.model.CRes;

/** The 3DS SDK's one logger: Android's log until initialize is handed another. */
public final class SdkUtils {

    /**
     * The default maps ERROR, WARNING and INFO to the matching Android priorities and anything
     * else to DEBUG. It uses the class name as the tag and prefixes the message with
     * "method:line". A throwable's stack trace is appended after a newline.
     */
    public static SdkLogger logger = (level, message, className, methodName, line, throwable) ->
            Log.println(level == SdkLogger.Level.ERROR ? Log.ERROR : level == SdkLogger.Level.WARNING ? Log.WARN
                    : level == SdkLogger.Level.INFO ? Log.INFO : Log.DEBUG,
                    className, methodName + ":" + line + " " + message + (throwable != null ? "\n" + Log.getStackTraceString(throwable) : ""));

    private SdkUtils() {
    }

    public static void log(SdkLogger.Level level, String message, String className, String methodName, int line,
                           Throwable throwable) {
        // The static field is read on every call, so once it is replaced, later lines go to the
        // new logger.
        logger.log(level, message, className, methodName, line, throwable);
    }

    /** The items joined with ",": a multi-select answer, or ids in a log line. */
    public static String listToString(List<String> items) {
        return String.join(",", items);
    }

    public static void logChallengeResponse(CRes cRes, String messageVersion, String sdkTransactionId,
                                            String acsTransactionId, String threeDsServerTransactionId, byte sequence) {
        log(SdkLogger.Level.DEBUG, "CRes #" + sequence + " v" + messageVersion + " sdk " + sdkTransactionId + " acs "
                + acsTransactionId + " 3ds " + threeDsServerTransactionId + ": acsUiType " + cRes.getAcsUiType()
                + ", challengeCompletionInd " + cRes.getChallengeCompletionInd() + ", acsCounterAtoS "
                + cRes.getAcsCounterAtoS(), "Transaction", "processCReq", 0, null);
    }
}
