/*
 * Receives a parsed challenge response: Jackson fills the public fields by name, and any field
 * missing from the JSON stays null. Every getter returns its field as it is, with no defaults or
 * checks. Unlike in CReq, messageType is plain text, so any type string parses. Select options are
 * the only field with custom parsing.
 */
package ru.lorvimex.tds.sdk.model;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import ru.lorvimex.tds.sdk.json.ChallengeSelectInfoItemDeserializer;

/** Challenge response from the ACS; JSON names are the field names. */
public class CRes {
    /**
     * Text, not MessageType, so an unexpected value still parses.
     */
    public String messageType;
    public String messageVersion;
    public String threeDSServerTransID;
    public String acsTransID;
    public String sdkTransID;
    /**
     * The ACS-to-SDK counter arrives as a string, like sdkCounterStoA in CReq.
     */
    public String acsCounterAtoS;
    public String acsUiType;
    public String challengeCompletionInd;
    public String transStatus;
    public String challengeInfoHeader;
    public String challengeInfoLabel;
    public String challengeInfoText;
    public String challengeInfoTextIndicator;
    public String challengeAddInfo;
    public String submitAuthenticationLabel;
    public String resendInformationLabel;
    public String oobContinueLabel;
    public String acsHTML;
    public String acsHTMLRefresh;
    public String whyInfoLabel;
    public String whyInfoText;
    public String expandInfoLabel;
    public String expandInfoText;
    public String whitelistingInfoText;
    public ImageUrls issuerImage;
    public ImageUrls psImage;
    /**
     * contentUsing applies ChallengeSelectInfoItemDeserializer to each element of the list, not to
     * the list itself.
     */
    @JsonDeserialize(contentUsing = ChallengeSelectInfoItemDeserializer.class)
    public ArrayList<ChallengeSelectInfoItem> challengeSelectInfo;
    /**
     * Null when the response carries no extensions.
     */
    public List<MessageExtension> messageExtension;

    public String getSdkTransID() {
        return sdkTransID;
    }

    public String getAcsCounterAtoS() {
        return acsCounterAtoS;
    }

    public String getAcsUiType() {
        return acsUiType;
    }

    public String getChallengeCompletionInd() {
        return challengeCompletionInd;
    }

    public String getTransStatus() {
        return transStatus;
    }

    public String getChallengeInfoHeader() {
        return challengeInfoHeader;
    }

    public String getChallengeInfoLabel() {
        return challengeInfoLabel;
    }

    public String getChallengeInfoText() {
        return challengeInfoText;
    }

    public String getChallengeInfoTextIndicator() {
        return challengeInfoTextIndicator;
    }

    public String getChallengeAddInfo() {
        return challengeAddInfo;
    }

    public String getSubmitAuthenticationLabel() {
        return submitAuthenticationLabel;
    }

    public String getResendInformationLabel() {
        return resendInformationLabel;
    }

    public String getOobContinueLabel() {
        return oobContinueLabel;
    }

    public String getAcsHTML() {
        return acsHTML;
    }

    public String getAcsHTMLRefresh() {
        return acsHTMLRefresh;
    }

    public String getWhyInfoLabel() {
        return whyInfoLabel;
    }

    public String getWhyInfoText() {
        return whyInfoText;
    }

    public String getExpandInfoLabel() {
        return expandInfoLabel;
    }

    public String getExpandInfoText() {
        return expandInfoText;
    }

    public String getWhitelistingInfoText() {
        return whitelistingInfoText;
    }

    public ImageUrls getIssuerImage() {
        return issuerImage;
    }

    public ImageUrls getPsImage() {
        return psImage;
    }

    /**
     * Returns the list itself, null when the response had no options.
     */
    public ArrayList<ChallengeSelectInfoItem> getChallengeSelectInfo() {
        return challengeSelectInfo;
    }

    public List<MessageExtension> getMessageExtension() {
        return messageExtension;
    }
}
