package unnamed;

/** Receives the 3DS SDK's log lines; the caller hands one to ThreeDS2Service.initialize. */
public interface SdkLogger {
    enum Level { DEBUG, INFO, WARNING, ERROR }

    void log(Level level, String message, String className, String methodName, int line, Throwable throwable);
}
