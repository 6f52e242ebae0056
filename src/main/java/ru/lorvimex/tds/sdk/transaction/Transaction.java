/*
 * Runs one 3-D Secure app-based transaction. It creates the SDK transaction id and an EC ephemeral
 * key pair, hands out the authentication request parameters, and then drives the challenge
 * exchange with the ACS. doChallenge checks its inputs, reads the ACS URL and ephemeral public key
 * from the signed content, derives the shared secret and sends the first CReq; each CRes is
 * checked and turned into an Intent for the challenge activity of its UI type. Activities report
 * back through onChallengeData, which reruns processCReq on an executor, or through onCancelled.
 * The timeout timer, the closed flag and the registry entry are torn down by close, and the
 * terminal paths call notifyTransactionClosed so local listeners get a broadcast. doChallenge must
 * get past its checks before any later exchange, because it sets the request factory, ACS URL and
 * secret that processCReq, sendCancelToAcs, onTimeout and handleProtocolException use.
 */
package ru.lorvimex.tds.sdk.transaction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.SecretKey;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.challenge.ChallengeDataCallback;
import ru.lorvimex.tds.sdk.crypto.Crypto;
import ru.lorvimex.tds.sdk.crypto.TransactionCertificates;
import ru.lorvimex.tds.sdk.model.CReq;
import ru.lorvimex.tds.sdk.model.CRes;
import ru.lorvimex.tds.sdk.model.ChallengeCancellation;
import ru.lorvimex.tds.sdk.model.ChallengeCompletionIndicator;
import ru.lorvimex.tds.sdk.model.ChallengeNoEntry;
import ru.lorvimex.tds.sdk.model.ErrorMessage;
import ru.lorvimex.tds.sdk.model.MessageExtension;
import ru.lorvimex.tds.sdk.model.ResendChallengeIndicator;
import ru.lorvimex.tds.sdk.model.TransactionStatus;
import ru.lorvimex.tds.sdk.ui.activity.HtmlChallengeActivity;
import ru.lorvimex.tds.sdk.ui.activity.MultiSelectChallengeActivity;
import ru.lorvimex.tds.sdk.ui.activity.OutOfBandChallengeActivity;
import ru.lorvimex.tds.sdk.ui.activity.SingleSelectChallengeActivity;
import ru.lorvimex.tds.sdk.ui.activity.TextChallengeActivity;
import ru.lorvimex.tds.sdk.ui.customization.SdkUiCustomization;

import unnamed.MessageFactory;
import unnamed.SdkProgressDialog;
import unnamed.ChallengeProtocolException;
import unnamed.ProtocolError;
import unnamed.SdkRuntimeException;
import unnamed.ChallengeRuntimeException;
import com.nimbusds.jose.jwk.ECKey;
import unnamed.RuntimeErrorEvent;
import unnamed.TransactionTimer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.jwk.JWK;
import unnamed.AcsClient;
import unnamed.AuthenticationRequestParametersApi;
import unnamed.SdkTransaction;
import unnamed.AcsErrorException;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.UiType;
import unnamed.TransactionRegistry;
import unnamed.SdkLogger;
import unnamed.SdkExecutors;
import com.nimbusds.jose.JOSEException;
import unnamed.ImageDownloader;
import unnamed.SdkUtils;
import unnamed.ErrorMessageData;
import unnamed.ChallengeStatusReceiver;
import net.minidev.json.JSONObject;
import unnamed.ResourceCache;
import com.nimbusds.jose.util.JSONObjectUtils;
import unnamed.CompletionEvent;
import unnamed.InvalidInputException;
import unnamed.ProtocolErrorEvent;

/**
 * Implements both the SDK transaction API the app calls and the callback the challenge activities
 * call with user input, so one instance owns the whole challenge loop from the AReq parameters to
 * the final status.
 */
public final class Transaction implements SdkTransaction, ChallengeDataCallback
{
    public final String messageVersion;
    public final AcsClient     acsClient;
    public final String deviceData;
    public final String sdkAppId;
    public final String sdkReferenceNumber;
    /**
     * A random UUID made per instance; it keys the registry entry, the closed broadcast, the
     * intent extras and every event sent to the app.
     */
    public final String sdkTransactionId;
    /**
     * Generated once in the constructor; its public half goes out as a JWK in the AReq parameters
     * and its private half feeds the shared secret derivation in doChallenge.
     */
    public final KeyPair ephemeralKeyPair;
    public final SdkUiCustomization uiCustomization;
    public final Context context;
    public final TransactionCertificates transactionCertificates;
    /**
     * Set once by close. Being atomic, a value set on the timer or executor thread is seen by the
     * UI thread's checkNotClosed and the other way round.
     */
    public final AtomicBoolean closed;
    /**
     * One cache instance is shared by the AcsClient made in the constructor and the
     * ImageDownloader made in doChallenge.
     */
    public final ResourceCache    resourceCache;
    public       String threeDsServerTransactionId;
    /**
     * Null until the first CRes is turned into an intent, so processCReq treats null as the
     * opening exchange; once set, every later CRes type must match it.
     */
    public UiType uiType;
    /**
     * Sent as sdkCounterStoA, zero-padded to three digits (0 becomes "000", 12 becomes "012");
     * bumped for every CReq built, cancel requests included.
     */
    public int     sdkCounter;
    /**
     * Passed to logChallengeResponse and incremented after every processCReq exchange, whether or
     * not the send succeeded.
     */
    public byte         logSequence;
    /**
     * Derived in doChallenge and handed to AcsClient with each challenge and cancel request.
     */
    public SecretKey    sharedSecret;
    public String       acsTransactionId;
    public String       acsUrl;
    public ImageDownloader imageDownloader;
    /**
     * Static, so shared by all instances in the process; holds the last value processCReq put in
     * challengeDataEntry, including null on the opening request.
     */
    public static String lastDataEntry ;
    /**
     * Started by doChallenge and cancelled by close.
     */
    public TransactionTimer                 timeoutTimer;
    /**
     * Kept in a field so doChallenge can read its dismissed flag and createdAt time and schedule
     * its dismissal.
     */
    public SdkProgressDialog progressDialog;
    public ChallengeStatusReceiver                         challengeCallback;
    /**
     * Created in doChallenge from the three transaction ids and the message version; every CReq
     * and ErrorMessage is built by it.
     */
    public MessageFactory requestBuilder;

    public Transaction(String messageVersion, String deviceData, String sdkAppId, SdkUiCustomization uiCustomization,
                       ObjectMapper objectMapper,
                       TransactionCertificates transactionCertificates, Context context) throws SdkRuntimeException {
        // The closed flag and counter start clear, so all public calls are allowed until close
        // runs.
        closed = new AtomicBoolean(false);
        sdkCounter = 0;

        this.messageVersion = messageVersion;
        this.deviceData = deviceData;
        this.sdkAppId = sdkAppId;
        // A fixed reference number; it is placed in the AReq parameters and also passed into the
        // shared secret derivation in doChallenge.
        this.sdkReferenceNumber = "3DS_LOA_SDK_RILL_020100_00429";
        this.sdkTransactionId = UUID.randomUUID().toString();
        // The key pair exists before any call, so getAuthenticationRequestParameters needs nothing
        // but this constructor.
        this.ephemeralKeyPair = Crypto.generateEphemeralKeyPairEc();
        this.logSequence = 0;
        this.uiCustomization = uiCustomization;
        this.context = context;
        this.transactionCertificates = transactionCertificates;
        this.resourceCache = new ResourceCache();
        // The client gets the shared resource cache and the caller's ObjectMapper.
        this.acsClient = new AcsClient(this.resourceCache, objectMapper);
    }

    /**
     * Packs the transaction id, device data, public key, app id, reference number and version for
     * the 3DS Server's AReq. The key is converted to a JWK and only its public part is serialised
     * through toPublicJWK. Any failure while building the object is logged and rethrown as
     * SdkRuntimeException with a fixed message, so the cause appears only in the log.
     */
    @Override
    public AuthenticationRequestParametersApi getAuthenticationRequestParameters() throws SdkRuntimeException
    {
        checkNotClosed();
        JWK publicKeyJwk = Crypto.convertKeyPairEcToJwk(ephemeralKeyPair);

        try
        {
            return new AuthenticationRequestParameters(sdkTransactionId, deviceData, publicKeyJwk
                    .toPublicJWK().toJSONString(), sdkAppId, sdkReferenceNumber, messageVersion);
        }
        catch (Exception ex)
        {
            SdkUtils.log(SdkLogger.Level.ERROR, "Unable to create AReq params", "Transaction",
                    "getAuthenticationRequestParameters", 179, ex);
            throw new SdkRuntimeException("Unable to create AReq params");
        }
    }

    /**
     * Builds a new SdkProgressDialog on each call and stores it in progressDialog, replacing any
     * earlier one that doChallenge would otherwise dismiss.
     */
    @Override
    public ProgressDialog getProgressView(Activity activity) throws InvalidInputException
    {
        checkNotClosed();

        if (activity == null) {
            throw new InvalidInputException("Activity cannot be null");
        }

        // The progress bar colour is used only when the customization, its progress bar part and
        // the colour are all non-null; otherwise null is passed and the dialog theme decides.
        String color = null;
        if (uiCustomization != null
                && uiCustomization.getProgressBarCustomization() != null
                && uiCustomization.getProgressBarCustomization().getColor() != null)
            color = uiCustomization.getProgressBarCustomization().getColor();

        progressDialog =  new SdkProgressDialog(activity,
                R.style.SdkProgressDialogTheme, color);
        return  progressDialog;
    }

    /**
     * Checks input, derives the keys and sends the first CReq on the calling thread. Every failure
     * after the callback check closes the transaction, sends the closed broadcast, reports
     * runtimeError to the callback and then rethrows, so the app gets both the event and the
     * exception.
     */
    @Override
    @SuppressLint("DefaultLocale")
    public void doChallenge(final Activity activity, ChallengeParameters challengeParameters,
            ChallengeStatusReceiver callback, int timeOutMinutes) throws InvalidInputException, SdkRuntimeException
    {
        SdkUtils.log(SdkLogger.Level.INFO, "Starting challenge for transaction " + sdkTransactionId,
                "Transaction", "doChallenge", 190, null);

        // Fails at once with SdkRuntimeException on a closed transaction, before any callback is
        // stored or timer started.
        checkNotClosed();

        // Without a callback nothing can be notified, so the transaction is only closed and the
        // exception thrown; no broadcast is sent on this path.
        if (callback == null) {
            String err = "Callback for challenge flow cannot be null";
            SdkUtils.log(SdkLogger.Level.ERROR, err, "Transaction", "doChallenge", 194, null);
            close();
            throw new InvalidInputException(err);
        }

        challengeCallback = callback;

        // The timer starts before the checks below; if they fail, notifyTransactionClosed calls
        // close, which cancels it. For 5 minutes the timer gets 5 * 60 * 1000 = 300000 ms.
        startTimeoutTimer(timeOutMinutes, callback);

        // A new dialog is shown only if none exists or the current one was dismissed; a null
        // activity is reported below.
        if(activity != null && (progressDialog == null || progressDialog.dismissed)){

            // Posted to the UI thread, so the dialog may be created after the code below has
            // already begun.
            activity.runOnUiThread(() -> showProgress(activity));
        }
        try
        {
            if (activity == null) {
                throw new InvalidInputException("Activity cannot be null");
            }
            checkChallengeParameters(challengeParameters);

            // Checked only after the timer is already running with this value; 4 is rejected, 5 is
            // accepted.
            if (timeOutMinutes < 5) {
                String errMsg = "Timeout parameter cannot be less than 5 minutes";
                SdkUtils.log(SdkLogger.Level.ERROR, errMsg, "Transaction", "checkTimeoutParam", 601, null);
                throw new InvalidInputException(errMsg);
            }
        } catch (InvalidInputException ex) {
            SdkUtils.log(SdkLogger.Level.ERROR, ex.getMessage(), "Transaction", "doChallenge", 213, ex);
            notifyTransactionClosed();
            callback.runtimeError(new RuntimeErrorEvent(ProtocolError.REQUIRED_DATA_MISSING,
                    ex.getMessage()));
            throw ex;
        }

        String acsSignedContent = challengeParameters.getAcsSignedContent();
        SdkUtils.log(SdkLogger.Level.DEBUG, "ACS signed content: " + acsSignedContent,
                "Transaction", "doChallenge", 222, null);

        String acsContent = null;
        try
        {

            // Crypto.parseJws gets the signed content and the DS CA certificate from
            // transactionCertificates and returns the payload text; its SdkRuntimeException is
            // reported as RECEIVED_MESSAGE_INVALID rather than as missing data.
            acsContent = Crypto.parseJws(acsSignedContent, transactionCertificates.getDsCaCertificate());
            SdkUtils.log(SdkLogger.Level.DEBUG, "ACS content: " + acsContent,
                    "Transaction", "doChallenge", 227, null);
        } catch (SdkRuntimeException ex) {
            SdkUtils.log(SdkLogger.Level.ERROR, null, "Transaction", "doChallenge", 229, ex);
            notifyTransactionClosed();
            callback.runtimeError(new RuntimeErrorEvent(ProtocolError.RECEIVED_MESSAGE_INVALID,
                    "JWS parse error"));
            throw ex;
        }

        try
        {
            JSONObject acsContentObj;
            try {
                // The payload must be a JSON object holding acsURL and acsEphemPubKey; a parse
                // failure becomes InvalidInputException so the outer catch reports it.
                acsContentObj = JSONObjectUtils.parse(acsContent);
            } catch (ParseException pe) {

                String errMsg = "acsContent is invalid";
                SdkUtils.log(SdkLogger.Level.ERROR, errMsg, "Transaction", "doChallenge", 242, pe);
                throw new InvalidInputException(errMsg);
            }

            // Stored in the field; every later CReq, cancel and error message is sent to this URL.
            acsUrl = (String) acsContentObj.get("acsURL");
            if (acsUrl == null) {
                String errMsg = "acsUrl is missing";
                SdkUtils.log(SdkLogger.Level.ERROR, errMsg, "Transaction", "doChallenge", 248, null);
                throw new InvalidInputException(errMsg);
            }

            // The key arrives as a nested JWK object and is parsed with nimbus ECKey into a Java
            // ECPublicKey; parse and conversion errors both become InvalidInputException.
            JSONObject acsPubKeyJwkMap = (JSONObject) acsContentObj.get("acsEphemPubKey");
            if (acsPubKeyJwkMap == null) {
                String errMsg = "No acsEphemPubKey was found";
                SdkUtils.log(SdkLogger.Level.ERROR, errMsg, "Transaction", "doChallenge", 265, null);
                throw new InvalidInputException(errMsg);
            }

            ECPublicKey acsPubKey;
            try
            {
                acsPubKey = ECKey
                        .parse(acsPubKeyJwkMap)
                        .toECPublicKey();
            }
            catch (ParseException | JOSEException ex)
            {
                String errMsg = "Unable to extract ACS public key";
                SdkUtils.log(SdkLogger.Level.ERROR, errMsg, "Transaction", "doChallenge", 260, ex);
                throw new InvalidInputException(errMsg);
            }

            try {
                // Combines the ACS public key with this transaction's ephemeral private key and
                // the reference number; a derivation failure is rewrapped so it is reported like
                // the other input errors.
                sharedSecret = Crypto
                        .generateECDHSecret(acsPubKey, (ECPrivateKey) ephemeralKeyPair.getPrivate(),
                                sdkReferenceNumber);
            } catch (SdkRuntimeException ex) {
                SdkUtils.log(SdkLogger.Level.ERROR, null, "Transaction", "doChallenge", 273, ex);
                throw new InvalidInputException(ex.getMessage());
            }
            // The ids are copied only after key agreement succeeded; checkChallengeParameters
            // already made sure neither is null.
            acsTransactionId = challengeParameters.getAcsTransactionID();
            threeDsServerTransactionId = challengeParameters.get3DSServerTransactionID();
        } catch (InvalidInputException ex) {

            // Every failure in this block, including wrapped parse and key errors, ends the
            // transaction with REQUIRED_DATA_MISSING.
            SdkUtils.log(SdkLogger.Level.ERROR, null, "Transaction", "doChallenge", 279, ex);
            notifyTransactionClosed();
            callback.runtimeError(new RuntimeErrorEvent(ProtocolError.REQUIRED_DATA_MISSING,
                    ex.getMessage()));
            throw ex;
        }

        // Built only now, when both server-side ids are known; processCReq, sendCancelToAcs,
        // onTimeout and handleProtocolException all depend on it.
        requestBuilder = new MessageFactory(threeDsServerTransactionId,
                acsTransactionId, sdkTransactionId, messageVersion);
        // The downloader is given the activity's cache directory path and screen density and
        // shares resourceCache with the ACS client.
        imageDownloader = new ImageDownloader(activity.getCacheDir().getPath(),
                activity.getResources().getDisplayMetrics().densityDpi,
                resourceCache);

        // Opening CReq: with uiType still null the data branch runs, so challengeDataEntry is set
        // to null and lastDataEntry is cleared. A CRes with a screen starts its activity before
        // this returns.
        processCReq(activity, null, ResendChallengeIndicator.NO, false, null);
        // The dialog stays up at least 2000 ms from its creation: if it was made 500 ms ago the
        // dismissal is posted 1500 ms later, and if 2500 ms ago it is posted with no delay.
        int sleepInterval = 2000;
        // Posted to the main looper because the dialog belongs to the UI thread while this method
        // may run elsewhere.
        Handler handler = new Handler(Looper.getMainLooper());
        long lifeTime = System.currentTimeMillis() - progressDialog.createdAt;
        handler.postDelayed(progressDialog::dismiss, lifeTime < sleepInterval ?
                sleepInterval - Math.abs(lifeTime)
                : 0);
    }

    /**
     * Marks the transaction closed, stops the image downloader and the timeout timer and removes
     * the registry entry. It runs only once per instance: a second call fails in checkNotClosed
     * with SdkRuntimeException before doing anything.
     */
    @Override
    public void close()
    {

        SdkUtils.log(SdkLogger.Level.DEBUG, "Closing transaction " + sdkTransactionId,
                "Transaction", "close", 522, null);

        checkNotClosed();
        // Set first, so any later checkNotClosed fails even while the cleanup below is still
        // running.
        closed.set(true);
        if (imageDownloader != null)
            try {
                // Errors from the downloader are caught here so the timer and the registry entry
                // are still handled.
                imageDownloader.executor.shutdown();
                imageDownloader.client.close();
            } catch (Exception ex) {
                SdkUtils.log(SdkLogger.Level.ERROR, "Error during closing image downloader", "ImageDownloader", "close", 148, ex);
            }
        if (timeoutTimer != null)
            timeoutTimer.cancel();

        // Undoes the TransactionRegistry.register done by processCReq before each challenge
        // screen.
        TransactionRegistry.unregister(sdkTransactionId);
    }

    /**
     * Guard used at the start of the public entry points; it throws SdkRuntimeException once
     * closed is set and otherwise does nothing.
     */
    public final void checkNotClosed() throws SdkRuntimeException
    {

        if (closed.get())
        {
            String err = "Transaction closed";
            SdkUtils.log(SdkLogger.Level.ERROR, err, "Transaction", "checkClosed", 608, null);
            throw new SdkRuntimeException(err);
        }
    }

    public final void startTimeoutTimer(int timeOutMinutes, final ChallengeStatusReceiver callback) {

        // Minutes become milliseconds in int arithmetic, 10 minutes giving 600000. The lambda
        // binds the callback argument rather than reading challengeCallback when the timer fires.
        timeoutTimer = new TransactionTimer(sdkTransactionId, timeOutMinutes * 60 * 1000, () -> onTimeout(callback));

        timeoutTimer.start();
    }

    /**
     * Checks, in order, the parameters object, the ACS transaction id, the 3DS Server transaction
     * id, the ACS reference number and the signed content; the first null one throws
     * InvalidInputException with its own message. Empty strings pass.
     */
    public final void checkChallengeParameters(ChallengeParameters challengeParameters) throws InvalidInputException
    {

        if (challengeParameters == null) {
            String errMsg = "Challenge parameters cannot be null";
            SdkUtils.log(SdkLogger.Level.ERROR, errMsg, "Transaction", "checkChallengeParametersParam", 578, null);
            throw new InvalidInputException(errMsg);
        }

        if (challengeParameters.getAcsTransactionID() == null) {
            String errMsg = "ACS transaction id cannot be null";
            SdkUtils.log(SdkLogger.Level.ERROR, errMsg, "Transaction", "checkChallengeParametersParam", 582, null);
            throw new InvalidInputException(errMsg);
        }

        if (challengeParameters.get3DSServerTransactionID() == null) {
            String errMsg = "3DS server transaction id cannot be null";
            SdkUtils.log(SdkLogger.Level.ERROR, errMsg, "Transaction", "checkChallengeParametersParam", 586, null);
            throw new InvalidInputException(errMsg);
        }

        if (challengeParameters.getAcsRefNumber() == null) {
            String errMsg = "ACS reference number cannot be null";
            SdkUtils.log(SdkLogger.Level.ERROR, errMsg, "Transaction", "checkChallengeParametersParam", 590, null);
            throw new InvalidInputException(errMsg);
        }

        if (challengeParameters.getAcsSignedContent() == null) {
            String errMsg = "ACS content cannot be null";
            SdkUtils.log(SdkLogger.Level.ERROR, errMsg, "Transaction", "checkChallengeParametersParam", 594, null);
            throw new InvalidInputException(errMsg);
        }
    }

    // ---- Callback from activity ----
    @Override
    public void onChallengeData(final Activity activity, final String challengeData,
                 final ResendChallengeIndicator resendChallenge,
                 final boolean oobContinue, final String whitelistingDataEntry)
    {
        // Moves the exchange off the caller's thread onto the shared SDK executor, since
        // processCReq does network I/O and may sleep; this method returns at once.
        SdkExecutors.executor.execute(() -> startChallengeSafely(activity, challengeData, resendChallenge, oobContinue,
                whitelistingDataEntry));
    }

    /**
     * Closes first so the timer is cancelled, then sends the cardholder-cancel CReq and notifies
     * the app. Any exception, including one from close on a closed transaction, is logged and
     * skips the remaining steps; no closed broadcast is sent on this path.
     */
    @Override
    public void onCancelled()
    {
        try
        {
            close();
            sendCancelToAcs();
            challengeCallback.cancelled();
        }
        catch (Exception ex)
        {
            SdkUtils.log(SdkLogger.Level.ERROR, "Error on cancelling transaction", "Transaction", "onCancelled", 620, ex);
        }
    }

    /**
     * Runs on the executor for each user submission. Any failure, a closed transaction included,
     * is reported as PERMANENT_SYSTEM_FAILURE.
     */
    private void startChallengeSafely(final Activity activity, final String challengeData,
                                      final ResendChallengeIndicator resendChallenge,
                                      final boolean oobContinue,
                                      final String whitelistingDataEntry)
    {

        try
        {
            checkNotClosed();
            processCReq(activity, challengeData, resendChallenge, oobContinue, whitelistingDataEntry);
        }
        catch (Exception ex)
        {
            challengeCallback.runtimeError(new RuntimeErrorEvent(ProtocolError.PERMANENT_SYSTEM_FAILURE,
                    ex.getMessage()));
        }
        finally
        {
            // The activity that sent the data is finished in every case, after processCReq may
            // already have started the next screen from it.
            activity.finish();
        }
    }

    /**
     * Builds one CReq from the user's input, sends it and acts on the reply: a final CRes
     * completes the transaction, any other starts the next challenge activity. Being synchronized
     * on this instance, an executor run and doChallenge never interleave the counter or the other
     * state. Send failures are reported in the catches below; cRes then stays null and the
     * transaction is closed.
     */
    public final synchronized void processCReq(Activity activity, final String challengeData,
                                          final ResendChallengeIndicator resendChallenge,
                                          final boolean oobContinue,
                                          final String whitelistingDataEntry)
    {
        // uiType is set only by createChallengeIntent, so null means no CRes has been shown yet.
        boolean startScreen = (uiType == null);
        CReq cReq = requestBuilder.createCReq();
        // Formatted before the increment below, so the first CReq carries "000" and the next
        // "001".
        cReq.setSdkCounterStoA(String.format("%03d", sdkCounter));

        // The opening request, every OOB request and a resend request take the data branch, so
        // challengeNoEntry is never set for them. A null or empty entry on any other screen is
        // sent as challengeNoEntry = Y.
        if ((challengeData != null && !challengeData.isEmpty()) || startScreen || uiType == UiType.OOB
                || resendChallenge == ResendChallengeIndicator.YES) {
            // A resend carries only the resend flag; any typed data is not sent with it.
            if (resendChallenge == ResendChallengeIndicator.YES) {
                cReq.setResendChallenge(resendChallenge);
            }
            else if (uiType == UiType.HTML) {
                // Data from HTML screens goes in challengeHTMLDataEntry instead of
                // challengeDataEntry.
                cReq.setChallengeHTMLDataEntry(challengeData);
            }
            else {

                lastDataEntry = challengeData;
                cReq.setChallengeDataEntry(challengeData);

            }
        }
        else
        {
            // The enum's string form is sent, not the enum itself.
            cReq.setChallengeNoEntry(ChallengeNoEntry.YES.toString());
        }

        // oobContinue is true only when requested and otherwise null rather than false.
        cReq.setOobContinue(oobContinue ? true : null);
        if (whitelistingDataEntry != null) {
            // The whitelisting entry is added whatever branch was taken above, but only when one
            // was given.
            cReq.setWhitelistingDataEntry(whitelistingDataEntry);
        }

        CRes cRes = null;
        long startSubmit = System.currentTimeMillis();
        // Incremented before sending, so a failed send still uses up the counter value.
        sdkCounter++;
        try
        {
            // Blocking network call to acsUrl with the shared secret passed along; each failure
            // type is handled by its own catch below.
            cRes = acsClient.sendChallengeRequest(acsUrl, cReq, sharedSecret);
            SdkUtils.logChallengeResponse(cRes, messageVersion, sdkTransactionId, acsTransactionId,
                    threeDsServerTransactionId, logSequence);

            SdkUtils.log(SdkLogger.Level.DEBUG, "", "Transaction", "processCReq", 447, null);
        }
        catch (ChallengeRuntimeException ex)
        {
            SdkUtils.log(SdkLogger.Level.ERROR, null, "Transaction", "handleChallengeRuntimeException", 460, ex);
            // A timeout is the only runtime error also reported back to the ACS as an
            // ErrorMessage; other runtime errors just wait out the progress dialog and then reach
            // the callback.
            if (ex.error == ProtocolError.TRANSACTION_TIMED_OUT) {
                ErrorMessage erro = requestBuilder.createErrorMessage(ProtocolError.TRANSACTION_TIMED_OUT,
                        "Transaction timed out", "Socket timout");
                acsClient.sendErrorMessage(acsUrl, erro);
                challengeCallback.runtimeError(new RuntimeErrorEvent(ProtocolError.TRANSACTION_TIMED_OUT,
                        "ACS server connection timeout"));
            } else {
                sleepForProgressDialog(System.currentTimeMillis());
                challengeCallback.runtimeError(new RuntimeErrorEvent(ex.error, ex.getMessage()));
            }
        }
        catch (AcsErrorException ex)
        {
            // The ACS answered with its own error, so nothing is sent back; its code, message and
            // detail reach the app as a protocolError.
            SdkUtils.log(SdkLogger.Level.ERROR, null, "Transaction", "handleChallengeAcsErrorException", 475, ex);
            sleepForProgressDialog(System.currentTimeMillis());
            ErrorMessageData transactionFailure = new ErrorMessageData(acsTransactionId,
                    ex.errorCode,
                    ex.getMessage(),
                    ex.detail);
            challengeCallback.protocolError(new ProtocolErrorEvent(sdkTransactionId, transactionFailure));
        }
        catch (ChallengeProtocolException ex)
        {
            // Protocol faults in the reply are reported to both the ACS and the app by
            // handleProtocolException.
            handleProtocolException(ex);
        }

        // Counted whether or not the exchange succeeded.
        logSequence++;

        // Null means a catch above already reported the failure; only closing the transaction
        // remains.
        if (cRes == null)
        {
            notifyTransactionClosed();
            return;
        }

        try
        {
            // isChallengeComplete throws for a missing or unknown indicator, which lands in the
            // ChallengeProtocolException catch below.
            if (isChallengeComplete(cRes)) {
                // Keeps progress visible at least 2000 ms from when the CReq was sent; a 600 ms
                // round trip adds a 1400 ms sleep.
                sleepForProgressDialog(startSubmit);
                TransactionStatus ts = parseTransStatus(cRes);
                // The completion event carries the parsed transStatus; parseTransStatus throws for
                // a bad value before the app is told anything.
                challengeCallback.completed(new CompletionEvent(sdkTransactionId, ts));
                notifyTransactionClosed();
                return;
            }

            Intent challengeView = createChallengeIntent(cRes, activity);
            // Registered under sdkTransactionId, the same id put in the intent, before the
            // activity starts; close removes the entry again.
            TransactionRegistry.register(sdkTransactionId, this);
            // The opening exchange skips this sleep; doChallenge schedules the dialog dismissal
            // itself after processCReq returns.
            if (!startScreen)
                sleepForProgressDialog(startSubmit);
            String msg = "Starting new challenge activity " + challengeView.getComponent().getClassName();
            SdkUtils.log(SdkLogger.Level.DEBUG, msg, "Transaction", "doChallengeExchange", 349, null);
            // Starts the next screen from the given activity; on the executor path that activity
            // is then finished by startChallengeSafely.
            activity.startActivity(challengeView);
            SdkUtils.log(SdkLogger.Level.DEBUG, "New activity started", "Transaction", "doChallengeExchange", 351, null);
        } catch (ChallengeProtocolException ex) {
            // Validation failures from createChallengeIntent or the status fields are sent to the
            // ACS and the app, then the transaction ends.
            SdkUtils.log(SdkLogger.Level.ERROR, null, "Transaction", "doChallengeExchange", 353, ex);
            handleProtocolException(ex);
            notifyTransactionClosed();
        } catch (Exception ex) {
            // Anything else, such as a failure while building the intent, is reported as
            // RECEIVED_MESSAGE_INVALID to both the ACS and the app.
            SdkUtils.log(SdkLogger.Level.ERROR, null, "Transaction", "doChallengeExchange", 357, ex);
            ErrorMessage erro = requestBuilder.createErrorMessage(ProtocolError.RECEIVED_MESSAGE_INVALID,
                    "Unknown error", ex.getMessage());
            acsClient.sendErrorMessage(acsUrl, erro);
            challengeCallback.runtimeError(new RuntimeErrorEvent(ProtocolError.RECEIVED_MESSAGE_INVALID,
                    "Unknown error: " + ex.getMessage()));
            notifyTransactionClosed();
        }
    }

    /**
     * Sends a CReq whose only payload is challengeCancel BY_CARDHOLDER, using and then bumping the
     * current counter value. Errors are only logged, so onCancelled still goes on to notify the
     * app when sending fails.
     */
    public final void sendCancelToAcs()
    {
        try
        {
            SdkUtils.log(SdkLogger.Level.DEBUG, "", "Transaction", "sendCancel2Acs", 641, null);
            CReq cReq = requestBuilder.createCReq();
            cReq.setSdkCounterStoA(String.format("%03d", sdkCounter));
            cReq.setChallengeCancel(ChallengeCancellation.BY_CARDHOLDER);
            sdkCounter++;

            acsClient.sendCancellation(acsUrl, cReq, sharedSecret);
        }
        catch (Exception ex)
        {
            SdkUtils.log(SdkLogger.Level.ERROR, "Error sending cancel CReq to ACS", "Transaction", "sendCancel2Acs", 649, ex);
        }
    }

    /**
     * Returns true only for the YES indicator; any other known value means another challenge
     * screen follows. Missing or blank gives REQUIRED_DATA_MISSING and an unknown value
     * DATA_FORMAT_INVALID, both naming challengeCompletionInd.
     */
    public final boolean isChallengeComplete(CRes cRes) throws ChallengeProtocolException
    {

        if (cRes.getChallengeCompletionInd() == null || cRes.getChallengeCompletionInd().trim().isEmpty())
        {
            throw new ChallengeProtocolException(ProtocolError.REQUIRED_DATA_MISSING,
                    "Required message element is missing", "challengeCompletionInd");
        }

        try
        {

            ChallengeCompletionIndicator cci = ChallengeCompletionIndicator.fromString(cRes.getChallengeCompletionInd());
            return (ChallengeCompletionIndicator.YES == cci);
        }
        catch (IllegalArgumentException ex)
        {

            throw new ChallengeProtocolException(ProtocolError.DATA_FORMAT_INVALID,
                    "Data element not in the required format", "challengeCompletionInd");
        }
    }

    /**
     * Same rules as isChallengeComplete applied to transStatus; processCReq calls it only once the
     * challenge is complete.
     */
    public final TransactionStatus parseTransStatus(CRes cRes) throws ChallengeProtocolException {

        if (cRes.getTransStatus() == null || cRes.getTransStatus().trim().isEmpty()) {
            throw new ChallengeProtocolException(ProtocolError.REQUIRED_DATA_MISSING,
                    "Required message element is missing", "transStatus");
        }

        try {

            return TransactionStatus.fromString(cRes.getTransStatus());
        } catch (IllegalArgumentException ex) {

            throw new ChallengeProtocolException(ProtocolError.DATA_FORMAT_INVALID,
                    "Data element not in the required format", "transStatus");
        }
    }

    /**
     * Closes the transaction and tells local listeners through a TRANSACTION_CLOSED_ACTION
     * broadcast carrying sdkTransactionId. close runs outside the try, so on an already-closed
     * transaction its SdkRuntimeException propagates and no broadcast is sent.
     */
    public final void notifyTransactionClosed()
    {

        close();
        try
        {
            Intent closedIntent = new Intent("ru.lorvimex.tds.sdk.transaction.TRANSACTION_CLOSED_ACTION");
            closedIntent.putExtra("sdkTransactionId", sdkTransactionId);
            // Only the broadcast is guarded; a failure there is logged and the transaction stays
            // closed.
            LocalBroadcastManager.getInstance(context).sendBroadcast(closedIntent);
            SdkUtils.log(SdkLogger.Level.INFO, "LocalBroadcastManager.sendBroadcast", "Transaction", "notifyTransactionClosed", 544, null);
        } catch (Exception ex) {
            SdkUtils.log(SdkLogger.Level.ERROR, null, "Transaction", "notifyTransactionClosed", 546, ex);
        }
    }

    /**
     * Runs when the timer expires: it ends the transaction, sends a TRANSACTION_TIMED_OUT
     * ErrorMessage to the ACS and calls timedout. Any exception, for example from close on an
     * already-closed transaction, is logged and skips the remaining steps.
     */
    private void onTimeout(ChallengeStatusReceiver callback)
    {
        try
        {
            notifyTransactionClosed();

            ErrorMessage erro = requestBuilder.createErrorMessage(ProtocolError.TRANSACTION_TIMED_OUT,
                    "Transaction timed out", "Transaction timeout expired");

            acsClient.sendErrorMessage(acsUrl, erro);
            callback.timedout();
        }
        catch (Exception ex)
        {
            SdkUtils.log(SdkLogger.Level.ERROR, "Error executing onTimeout action", "Transaction", "createTransactionTimeoutTimer", 561, ex);
        }
    }

    /**
     * Runs on the UI thread, posted by doChallenge with runOnUiThread. The cast holds because
     * getProgressView always builds an SdkProgressDialog.
     */
    private void showProgress(Activity activity){

        progressDialog = (SdkProgressDialog) getProgressView(activity);
        progressDialog.show();
    }

    /**
     * Turns a non-final CRes into an Intent for the activity of its UI type. It fetches the logos,
     * fixes or checks the UI type, checks the fields that type needs and the optional elements,
     * then copies the CRes fields into extras. Any broken rule throws ChallengeProtocolException
     * naming the element.
     */
    public final Intent createChallengeIntent(CRes cRes, final Activity activity) throws ChallengeProtocolException {

        if (cRes.getPsImage() != null) {
            imageDownloader.download(imageDownloader.selectUrl(cRes.getPsImage()), cRes.getSdkTransID(),
                    ImageDownloader.ImageType.PS_LOGO);
        }
        if (cRes.getIssuerImage() != null) {
            imageDownloader.download(imageDownloader.selectUrl(cRes.getIssuerImage()), cRes.getSdkTransID(),
                    ImageDownloader.ImageType.ISSUER_LOGO);
        }

        // wait for the logo files, at most 15 seconds each
        AsyncTask<Void, Void, String> issuerImageTask = null;
        if (cRes.getIssuerImage() != null) {
            issuerImageTask = imageDownloader.download(imageDownloader.selectUrl(cRes.getIssuerImage()),
                    cRes.getSdkTransID(), ImageDownloader.ImageType.ISSUER_LOGO);
        }
        String issuerLogoPath = null;
        if (issuerImageTask != null) {
            try {
                // Waits up to 15 seconds; a timeout or failure leaves the path null and the
                // issuerLogoPath extra is then null.
                issuerLogoPath = issuerImageTask.get(15L, TimeUnit.SECONDS);
            } catch (Exception ex) {
                SdkUtils.log(SdkLogger.Level.ERROR,
                        "Error downloading issuerImage for transaction " + cRes.getSdkTransID() + ": " + ex.getMessage(),
                        "ImageDownloader", "getIssuerImagePath", 95, ex);
                issuerLogoPath = null;
            }
        }

        AsyncTask<Void, Void, String> psImageTask = null;
        if (cRes.getPsImage() != null) {
            psImageTask = imageDownloader.download(imageDownloader.selectUrl(cRes.getPsImage()),
                    cRes.getSdkTransID(), ImageDownloader.ImageType.PS_LOGO);
        }
        String psLogoPath = null;
        if (psImageTask != null) {
            try {
                // Same wait for the PS logo; on failure psLogoPath keeps its null start value.
                psLogoPath = psImageTask.get(15L, TimeUnit.SECONDS);
            } catch (Exception ex) {
                SdkUtils.log(SdkLogger.Level.ERROR,
                        "Error downloading psImage for transaction " + cRes.getSdkTransID() + ": " + ex.getMessage(),
                        "ImageDownloader", "getPsImagePath", 82, ex);
            }
        }

        // The UI type is checked only after the logo waits, so a missing type still costs the
        // download time.
        if (cRes.getAcsUiType() == null || cRes.getAcsUiType().isEmpty()) {
            throw new ChallengeProtocolException(ProtocolError.REQUIRED_DATA_MISSING,
                    "Required message element is missing", "acsUiType");
        }

        try {

            // The first CRes fixes uiType; later ones must match it through UiType.matches, or the
            // change is rejected as DATA_FORMAT_INVALID.
            UiType newUiType = UiType.fromString(cRes.getAcsUiType());
            if (uiType != null) {

                if (!uiType.matches(newUiType)) {
                    throw new ChallengeProtocolException(ProtocolError.DATA_FORMAT_INVALID,
                            "UI type cannot be changed from during challenge process", "acsUiType");
                }
            } else {
                uiType = newUiType;
            }
        } catch (IllegalArgumentException ex) {

            throw new ChallengeProtocolException(ProtocolError.DATA_FORMAT_INVALID,
                    "Data element not in the required format", "acsUiType");
        }

        Class<?> challengeActivityClass;
        UiType uiTypeValue = null;
        try {
            // Parsed again into a local that drives the dispatch and extras below.
            uiTypeValue = UiType.fromString(cRes.getAcsUiType());
        } catch (IllegalArgumentException ex) {
            String msg = "Required message element is invalid";
            SdkUtils.log(SdkLogger.Level.ERROR, msg, "Transaction", "createChallengeActivityIntent", 379, null);
            throw new ChallengeProtocolException(ProtocolError.DATA_FORMAT_INVALID,
                    msg, "acsUiType");
        }

        Intent intent ;
        SdkUtils.log(SdkLogger.Level.INFO, "uiType:" + uiTypeValue.name(), "Transaction",
                "createChallengeActivityIntent", 385, null);

        // TEXT needs submitAuthenticationLabel. The combined check fires only when header, label
        // and text are all missing, and the three single checks then require each one, so all
        // three must be present.
        if (uiTypeValue == UiType.TEXT) {

            requireSubmitAuthenticationLabel(cRes);

            if ((cRes.getChallengeInfoHeader() == null || cRes.getChallengeInfoHeader().isEmpty())
                    && (cRes.getChallengeInfoLabel() == null || cRes.getChallengeInfoLabel().isEmpty())
                    && (cRes.getChallengeInfoText() == null || cRes.getChallengeInfoText().isEmpty())) {
                throw new ChallengeProtocolException(ProtocolError.REQUIRED_DATA_MISSING,
                        "Required message element is missing", "challengeInfoHeader, challengeInfoLabel, challengeInfoText");
            } else {
                requireChallengeInfoHeader(cRes);
                requireChallengeInfoText(cRes);
                requireChallengeInfoLabel(cRes);
            }

            challengeActivityClass = TextChallengeActivity.class;
        } else if (UiType.SINGLE_SELECT == uiTypeValue) {
            // Both select types need the label, header, text and info label plus a non-empty
            // challengeSelectInfo list.
            requireSelectInfo(cRes);
            challengeActivityClass = SingleSelectChallengeActivity.class;
        } else if (UiType.MULTI_SELECT == uiTypeValue) {
            requireSelectInfo(cRes);
            challengeActivityClass = MultiSelectChallengeActivity.class;
        } else if (UiType.OOB == uiTypeValue) {

            // OOB needs a non-empty oobContinueLabel, challengeInfoHeader and challengeInfoText.
            if (cRes.getOobContinueLabel() == null || cRes.getOobContinueLabel().isEmpty()) {
                throw new ChallengeProtocolException(ProtocolError.REQUIRED_DATA_MISSING,
                        "Required message element is missing", "oobContinueLabel");
            }

            requireChallengeInfoHeader(cRes);
            requireChallengeInfoText(cRes);

            if ((cRes.getChallengeInfoHeader() == null || cRes.getChallengeInfoHeader().isEmpty())
                    && (cRes.getChallengeInfoText() == null || cRes.getChallengeInfoText().isEmpty())) {
                throw new ChallengeProtocolException(ProtocolError.REQUIRED_DATA_MISSING,
                        "Required message element is missing", "challengeInfoHeader, challengeInfoText");
            }

            challengeActivityClass = OutOfBandChallengeActivity.class;
        } else if (UiType.HTML == uiTypeValue) {

            // HTML needs only a non-empty acsHTML.
            if (cRes.getAcsHTML() == null || cRes.getAcsHTML().isEmpty()) {
                throw new ChallengeProtocolException(ProtocolError.REQUIRED_DATA_MISSING,
                        "Required message element is missing", "acsHtml");
            }
            challengeActivityClass = HtmlChallengeActivity.class;
        } else {
            // Any other parsed type is refused here.
            throw new ChallengeProtocolException(ProtocolError.DATA_FORMAT_INVALID,
                    "Required message element is invalid", "acsUiType");
        }

        //challengeInfoTextIndicator
        if (cRes.getChallengeInfoTextIndicator() != null &&
                !"Y".equalsIgnoreCase(cRes.getChallengeInfoTextIndicator())
                && !"N".equalsIgnoreCase(cRes.getChallengeInfoTextIndicator()))
            throw new ChallengeProtocolException(ProtocolError.DATA_FORMAT_INVALID,
                    "Data element not in the required format", "challengeInfoTextIndicator");

        //resendInformationLabel
        if (cRes.getResendInformationLabel() != null &&
                 cRes.getResendInformationLabel().trim().isEmpty())
            throw new ChallengeProtocolException(ProtocolError.DATA_FORMAT_INVALID,
                    "Data element not in the required format", "resendInformationLabel");

        //acsHTMLRefresh
        if (cRes.getAcsHTMLRefresh() != null &&
                cRes.getAcsHTMLRefresh().trim().isEmpty())
            throw new ChallengeProtocolException(ProtocolError.DATA_FORMAT_INVALID,
                    "Data element not in the required format", "acsHTMLRefresh");

        //challengeAddInfo
        if (cRes.getChallengeAddInfo() != null &&
                cRes.getChallengeAddInfo().trim().isEmpty())
            throw new ChallengeProtocolException(ProtocolError.DATA_FORMAT_INVALID,
                    "Data element not in the required format", "challengeAddInfo");

        //messageExtension
        if (cRes.getMessageExtension() != null) {
            // Extensions, when present, must number from 1 to 10; each id and name may be at most
            // 64 chars, criticalityIndicator must be set, and the data values together may be at
            // most 8059 chars. Two values of 5000 and 3100 chars total 8100 and are refused.
            ArrayList<String> criticalExtensions = new ArrayList<>();
            if (cRes.getMessageExtension().isEmpty() || cRes.getMessageExtension().size() > 10)
                throw new ChallengeProtocolException(ProtocolError.DATA_FORMAT_INVALID,
                        "Data element not in the required format", "messagExtension");

            for (MessageExtension messageExtension: cRes.getMessageExtension()) {
                if (messageExtension.id.length() > 64) {
                    throw new ChallengeProtocolException(ProtocolError.DATA_FORMAT_INVALID,
                            "Data element not in the required format", "messagExtension.id");
                }
                if (messageExtension.name.length() > 64) {
                    throw new ChallengeProtocolException(ProtocolError.DATA_FORMAT_INVALID,
                            "Data element not in the required format", "messagExtension.name");
                }
                if (messageExtension.criticalityIndicator == null) {
                    throw new ChallengeProtocolException(ProtocolError.DATA_FORMAT_INVALID,
                            "Data element not in the required format", "messagExtension.criticalityIndicator");
                }
                // Critical ids are only collected here; once every entry passes the size checks,
                // any collected id fails the whole CRes.
                if (messageExtension.criticalityIndicator)
                    criticalExtensions.add(messageExtension.id);

                int length = 0;
                // Treats data as a map with String values; only the value lengths are summed, keys
                // are not counted.
                for (Map.Entry valuePair: (Set<Map.Entry>) ((Map) messageExtension.data).entrySet()) {
                    length += ((String) valuePair.getValue()).length();
                }
                if (length > 8059) {
                    throw new ChallengeProtocolException(ProtocolError.DATA_FORMAT_INVALID,
                            "Data element not in the required format", "messagExtension.data");
                }
            }
            // The detail lists every collected id through SdkUtils.listToString.
            if(!criticalExtensions.isEmpty()) {
                throw new ChallengeProtocolException(ProtocolError.CRITICAL_EXTENSION_NOT_RECOGNIZED,
                        "Critical message extension not recognized",
                        SdkUtils.listToString(criticalExtensions));
            }
        }

        // The common extras are added for every UI type, so ones a screen does not use may be
        // null.
        intent = new Intent(activity, challengeActivityClass);
        intent.putExtra("sdkTransactionId", sdkTransactionId);
        intent.putExtra("messageVersion", messageVersion);
        intent.putExtra("challengeInfoText", cRes.getChallengeInfoText());
        intent.putExtra("challengeInfoTextIndicator", cRes.getChallengeInfoTextIndicator());
        intent.putExtra("challengeInfoHeader", cRes.getChallengeInfoHeader());
        intent.putExtra("challengeInfoLabel", cRes.getChallengeInfoLabel());
        // OOB screens receive oobContinueLabel under the same submitAuthenticationLabel key.
        intent.putExtra("submitAuthenticationLabel",
                (UiType.OOB == uiTypeValue) ? cRes.getOobContinueLabel() : cRes.getSubmitAuthenticationLabel());
        // resendInformationLabel goes only to TEXT screens and the select list only to the two
        // select screens.
        if (UiType.TEXT == uiTypeValue) {
            intent.putExtra("resendInformationLabel", cRes.getResendInformationLabel());
        } else if (UiType.SINGLE_SELECT == uiTypeValue || UiType.MULTI_SELECT == uiTypeValue) {
            intent.putParcelableArrayListExtra("challengeSelectInfo", cRes.getChallengeSelectInfo());
        }

        intent.putExtra("whyInfoLabel", cRes.getWhyInfoLabel());
        intent.putExtra("whyInfoText", cRes.getWhyInfoText());
        intent.putExtra("whitelistingInfoText", cRes.getWhitelistingInfoText());
        intent.putExtra("expandInfoLabel", cRes.getExpandInfoLabel());
        intent.putExtra("expandInfoText", cRes.getExpandInfoText());
        intent.putExtra("issuerLogoPath", issuerLogoPath);
        intent.putExtra("psLogoPath", psLogoPath);
        intent.putExtra("acsHtml", cRes.getAcsHTML());
        intent.putExtra("acsHTMLRefresh", cRes.getAcsHTMLRefresh());
        intent.putExtra("challengeAddInfo", cRes.getChallengeAddInfo());
        // The app's uiCustomization travels with the intent as an extra.
        intent.putExtra("uiCustomization", uiCustomization);

        return intent;
    }

    /**
     * Checks in order the submit label, header, text, info label and then the select list; the
     * first missing one is named in the exception.
     */
    public final void requireSelectInfo(CRes cRes) throws ChallengeProtocolException
    {
        requireSubmitAuthenticationLabel(cRes);
        requireChallengeInfoHeader(cRes);
        requireChallengeInfoText(cRes);
        requireChallengeInfoLabel(cRes);
        if (cRes.getChallengeSelectInfo() == null || cRes.getChallengeSelectInfo().isEmpty())
        {
            throw new ChallengeProtocolException(ProtocolError.REQUIRED_DATA_MISSING,
                    "Required message element is missing", "challengeSelectInfo");
        }
    }

    /**
     * Each require method throws REQUIRED_DATA_MISSING naming its element when the value is null
     * or empty; a whitespace-only value passes.
     */
    public final void requireSubmitAuthenticationLabel(CRes cRes) throws ChallengeProtocolException
    {
        if (cRes.getSubmitAuthenticationLabel() == null || cRes.getSubmitAuthenticationLabel().isEmpty())
        {
            throw new ChallengeProtocolException(ProtocolError.REQUIRED_DATA_MISSING,
                    "Required message element is missing", "submitAuthenticationLabel");
        }
    }

    public final void requireChallengeInfoLabel(CRes cRes) throws ChallengeProtocolException
    {
        if (cRes.getChallengeInfoLabel() == null || cRes.getChallengeInfoLabel().isEmpty())
        {
            throw new ChallengeProtocolException(ProtocolError.REQUIRED_DATA_MISSING,
                    "Required message element is missing", "challengeInfoLabel");
        }
    }

    public final void requireChallengeInfoText(CRes cRes) throws ChallengeProtocolException
    {
        if (cRes.getChallengeInfoText() == null || cRes.getChallengeInfoText().isEmpty())
        {
            throw new ChallengeProtocolException(ProtocolError.REQUIRED_DATA_MISSING,
                    "Required message element is missing", "challengeInfoText");
        }
    }

    public final void requireChallengeInfoHeader(CRes cRes) throws ChallengeProtocolException
    {
        if (cRes.getChallengeInfoHeader() == null || cRes.getChallengeInfoHeader().isEmpty())
        {
            throw new ChallengeProtocolException(ProtocolError.REQUIRED_DATA_MISSING,
                    "Required message element is missing", "challengeInfoHeader");
        }
    }

    /**
     * Sends the matching ErrorMessage to the ACS, waits out the minimum progress time, then
     * reports the same code, message and detail to the app as protocolError. It does not close the
     * transaction; both callers in processCReq do that afterwards.
     */
    public final void handleProtocolException(ChallengeProtocolException ex)
    {

        SdkUtils.log(SdkLogger.Level.ERROR, null, "Transaction", "handleChallengeProtocolException", 483, ex);
        sleepForProgressDialog(System.currentTimeMillis());
        ErrorMessage erro = requestBuilder.createErrorMessage(ex.error,
                ex.getMessage(), ex.detail);
        acsClient.sendErrorMessage(acsUrl, erro);
        ErrorMessageData transactionFailure = new ErrorMessageData(acsTransactionId,
                ex.error.code,
                ex.getMessage(),
                ex.detail);
        challengeCallback.protocolError(new ProtocolErrorEvent(sdkTransactionId, transactionFailure));
    }

    /**
     * Keeps the progress display up at least 2000 ms after the given moment; an elapsed time of
     * 2000 ms or more means no sleep at all.
     */
    public final void sleepForProgressDialog(long timestamp) {

        // This is the time elapsed since the timestamp. Called with the current
        // time, it gives about 0 and the full 2000 ms sleep; 300 ms ago gives a 1700 ms sleep.
        long elapsed = new Date().getTime() - timestamp;

        if (elapsed < 2000) {
            SdkUtils.log(SdkLogger.Level.INFO, "Sleeping for progressDialog " + elapsed + " ms",
                    "Transaction", "sleepForProgressDialog", 497, null);
            try {
                // An interrupt just ends the sleep early and the caller carries on.
                Thread.sleep(2000 - Math.abs(elapsed));
            } catch (InterruptedException ex) {
            }
        }
    }

}
