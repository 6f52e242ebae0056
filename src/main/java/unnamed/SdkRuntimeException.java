package unnamed;

/** An internal failure of the 3DS SDK. */
public class SdkRuntimeException extends RuntimeException {
    public SdkRuntimeException(String message) {
        super(message);
    }

    public SdkRuntimeException(Throwable cause) {
        super(cause);
    }

    public SdkRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
