/*
 * Builds an error report about a CRes. messageType is always ERROR, errorComponent SDK and
 * errorMessageType CRES, so only the version, the three transaction ids and the error code,
 * description and detail vary between instances.
 */
package ru.lorvimex.tds.sdk.model;

/** Error message ("Erro") the SDK sends the ACS about its CRes; JSON names are the field names. */
public class ErrorMessage {
    public final MessageType messageType = MessageType.ERROR;
    public final String messageVersion;
    public final String threeDSServerTransID;
    public final String acsTransID;
    public final String sdkTransID;
    public final String errorCode;
    public final ComponentType errorComponent = ComponentType.SDK;
    public final String errorDescription;
    public final String errorDetail;
    public final MessageType errorMessageType = MessageType.CRES;

    public ErrorMessage(String messageVersion, String threeDSServerTransID, String acsTransID, String sdkTransID,
                        String errorCode, String errorDescription, String errorDetail) {
        this.messageVersion = messageVersion;
        this.threeDSServerTransID = threeDSServerTransID;
        this.acsTransID = acsTransID;
        this.sdkTransID = sdkTransID;
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.errorDetail = errorDetail;
    }
}
