package unnamed;

/** A challenge ended by a failure that is not the protocol's: bad input, transport, time-out. */
public final class RuntimeErrorEvent {
    private final String errorCode;
    private final String errorMessage;

    public RuntimeErrorEvent(ProtocolError error, String errorMessage) {
        this.errorCode = error.code;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
