/*
 * Builds one challenge request. The message version and the three transaction ids are fixed at
 * construction, and messageType is always CREQ. The answer fields stay null until a setter fills
 * the ones a given screen produced.
 */
package ru.lorvimex.tds.sdk.model;

/** Challenge request the SDK sends the ACS; JSON names are the field names. */
public class CReq {
    public final MessageType messageType = MessageType.CREQ;
    public final String messageVersion;
    public final String threeDSServerTransID;
    public final String acsTransID;
    public final String sdkTransID;
    /**
     * The SDK-to-ACS counter is kept as a string.
     */
    public String sdkCounterStoA;
    public String challengeDataEntry;
    public String challengeHTMLDataEntry;
    public String challengeNoEntry;
    public ChallengeCancellation challengeCancel;
    public ResendChallengeIndicator resendChallenge;
    /**
     * A Boolean rather than boolean, so it stays null unless set.
     */
    public Boolean oobContinue;
    public String whitelistingDataEntry;

    public CReq(String messageVersion, String threeDSServerTransID, String acsTransID, String sdkTransID) {
        this.messageVersion = messageVersion;
        this.threeDSServerTransID = threeDSServerTransID;
        this.acsTransID = acsTransID;
        this.sdkTransID = sdkTransID;
    }

    /**
     * Every setter only assigns; the fields are also public and can be written directly.
     */
    public void setSdkCounterStoA(String sdkCounterStoA) {
        this.sdkCounterStoA = sdkCounterStoA;
    }

    public void setChallengeDataEntry(String challengeDataEntry) {
        this.challengeDataEntry = challengeDataEntry;
    }

    public void setChallengeHTMLDataEntry(String challengeHTMLDataEntry) {
        this.challengeHTMLDataEntry = challengeHTMLDataEntry;
    }

    public void setChallengeNoEntry(String challengeNoEntry) {
        this.challengeNoEntry = challengeNoEntry;
    }

    public void setChallengeCancel(ChallengeCancellation challengeCancel) {
        this.challengeCancel = challengeCancel;
    }

    public void setResendChallenge(ResendChallengeIndicator resendChallenge) {
        this.resendChallenge = resendChallenge;
    }

    public void setOobContinue(Boolean oobContinue) {
        this.oobContinue = oobContinue;
    }

    public void setWhitelistingDataEntry(String whitelistingDataEntry) {
        this.whitelistingDataEntry = whitelistingDataEntry;
    }
}
