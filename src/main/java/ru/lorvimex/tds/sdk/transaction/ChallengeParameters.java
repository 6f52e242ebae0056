/*
 * Mutable bean for challenge values. Callers fill it through the setters and read the values back
 * through the getters, and any field never set is returned as null.
 */
package ru.lorvimex.tds.sdk.transaction;

import unnamed.ChallengeParametersApi;

public final class ChallengeParameters implements ChallengeParametersApi {

	public String threeDSServerTransactionId;
	
	public String acsTransactionId;
	public String acsRefNumber;
	public String acsSignedContent;
	public String threeDSRequestorAppUrl;

	
	@Override
	public String get3DSServerTransactionID() {
		return threeDSServerTransactionId;
	}

	@Override
	public String getAcsRefNumber() {
		return acsRefNumber;
	}

	@Override
	public String getAcsSignedContent() {
		return acsSignedContent;
	}

	@Override
	public String getAcsTransactionID() {
		return acsTransactionId;
	}

	public String getThreeDSRequestorAppURL() {
		return threeDSRequestorAppUrl;
	}


	/**
	 * None of the setters validates its argument, so null can be stored and is returned as is.
	 */
	public void set3DSServerTransactionID(String threeDSServerTransactionId) {
		this.threeDSServerTransactionId = threeDSServerTransactionId;
	}

	public void setAcsRefNumber(String acsRefNumber) {
		this.acsRefNumber = acsRefNumber;
	}

	public void setAcsSignedContent(String acsSignedContent) {
		this.acsSignedContent = acsSignedContent;
	}

	public void setAcsTransactionID(String acsTransactionId) {
		this.acsTransactionId = acsTransactionId;
	}

	public void setThreeDSRequestorAppURL(String threeDSRequestorAppUrl) {
		this.threeDSRequestorAppUrl = threeDSRequestorAppUrl;
	}

}
