package unnamed;

/** A message from the ACS breaks a rule of the protocol; the ACS is sent an ErrorMessage for it. */
public class ChallengeProtocolException extends Exception {
    public final ProtocolError error;
    public final String detail;

    public ChallengeProtocolException(ProtocolError error, String message, String detail) {
        super(message);
        this.error = error;
        this.detail = detail;
    }
}
