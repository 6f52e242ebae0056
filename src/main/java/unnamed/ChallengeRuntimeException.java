package unnamed;

/** The exchange with the ACS failed below the protocol (connection, time-out). */
public class ChallengeRuntimeException extends RuntimeException {
    public final ProtocolError error;

    public ChallengeRuntimeException(ProtocolError error, String message, Throwable cause) {
        super(message, cause);
        this.error = error;
    }
}
