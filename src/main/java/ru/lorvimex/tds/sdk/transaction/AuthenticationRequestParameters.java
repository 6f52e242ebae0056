/*
 * Immutable holder for the values of an authentication request, set once in the constructor and
 * read back through the getters.
 */
package ru.lorvimex.tds.sdk.transaction;

import unnamed.AuthenticationRequestParametersApi;

public final class AuthenticationRequestParameters implements AuthenticationRequestParametersApi {

	public final String deviceData;
	public final String sdkTransactionId;
	public final String sdkAppId;
	public final String sdkReferenceNumber;
	public final String sdkEphemeralPublicKey;
	public final String messageVersion;

	/**
	 * The argument order differs from the field order: transaction id comes first, then device
	 * data, ephemeral public key, app id, reference number and message version. Swapping the first
	 * two still compiles, since all are strings.
	 */
	public AuthenticationRequestParameters(String sdkTransactionId, String deviceData, String sdkEphemeralPublicKey,
		String sdkAppId, String sdkReferenceNumber, String messageVersion) {
		
		this.deviceData = deviceData;
		this.sdkTransactionId = sdkTransactionId;
		this.sdkAppId = sdkAppId;
		this.sdkReferenceNumber = sdkReferenceNumber;
		this.sdkEphemeralPublicKey = sdkEphemeralPublicKey;
		this.messageVersion = messageVersion;
	}
	
	
	@Override
	public String getDeviceData() {
		return deviceData;
	}
	
	public String getMessageVersion() {
		return messageVersion;
	}
	
	@Override
	public String getSDKAppID() {
		return sdkAppId;
	}

	@Override
	public String getSDKEphemeralPublicKey() {
		return sdkEphemeralPublicKey;
	}

	@Override
	public String getSDKReferenceNumber() {
		return sdkReferenceNumber;
	}

	@Override
	public String getSDKTransactionID() {
		return sdkTransactionId;
	}

}
