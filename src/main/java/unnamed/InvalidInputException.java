package unnamed;

/** An argument handed to the 3DS SDK is missing or not valid. */
public class InvalidInputException extends RuntimeException {
    public InvalidInputException(String message) {
        super(message);
    }
}
