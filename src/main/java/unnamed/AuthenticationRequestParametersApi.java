package unnamed;

/** What the 3DS server needs from the SDK for the authentication request (AReq). */
public interface AuthenticationRequestParametersApi {
    String getDeviceData();

    String getSDKTransactionID();

    String getSDKAppID();

    String getSDKReferenceNumber();

    String getSDKEphemeralPublicKey();
}
