package unnamed;

/** A UI customization value (such as a colour) is not valid. */
public class InvalidCustomizationException extends RuntimeException {
    public InvalidCustomizationException(String message) {
        super(message);
    }
}
