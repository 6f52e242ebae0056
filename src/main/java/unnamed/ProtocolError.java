package unnamed;

/** EMV 3DS error codes the SDK sends and reports. */
public enum ProtocolError {
    RECEIVED_MESSAGE_INVALID("101"),
    REQUIRED_DATA_MISSING("201"),
    CRITICAL_EXTENSION_NOT_RECOGNIZED("202"),
    DATA_FORMAT_INVALID("203"),
    DATA_DECRYPTION_FAILURE("302"),
    TRANSACTION_TIMED_OUT("402"),
    PERMANENT_SYSTEM_FAILURE("404"),
    SYSTEM_CONNECTION_FAILURE("405");

    public final String code;

    ProtocolError(String code) {
        this.code = code;
    }
}
