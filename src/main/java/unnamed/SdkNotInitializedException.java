package unnamed;

/** A 3DS service call that needs initialize came before it. */
public class SdkNotInitializedException extends RuntimeException {
    public SdkNotInitializedException(String message) {
        super(message);
    }
}
