/*
 * Runs Transaction.doChallenge end to end against a TdsHost acting as ACS and directory server. It
 * covers completion, cancellation, timeout, bad input, certificate and connection failures, and
 * CRes rule violations. Before each test, setUp builds a fresh activity and an initialized service
 * using the host's certificates. transaction() creates a 2.2.0 transaction for the EC directory
 * server, and parameters() asks a host for challenge parameters matching that transaction's AReq
 * and a UI type. A RecordingReceiver captures which callback ended the challenge. received()
 * fetches what the host got from this transaction, so each test checks both the app-side result
 * and the message the ACS received.
 */
package ru.lorvimex.tds.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import host.tds.RecordingReceiver;
import host.tds.TdsHost;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import ru.lorvimex.tds.sdk.crypto.TransactionCertificates;
import ru.lorvimex.tds.sdk.model.ResendChallengeIndicator;
import ru.lorvimex.tds.sdk.model.TransactionStatus;
import ru.lorvimex.tds.sdk.service.ConfigParameters;
import ru.lorvimex.tds.sdk.service.ThreeDS2Service;
import ru.lorvimex.tds.sdk.transaction.ChallengeParameters;
import ru.lorvimex.tds.sdk.transaction.Transaction;
import ru.lorvimex.tds.sdk.transaction.TransactionClosedReceiver;
import ru.lorvimex.tds.sdk.ui.activity.OutOfBandChallengeActivity;
import ru.lorvimex.tds.sdk.ui.customization.SdkUiCustomization;
import unnamed.InvalidInputException;
import unnamed.SdkRuntimeException;
import unnamed.TransactionRegistry;

/** Transaction.doChallenge and the exchange with the ACS stand-in, to each of its ends. */
@RunWith(RobolectricTestRunner.class)
public class TransactionChallengeTest {
    private static TdsHost host;
    /**
     * Filled by the logger from setUp as "level class message"; the unknown-CA test looks for the
     * Crypto error entry here.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private ThreeDS2Service service;
    private Activity activity;

    @BeforeClass
    public static void startHost() throws Exception {
        host = new TdsHost();
    }

    @AfterClass
    public static void stopHost() {
        host.close();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigParameters config = new ConfigParameters();
        config.addParam("common", "sdkAppId", "3f1b0a52-app");
        service = new ThreeDS2Service();
        service.initialize(activity.getApplicationContext(), config, "ru-RU", (SdkUiCustomization) null,
                (level, message, className, method, line, error) -> log.add(level + " " + className + " " + message));
        service.setCertificatesProvider(host.certificatesProvider());
    }

    private Transaction transaction() {
        return service.createTransaction(TdsHost.DS_EC, "2.2.0");
    }

    /**
     * Takes the ACS host as an argument so a test can obtain parameters from a host other than the
     * shared one.
     */
    private ChallengeParameters parameters(TdsHost acs, Transaction transaction, String uiType) throws Exception {
        return acs.challengeParameters(transaction.getAuthenticationRequestParameters(), uiType);
    }

    /**
     * Asks the host for a received message whose sdkTransID is this transaction's id and whose
     * given field equals value. The id check keeps messages from other transactions sent to the
     * shared host from matching.
     */
    private JsonNode received(Transaction transaction, String field, String value) throws InterruptedException {
        return host.awaitReceived(m -> transaction.sdkTransactionId.equals(m.path("sdkTransID").asText())
                && value.equals(m.path(field).asText()));
    }

    /**
     * Broadcasts sent asynchronously through LocalBroadcastManager are delivered on the main
     * looper, which Robolectric runs only when idled. This loop idles it and sleeps 50 ms per
     * round until done is set, giving up after 100 rounds, or about five seconds of sleep.
     */
    private static void idleUntil(AtomicBoolean done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void challengeShowsTheScreenThenCompletesAndBroadcastsTheClose() throws Exception {
        Transaction transaction = transaction();
        ChallengeParameters parameters = parameters(host, transaction, TdsHost.OOB);
        AtomicBoolean closed = new AtomicBoolean();
        // Registered before doChallenge and bound to this transaction's id, so closed is set by
        // the close broadcast for this transaction and not by others.
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                new TransactionClosedReceiver(transaction.sdkTransactionId, () -> closed.set(true)),
                new IntentFilter("ru.lorvimex.tds.sdk.transaction.TRANSACTION_CLOSED_ACTION"));
        RecordingReceiver receiver = new RecordingReceiver();

        // The last argument is the timeout. A value of 4 is refused in the short-timeout test, and
        // the timeout test expires the 5 by idling the looper for five minutes.
        transaction.doChallenge(activity, parameters, receiver, 5);

        // doChallenge starts the OOB screen with labels, texts, logo file paths and the
        // transaction id as extras. That id finds the same Transaction in TransactionRegistry.
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(OutOfBandChallengeActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("I have confirmed", screen.getStringExtra("submitAuthenticationLabel"));
        assertEquals("Confirm the purchase in your bank app.", screen.getStringExtra("challengeInfoText"));
        assertTrue(new File(screen.getStringExtra("issuerLogoPath")).length() > 0);
        assertTrue(new File(screen.getStringExtra("psLogoPath")).length() > 0);
        assertEquals(transaction, TransactionRegistry.get(screen.getStringExtra("sdkTransactionId")));
        // The first CReq carries counter 000 and the ACS transaction id from the parameters, and
        // has no challengeDataEntry.
        JsonNode first = received(transaction, "sdkCounterStoA", "000");
        assertEquals(parameters.getAcsTransactionID(), first.path("acsTransID").asText());
        assertTrue(first.path("challengeDataEntry").isMissingNode());

        // The host session is marked approved before the app continues, so the next CRes ends the
        // challenge with AUTH_SUCCESS.
        host.session(parameters.getAcsTransactionID()).oobApproved = true;
        // Continuing the OOB challenge sends a second CReq with counter 001 and oobContinue set,
        // as checked below.
        transaction.onChallengeData(activity, null, ResendChallengeIndicator.NO, true, null);

        assertEquals("completed", receiver.await());
        assertEquals(TransactionStatus.AUTH_SUCCESS, receiver.completion.getTransactionStatus());
        assertTrue(received(transaction, "sdkCounterStoA", "001").path("oobContinue").asBoolean());
        // After completion, the close broadcast for this transaction reaches the receiver, and the
        // transaction is gone from TransactionRegistry.
        idleUntil(closed);
        assertTrue(closed.get());
        assertNull(TransactionRegistry.get(transaction.sdkTransactionId));
    }

    @Test
    public void cancelSendsTheCancellationAndCloses() throws Exception {
        Transaction transaction = transaction();
        RecordingReceiver receiver = new RecordingReceiver();
        transaction.doChallenge(activity, parameters(host, transaction, TdsHost.TEXT), receiver, 5);

        // Cancelling reports cancelled, sends a CReq with challengeCancel 01 and closes the
        // transaction. After that, both getAuthenticationRequestParameters and a new doChallenge
        // on it throw SdkRuntimeException.
        transaction.onCancelled();

        assertEquals("cancelled", receiver.await());
        assertNotNull(received(transaction, "challengeCancel", "01"));
        assertThrows(SdkRuntimeException.class, transaction::getAuthenticationRequestParameters);
        assertThrows(SdkRuntimeException.class, () -> transaction.doChallenge(activity,
                parameters(host, service.createTransaction(TdsHost.DS_EC, "2.2.0"), TdsHost.TEXT), receiver, 5));
    }

    @Test
    public void timeoutTellsTheCallerAndTheAcs() throws Exception {
        Transaction transaction = transaction();
        RecordingReceiver receiver = new RecordingReceiver();
        transaction.doChallenge(activity, parameters(host, transaction, TdsHost.OOB), receiver, 5);

        // The challenge timeout runs on the main looper's clock, so advancing it five minutes
        // triggers it with no real wait. The receiver reports timedout, and the ACS gets an error
        // message with code 402.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));

        assertEquals("timedout", receiver.await());
        assertNotNull(received(transaction, "errorCode", "402"));
    }

    @Test
    public void missingParametersOrShortTimeoutAreRequiredDataMissing() throws Exception {
        Transaction noParameters = transaction();
        RecordingReceiver first = new RecordingReceiver();
        // Empty ChallengeParameters, and below a timeout of 4, are refused twice over: doChallenge
        // throws InvalidInputException and the receiver also gets a runtime error with code 201.
        assertThrows(InvalidInputException.class, () -> noParameters.doChallenge(activity, new ChallengeParameters(), first, 5));
        assertEquals("201", first.runtimeError.getErrorCode());

        Transaction shortTimeout = transaction();
        RecordingReceiver second = new RecordingReceiver();
        ChallengeParameters parameters = parameters(host, shortTimeout, TdsHost.TEXT);
        assertThrows(InvalidInputException.class, () -> shortTimeout.doChallenge(activity, parameters, second, 4));
        assertEquals("201", second.runtimeError.getErrorCode());
    }

    @Test
    public void signedContentFromAnUnknownCaIsInvalid() throws Exception {
        try (TdsHost stranger = new TdsHost()) {
            // The certificates pair the stranger's EC directory server certificate with the shared
            // host's CA certificate, so content the stranger signs does not verify. doChallenge
            // throws, the receiver gets runtime error 101, and the Crypto logger records the
            // failure.
            service.setCertificatesProvider(id -> new TransactionCertificates(stranger.dsEcCert, host.caCert));
            Transaction transaction = transaction();
            RecordingReceiver receiver = new RecordingReceiver();
            ChallengeParameters parameters = parameters(stranger, transaction, TdsHost.TEXT);

            assertThrows(SdkRuntimeException.class, () -> transaction.doChallenge(activity, parameters, receiver, 5));
            assertEquals("101", receiver.runtimeError.getErrorCode());
            assertTrue(log.contains("ERROR Crypto ACS certificate verification failed"));
        }
    }

    @Test
    public void noAcsListeningIsARuntimeError() throws Exception {
        // This host hands out certificates and parameters and is then closed, so the challenge
        // request finds nothing listening. The failure arrives through the receiver as runtime
        // error 405 rather than as an exception from doChallenge.
        TdsHost gone = new TdsHost();
        service.setCertificatesProvider(gone.certificatesProvider());
        Transaction transaction = transaction();
        ChallengeParameters parameters = parameters(gone, transaction, TdsHost.TEXT);
        gone.close();
        RecordingReceiver receiver = new RecordingReceiver();

        transaction.doChallenge(activity, parameters, receiver, 5);

        assertEquals("runtimeError", receiver.await());
        assertEquals("405", receiver.runtimeError.getErrorCode());
    }

    @Test
    public void acsErrorMessageIsAProtocolError() throws Exception {
        Transaction transaction = transaction();
        ChallengeParameters parameters = parameters(host, transaction, TdsHost.TEXT);
        // An ACS transaction id the host does not know makes it answer with an error message. The
        // SDK reports that as protocol error 301 carrying the host's description.
        parameters.setAcsTransactionID("not-an-acs-transaction");
        RecordingReceiver receiver = new RecordingReceiver();

        transaction.doChallenge(activity, parameters, receiver, 5);

        assertEquals("protocolError", receiver.await());
        assertEquals("301", receiver.protocolError.getErrorMessage().getErrorCode());
        assertEquals("Transaction ID not recognized", receiver.protocolError.getErrorMessage().getErrorDescription());
    }

    /**
     * Returns a CRes edit that appends count messageExtension entries, each with id extN, the
     * given criticality flag and a data value of length copies of x. withArray creates the array
     * when the CRes has none.
     */
    private static Consumer<ObjectNode> extensions(int count, boolean critical, int length) {
        return cRes -> {
            for (int i = 0; i < count; i++) {
                ObjectNode extension = cRes.withArray("messageExtension").addObject()
                        .put("id", "ext" + i).put("name", "Extension " + i).put("criticalityIndicator", critical);
                extension.putObject("data").put("value", "x".repeat(length));
            }
        };
    }

    @Test
    public void cResBreakingARuleIsAProtocolErrorAndAnErrorMessageToTheAcs() throws Exception {
        // Each key holds the expected error code and errorDetail separated by a space, so one loop
        // checks both the receiver and the ACS. A missing acsUiType gives 201, and one critical
        // extension gives 202 naming ext0. A bad indicator, a blank resend label, eleven
        // extensions or an 8060-character value each give 203.
        Map<String, Consumer<ObjectNode>> cases = Map.of(
                "201 acsUiType", cRes -> cRes.remove("acsUiType"),
                "203 challengeInfoTextIndicator", cRes -> cRes.put("challengeInfoTextIndicator", "X"),
                "203 resendInformationLabel", cRes -> cRes.put("resendInformationLabel", " "),
                "203 messagExtension", extensions(11, false, 1),
                "202 ext0", extensions(1, true, 1),
                "203 messagExtension.data", extensions(1, false, 8060));
        // Each case uses its own transaction and host session, so the cases stay independent
        // whatever order Map.of iterates in.
        for (Map.Entry<String, Consumer<ObjectNode>> rule : cases.entrySet()) {
            Transaction transaction = transaction();
            ChallengeParameters parameters = parameters(host, transaction, TdsHost.TEXT);
            // nextCResEdit alters the CRes the host sends for this session before it leaves, so
            // the SDK sees the broken message.
            host.session(parameters.getAcsTransactionID()).nextCResEdit = rule.getValue();
            RecordingReceiver receiver = new RecordingReceiver();

            transaction.doChallenge(activity, parameters, receiver, 5);

            assertEquals(rule.getKey(), "protocolError", receiver.await());
            String[] expected = rule.getKey().split(" ");
            assertEquals(rule.getKey(), expected[0], receiver.protocolError.getErrorMessage().getErrorCode());
            assertEquals(rule.getKey(), expected[1], receiver.protocolError.getErrorMessage().getErrorDetails());
            // The same code and detail must also reach the ACS as an error message for this
            // transaction.
            assertEquals(rule.getKey(), expected[1], received(transaction, "errorCode", expected[0]).path("errorDetail").asText());
        }
    }

    @Test
    public void uiTypeCannotChangeDuringTheChallenge() throws Exception {
        Transaction transaction = transaction();
        ChallengeParameters parameters = parameters(host, transaction, TdsHost.OOB);
        RecordingReceiver receiver = new RecordingReceiver();
        transaction.doChallenge(activity, parameters, receiver, 5);
        // The edited CRes reports TEXT although this challenge started as OOB. That change is
        // refused as 203 with errorDetail acsUiType, both to the receiver and to the ACS.
        host.session(parameters.getAcsTransactionID()).nextCResEdit = cRes -> cRes.put("acsUiType", TdsHost.TEXT);

        transaction.onChallengeData(activity, null, ResendChallengeIndicator.NO, true, null);

        assertEquals("protocolError", receiver.await());
        assertEquals("203", receiver.protocolError.getErrorMessage().getErrorCode());
        assertEquals("acsUiType", received(transaction, "errorCode", "203").path("errorDetail").asText());
    }
}
