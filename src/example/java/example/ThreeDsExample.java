package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.nimbusds.jose.JWEObject;

import host.tds.RecordingReceiver;
import host.tds.TdsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.lorvimex.tds.sdk.model.ResendChallengeIndicator;
import ru.lorvimex.tds.sdk.service.ConfigParameters;
import ru.lorvimex.tds.sdk.service.ThreeDS2Service;
import ru.lorvimex.tds.sdk.transaction.ChallengeParameters;
import ru.lorvimex.tds.sdk.transaction.Transaction;
import ru.lorvimex.tds.sdk.ui.customization.SdkUiCustomization;
import unnamed.AuthenticationRequestParametersApi;
import unnamed.SdkWarning;

/**
 * The 3DS SDK as the payment code uses it, against the directory server/ACS stand-in on 127.0.0.1: initialize,
 * transactions with EC and RSA directory server keys, the AReq parameters, then challenges from a host activity.
 * Until the screens are finished, the cardholder's answer is handed to the transaction as a screen hands it.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreeDsExample {

    @Test
    public void run() throws Exception {
        try (TdsHost host = new TdsHost()) {
            System.out.println("stand-in directory server and ACS at " + host.url());
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

            ConfigParameters config = new ConfigParameters();
            config.addParam("common", "sdkAppId", "8d3c4c2e-market");
            ThreeDS2Service service = new ThreeDS2Service();
            service.initialize(activity.getApplicationContext(), config, "ru-RU", (SdkUiCustomization) null, null);
            service.setCertificatesProvider(host.certificatesProvider());
            System.out.println("initialize(ru-RU): locale " + service.locale + ", SDK version '" + service.getSDKVersion() + "'");
            for (SdkWarning warning : service.getWarnings()) {
                System.out.println("  warning " + warning.getId() + " " + warning.getSeverity() + ": " + warning.getMessage());
            }

            for (String ds : new String[] {TdsHost.DS_EC, TdsHost.DS_RSA}) {
                Transaction transaction = service.createTransaction(ds, "2.2.0");
                String deviceData = transaction.getAuthenticationRequestParameters().getDeviceData();
                System.out.println("createTransaction(" + ds + ", 2.2.0): device data JWE "
                        + JWEObject.parse(deviceData).getHeader().toJSONObject());
                System.out.println("  the directory server decrypted: " + host.decryptDeviceData(deviceData, ds));
                transaction.close();
            }

            Transaction text = service.createTransaction(TdsHost.DS_EC, "2.2.0");
            AuthenticationRequestParametersApi areq = text.getAuthenticationRequestParameters();
            System.out.println("AReq parameters: sdkTransID " + areq.getSDKTransactionID() + ", sdkAppID " + areq.getSDKAppID()
                    + ", reference " + areq.getSDKReferenceNumber() + ", ephemeral key " + areq.getSDKEphemeralPublicKey());
            ChallengeParameters parameters = host.challengeParameters(areq, TdsHost.DS_EC, TdsHost.TEXT);
            System.out.println("3DS server: acsTransID " + parameters.getAcsTransactionID() + ", threeDSServerTransID "
                    + parameters.get3DSServerTransactionID() + ", acsSignedContent " + parameters.getAcsSignedContent().length() + " chars");
            RecordingReceiver textReceiver = new RecordingReceiver();
            text.doChallenge(activity, parameters, textReceiver, 5);
            printScreen(activity);
            System.out.println("cardholder enters a wrong code 000000");
            text.onChallengeData(activity, "000000", ResendChallengeIndicator.NO, false, null);
            awaitScreen(activity);
            String otp = host.session(parameters.getAcsTransactionID()).otp;
            System.out.println("cardholder enters the code from the SMS " + otp);
            text.onChallengeData(activity, otp, ResendChallengeIndicator.NO, false, null);
            textReceiver.await();
            System.out.println("receiver: " + textReceiver);

            Transaction oob = service.createTransaction(TdsHost.DS_RSA, "2.1.0");
            ChallengeParameters oobParameters = host.challengeParameters(oob.getAuthenticationRequestParameters(), TdsHost.DS_RSA, TdsHost.OOB);
            RecordingReceiver oobReceiver = new RecordingReceiver();
            oob.doChallenge(activity, oobParameters, oobReceiver, 5);
            printScreen(activity);
            System.out.println("cardholder confirms in the bank app, then presses the button");
            host.session(oobParameters.getAcsTransactionID()).oobApproved = true;
            oob.onChallengeData(activity, null, ResendChallengeIndicator.NO, true, null);
            oobReceiver.await();
            System.out.println("receiver: " + oobReceiver);

            System.out.println("the ACS received " + host.received.size() + " messages:");
            host.received.forEach(message -> System.out.println("  " + message));
        }
    }

    private static void awaitScreen(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) Thread.sleep(100);
        printScreen(activity);
    }

    private static void printScreen(Activity activity) {
        Intent screen = shadowOf(activity).getNextStartedActivity();
        System.out.println("screen " + screen.getComponent().getShortClassName() + ": header '" + screen.getStringExtra("challengeInfoHeader")
                + "', text '" + screen.getStringExtra("challengeInfoText") + "', label '" + screen.getStringExtra("challengeInfoLabel")
                + "', button '" + screen.getStringExtra("submitAuthenticationLabel") + "', logos " + screen.getStringExtra("issuerLogoPath")
                + ", " + screen.getStringExtra("psLogoPath"));
    }
}
