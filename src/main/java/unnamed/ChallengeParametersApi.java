package unnamed;

/** What the 3DS server hands the SDK from the authentication response (ARes) to start a challenge. */
public interface ChallengeParametersApi {
    String get3DSServerTransactionID();

    String getAcsTransactionID();

    String getAcsRefNumber();

    String getAcsSignedContent();
}
