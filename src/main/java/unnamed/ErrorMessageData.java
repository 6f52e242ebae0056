package unnamed;

/** The error of a protocol error event, as sent to or received from the ACS. */
public final class ErrorMessageData {
    private final String errorCode;
    private final String errorDescription;
    private final String errorDetails;

    public ErrorMessageData(String transactionId, String errorCode, String errorDescription, String errorDetails) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.errorDetails = errorDetails;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String getErrorDetails() {
        return errorDetails;
    }
}
