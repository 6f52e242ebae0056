/*
 * Holds one challenge's three transaction ids and message version, set once, and stamps them on
 * every CReq and ErrorMessage it builds. Messages of the same challenge therefore always agree on
 * them.
 */
package unnamed;

import ru.lorvimex.tds.sdk.model.CReq;
import ru.lorvimex.tds.sdk.model.ErrorMessage;

/** Makes the messages of one challenge, each with its four ids and message version. */
public final class MessageFactory {
    private final String threeDsServerTransactionId;
    private final String acsTransactionId;
    private final String sdkTransactionId;
    private final String messageVersion;

    public MessageFactory(String threeDsServerTransactionId, String acsTransactionId, String sdkTransactionId,
                          String messageVersion) {
        this.threeDsServerTransactionId = threeDsServerTransactionId;
        this.acsTransactionId = acsTransactionId;
        this.sdkTransactionId = sdkTransactionId;
        this.messageVersion = messageVersion;
    }

    public CReq createCReq() {
        // The order differs from this constructor's: message version first, then the 3DS server,
        // ACS and SDK ids.
        return new CReq(messageVersion, threeDsServerTransactionId, acsTransactionId, sdkTransactionId);
    }

    public ErrorMessage createErrorMessage(ProtocolError error, String description, String detail) {
        // The error's code string goes in after the ids, e.g. "203" for DATA_FORMAT_INVALID.
        return new ErrorMessage(messageVersion, threeDsServerTransactionId, acsTransactionId, sdkTransactionId,
                error.code, description, detail);
    }
}
