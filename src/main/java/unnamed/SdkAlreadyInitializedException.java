package unnamed;

/** initialize was called on a 3DS service that is already initialized. */
public class SdkAlreadyInitializedException extends RuntimeException {
    public SdkAlreadyInitializedException(String message) {
        super(message);
    }
}
