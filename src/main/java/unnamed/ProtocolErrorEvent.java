package unnamed;

/** A challenge ended by a protocol error, the SDK's or the ACS's. */
public final class ProtocolErrorEvent {
    private final String sdkTransactionId;
    private final ErrorMessageData errorMessage;

    public ProtocolErrorEvent(String sdkTransactionId, ErrorMessageData errorMessage) {
        this.sdkTransactionId = sdkTransactionId;
        this.errorMessage = errorMessage;
    }

    public String getSDKTransactionID() {
        return sdkTransactionId;
    }

    public ErrorMessageData getErrorMessage() {
        return errorMessage;
    }
}
