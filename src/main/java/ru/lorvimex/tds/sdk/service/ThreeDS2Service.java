/*
 * Sets up the 3-D Secure SDK once and builds transactions from that state. initialize claims the
 * inited flag, parses the locale and configures the JSON mapper. It then stores the context, UI
 * customization and config parameters, runs the security checker and serializes the collected
 * device data to deviceDataJson. createTransaction requires that state and a certificates provider
 * set through setCertificatesProvider. It checks the message version, fetches the directory
 * server's certificates, encrypts the stored device data with that server's public key and wraps
 * everything in a Transaction. cleanup clears the flag, so initialize must run again before
 * further transactions.
 */
package ru.lorvimex.tds.sdk.service;

import android.content.Context;

import java.security.Key;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.lorvimex.tds.sdk.crypto.CertificatesProvider;
import ru.lorvimex.tds.sdk.crypto.Crypto;
import ru.lorvimex.tds.sdk.crypto.TransactionCertificates;
import ru.lorvimex.tds.sdk.devicedata.DeviceDataCollector;
import ru.lorvimex.tds.sdk.model.DeviceInfo;
import ru.lorvimex.tds.sdk.security.SdkSecurityChecker;
import ru.lorvimex.tds.sdk.transaction.Transaction;
import ru.lorvimex.tds.sdk.ui.customization.SdkUiCustomization;

import unnamed.ConfigParametersApi;
import unnamed.InvalidInputException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import unnamed.SdkAlreadyInitializedException;
import unnamed.SdkLogger;
import unnamed.SdkNotInitializedException;
import unnamed.SdkRuntimeException;
import unnamed.SdkUtils;
import unnamed.SdkWarning;
import unnamed.ThreeDS2ServiceApi;
import unnamed.UiCustomizationApi;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;

/**
 * Implementation of the {@link ThreeDS2ServiceApi} interface.
 */
public final class ThreeDS2Service implements ThreeDS2ServiceApi {

	/**
	 * Set by the compare-and-set at the start of initialize and cleared by cleanup or a failed
	 * initialize. checkInitialized reads it for transaction creation, cleanup, version and
	 * warnings calls.
	 */
	public final AtomicBoolean inited = new AtomicBoolean(false);

	/**
	 * Device data JSON built once during initialize and encrypted afresh for each transaction with
	 * that directory server's key.
	 */
	public String deviceDataJson;

	public Context applicationContext;

	/**
	 * Only assigned through setCertificatesProvider, and it must be set before createTransaction,
	 * which dereferences it.
	 */
	public CertificatesProvider certificatesProvider;

	public ObjectMapper objectMapper;
	public Locale locale;

	public SdkSecurityChecker sdkSecurityChecker;

	public SdkUiCustomization uiCustomization;
	public ConfigParametersApi configParameters;


	@Override
	public void initialize(Context context, ConfigParametersApi configParameters, String localeName,
			UiCustomizationApi uiCustomization, SdkLogger logger)
			throws InvalidInputException, SdkAlreadyInitializedException, SdkRuntimeException {
		// Casts to SdkUiCustomization, so passing any other UiCustomizationApi implementation
		// throws ClassCastException before initialization starts.
		initialize(context, configParameters, localeName, (SdkUiCustomization) uiCustomization, logger);
	}

	@Override
	public Transaction createTransaction(String directoryServerId, String messageVersion)
			throws InvalidInputException, SdkNotInitializedException, SdkRuntimeException {
		checkInitialized();

		// Only the exact strings 2.1.0 and 2.2.0 are accepted; null or any other value is
		// rejected.
		if(!"2.1.0".equals(messageVersion) && !"2.2.0".equals(messageVersion)) {
			throw new InvalidInputException("Message version " + messageVersion + " not supported");
		}
		
		String sdkAppId = configParameters.getParamValue("common", "sdkAppId");
		
		TransactionCertificates certificates = certificatesProvider.getCerts(directoryServerId);
		
		String deviceData = encryptDeviceData(certificates, directoryServerId);
		
		return new Transaction(messageVersion, deviceData, sdkAppId, uiCustomization, objectMapper, certificates,
								applicationContext);
	}

	public void initialize(Context applicationContext, ConfigParametersApi configParameters, String localeName,
			SdkUiCustomization uiCustomization, SdkLogger logger)
			throws InvalidInputException, SdkAlreadyInitializedException, SdkRuntimeException {

		// Atomically claims initialization, so of two concurrent calls only one proceeds and the
		// other gets SdkAlreadyInitializedException.
		if (!inited.compareAndSet(false, true)) {
			throw new SdkAlreadyInitializedException("Already initialized");
		}

		// A two-character name becomes a language-only locale, e.g. "ru". A five-character name
		// with '-' or '_' is split, so "en-US" becomes "en_US" and then language "en", country
		// "US". Anything else, including null, falls back to the device default.
		if ((localeName != null) && (localeName.length() == 2)) {
			this.locale = new Locale(localeName);
		} else if ((localeName != null) && (localeName.length() == 5) && (localeName.contains("_") || localeName.contains("-"))) {
			localeName = localeName.replace("-", "_");
			String[] parts = localeName.split("_");
			this.locale = new Locale(parts[0], parts[1]);
		} else {
			this.locale = Locale.getDefault();
		}
		
		this.objectMapper = new ObjectMapper();
		// Empty strings are read as null objects, while nulls for primitive fields and duplicate
		// keys in JSON trees fail. Unknown properties are ignored, and null fields are left out
		// when writing.
		this.objectMapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
		this.objectMapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, true);
		this.objectMapper.configure(DeserializationFeature.FAIL_ON_READING_DUP_TREE_KEY, true);
		this.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		this.objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		this.applicationContext = applicationContext;

		this.uiCustomization = uiCustomization;

		this.configParameters = configParameters;
		
		//  Logger setup
		if(logger != null) {
			// SdkUtils.logger is static, so a non-null logger replaces it for all instances; null
			// keeps the current one.
			SdkUtils.logger = logger;
		}
		
		// Initializing the SDK
		try {
			sdkSecurityChecker = new SdkSecurityChecker();
			// The checker must run before device data collection, because calcDeviceDataJson reads
			// its warnings through getWarnings. That call also requires inited to be true already,
			// which the compare-and-set guarantees.
			sdkSecurityChecker.check(applicationContext);
			this.deviceDataJson = calcDeviceDataJson();
			SdkUtils.log(SdkLogger.Level.DEBUG, deviceDataJson, "ThreeDS2Service", "initialize", 109, null);
		} catch(Exception e) {
			// Resets the flag so a failed initialization can be retried. Any exception from the
			// check or the collection is wrapped in SdkRuntimeException.
			inited.set(false);
			SdkUtils.log(SdkLogger.Level.ERROR, null, "ThreeDS2Service", "initialize", 112, e);
			throw new SdkRuntimeException( e);
		}
	}

	/**
	 * Performs device data collection and returns it in the JSON format.
	 * 
	 * @return Collected device data
	 * @throws JsonProcessingException If it is failed to represent device data in the JSON format
	 */
	private String calcDeviceDataJson() throws JsonProcessingException {

		String sdkAppId = configParameters.getParamValue("common", "sdkAppId");
		
		DeviceDataCollector collector = new DeviceDataCollector(objectMapper, applicationContext,
															sdkAppId, "", locale);
		collector.collect();
		
		List<String> warningIds = new ArrayList<>();
		// Each warning id goes into the device info and is also logged with its severity and
		// message.
		for(SdkWarning warning : getWarnings()) {
			warningIds.add(warning.getId());

			final String message = "warning: /" + warning.getSeverity() + warning.getId() + "/" + warning.getMessage();
			
			SdkUtils.log(SdkLogger.Level.WARNING, message, "ThreeDS2Service", "calcDeviceDataJson", 134, null);
		}
		
		// The collected values and the not-available entries are wrapped read-only and serialized
		// with the configured mapper, which omits null fields.
		DeviceInfo deviceInfo = new DeviceInfo(Collections.unmodifiableMap(collector.getData()),
				Collections.unmodifiableMap(collector.getNotAvailableData()),
				warningIds);
		return objectMapper.writeValueAsString(deviceInfo);
	}

	private void checkInitialized() {
		if (!inited.get()) {
			throw new SdkNotInitializedException("You must call initialize first.");
		}
	}

	private String encryptDeviceData(TransactionCertificates certificates, String directoryServerId) throws SdkRuntimeException {

		// The key type of the device info certificate picks the JWE variant, and the EC variant
		// also receives the directory server id.
		Key key = certificates.getDeviceInfoCertificate().getPublicKey();
		if(key instanceof ECPublicKey) {
			return Crypto.jweEncrypt(deviceDataJson, (ECPublicKey)key, directoryServerId);
		}
		else if(key instanceof RSAPublicKey) {
			return Crypto.jweEncrypt(deviceDataJson, (RSAPublicKey)key);
		}
		else {
			String message = "Unable to create transaction: key for '" + directoryServerId + "' has unknown format";

			SdkUtils.log(SdkLogger.Level.ERROR,
				message + " (" + key.getAlgorithm() + "). " +
				"Must be either RSAPublicKey (RSA) of ECPublicKey (EC).", "ThreeDS2Service", "encryptDeviceData", 157, null);
			throw new SdkRuntimeException(message);
		}
	}

	@Override
	public void cleanup(Context context) throws SdkNotInitializedException {

		checkInitialized();
		
		// After this, createTransaction and the other checked calls throw
		// SdkNotInitializedException until initialize runs again, which also rebuilds the mapper.
		this.inited.set(false);
		
		this.deviceDataJson = null;
		this.objectMapper = null;
	}
	
	public CertificatesProvider getCertificatesProvider() {
		return certificatesProvider;
	}

	public String getSDKVersion() throws SdkNotInitializedException, SdkRuntimeException {
		checkInitialized();
		return "";
	}

	public List<SdkWarning> getWarnings() throws SdkNotInitializedException {
		checkInitialized();
		return sdkSecurityChecker.warnings;
	}


	public void setCertificatesProvider(CertificatesProvider certificatesProvider) {
		this.certificatesProvider = certificatesProvider;
	}

}
