/*
 * Drives the 3DS SDK end to end under Robolectric against a local TdsHost that acts as both
 * directory server and ACS. The service is initialized and given the host's certificates provider.
 * It then makes transactions whose encrypted device data the host decrypts, and finally runs five
 * challenges through doChallenge. Each challenge screen that gets started is built by open, which
 * prints its visible views through print. Answers go in through the host's Session for that ACS
 * transaction, and a RecordingReceiver collects each outcome.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.nimbusds.jose.JWEObject;

import host.tds.RecordingReceiver;
import host.tds.TdsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import ru.lorvimex.tds.sdk.R;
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
 * Each challenge screen is opened as the transaction starts it, answered as a cardholder would, and submitted.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreeDsExample {

    @Test
    public void run() throws Exception {
        // Try-with-resources closes the host when the run ends, even if a step throws.
        try (TdsHost host = new TdsHost()) {
            System.out.println("stand-in directory server and ACS at " + host.url());
            // A plain Activity serves as the SDK's context and as the parent that doChallenge
            // starts its screens from; open reads those starts from its shadow.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

            ConfigParameters config = new ConfigParameters();
            config.addParam("common", "sdkAppId", "8d3c4c2e-market");
            ThreeDS2Service service = new ThreeDS2Service();
            service.initialize(activity.getApplicationContext(), config, "ru-RU", (SdkUiCustomization) null, null);
            // The SDK asks this provider for the certificates of each directory server id, both
            // the device data key and the CA for ACS chains, so all of them come from the host.
            service.setCertificatesProvider(host.certificatesProvider());
            System.out.println("initialize(ru-RU): locale " + service.locale + ", SDK version '" + service.getSDKVersion() + "'");
            for (SdkWarning warning : service.getWarnings()) {
                System.out.println("  warning " + warning.getId() + " " + warning.getSeverity() + ": " + warning.getMessage());
            }

            // Each directory server id runs once, one with an EC key and one with an RSA key. The
            // printed JWE header shows the algorithms chosen for each, and the host decrypts the
            // device data for that id.
            for (String ds : new String[] {TdsHost.DS_EC, TdsHost.DS_RSA}) {
                Transaction transaction = service.createTransaction(ds, "2.2.0");
                String deviceData = transaction.getAuthenticationRequestParameters().getDeviceData();
                System.out.println("createTransaction(" + ds + ", 2.2.0): device data JWE "
                        + JWEObject.parse(deviceData).getHeader().toJSONObject());
                System.out.println("  the directory server decrypted: " + host.decryptDeviceData(deviceData, ds));
                transaction.close();
            }

            // the five screens, each as the cardholder sees and answers it (out-of-band: RSA directory server key, 2.1.0)
            for (String uiType : new String[] {TdsHost.TEXT, TdsHost.SINGLE_SELECT, TdsHost.MULTI_SELECT, TdsHost.OOB, TdsHost.HTML}) {
                // Out-of-band pairs the RSA directory server with message version 2.1.0. For
                // example, OOB gives DS_RSA and "2.1.0", while TEXT gives DS_EC and "2.2.0".
                String ds = TdsHost.OOB.equals(uiType) ? TdsHost.DS_RSA : TdsHost.DS_EC;
                Transaction transaction = service.createTransaction(ds, TdsHost.OOB.equals(uiType) ? "2.1.0" : "2.2.0");
                AuthenticationRequestParametersApi areq = transaction.getAuthenticationRequestParameters();
                // The host answers the AReq as a 3DS server would, returning challenge parameters
                // for the requested UI type. Its session for that ACS transaction id holds the
                // right answer (otp or answer) and the out-of-band flag.
                ChallengeParameters challenge = host.challengeParameters(areq, uiType);
                System.out.println("AReq parameters: sdkTransID " + areq.getSDKTransactionID() + ", sdkAppID " + areq.getSDKAppID()
                        + ", reference " + areq.getSDKReferenceNumber()
                        + (TdsHost.TEXT.equals(uiType) ? ", ephemeral key " + areq.getSDKEphemeralPublicKey() : ""));
                System.out.println("3DS server: acsTransID " + challenge.getAcsTransactionID() + ", threeDSServerTransID "
                        + challenge.get3DSServerTransactionID() + ", acsSignedContent " + challenge.getAcsSignedContent().length() + " chars");
                TdsHost.Session session = host.session(challenge.getAcsTransactionID());
                RecordingReceiver receiver = new RecordingReceiver();
                System.out.println("doChallenge, acsUiType " + uiType + ":");
                // Starts the first challenge screen from activity; the receiver records the result
                // the transaction reports later.
                transaction.doChallenge(activity, challenge, receiver, 5);
                Activity screen = open(activity);
                switch (uiType) {
                    case TdsHost.TEXT:
                        // After the wrong code is submitted, a new screen is started from the
                        // current screen. That is why the next open reads the starts of screen,
                        // not of activity.
                        System.out.println("  cardholder types a wrong code 000000 and presses the button");
                        ((EditText) screen.findViewById(R.id.etChallengeData)).setText("000000");
                        screen.findViewById(R.id.btnSubmit).performClick();
                        screen = open(screen);
                        System.out.println("  cardholder types the code from the SMS " + session.otp);
                        ((EditText) screen.findViewById(R.id.etChallengeData)).setText(session.otp);
                        break;
                    case TdsHost.SINGLE_SELECT:
                    case TdsHost.MULTI_SELECT:
                        System.out.println("  cardholder picks " + session.answer);
                        // Each option view carries its key as its tag, so it is found by key from
                        // the decor view; every key in the session's answer gets checked.
                        for (String key : session.answer) ((CompoundButton) screen.getWindow().getDecorView().findViewWithTag(key)).setChecked(true);
                        break;
                    case TdsHost.OOB:
                        System.out.println("  cardholder confirms in the bank app");
                        // Out-of-band has no field to fill, so approval is set on the host session
                        // before the button press; the request that follows finds it already
                        // approved.
                        session.oobApproved = true;
                        break;
                    default:
                        System.out.println("  cardholder types " + session.otp + " in the form and submits it");
                        WebView web = screen.findViewById(R.id.webView);
                        // An HTML challenge is answered by submitting the form inside the WebView,
                        // with the otp in the URL, instead of a native button.
                        TdsHost.submitForm(web, "https://emv3ds/challenge?otp=" + session.otp);
                }
                if (!TdsHost.HTML.equals(uiType)) {
                    System.out.println("  presses '" + ((Button) screen.findViewById(R.id.btnSubmit)).getText() + "'");
                    screen.findViewById(R.id.btnSubmit).performClick();
                }
                // Shows whether the latest dialog, the progress view the SDK raises after submit,
                // is still up.
                System.out.println("  progress view showing: " + ShadowDialog.getLatestDialog().isShowing());
                // Blocks until the transaction hands its outcome to the receiver; the SDK
                // transaction id is printed only when that outcome is a completion event.
                receiver.await();
                System.out.println("  receiver: " + receiver + (receiver.completion != null
                        ? ", CompletionEvent sdkTransactionID " + receiver.completion.getSDKTransactionID() : ""));
            }

            // Lists every message the ACS side got over all five challenges, including the
            // rejected text code.
            System.out.println("the ACS received " + host.received.size() + " messages:");
            host.received.forEach(message -> System.out.println("  " + message));
        }
    }

    /** The screen the activity started next, opened under Robolectric; prints what it shows. */
    private static Activity open(Activity from) throws Exception {
        // Polls up to 100 times, 100 ms apart (about 10 s in all), because the start can come
        // after the SDK's exchange with the ACS. peek leaves the start queued.
        for (int i = 0; i < 100 && shadowOf(from).peekNextStartedActivity() == null; i++) Thread.sleep(100);
        // This call takes the start off the queue. If none came within the wait it returns null,
        // and the next line throws a NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class named by the intent's component is built with that intent, so the screen gets
        // the SDK's extras; setup takes it to resumed.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        System.out.println("  screen " + screen.getClass().getSimpleName() + ", toolbar '"
                + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle() + "' shows:");
        print(screen.findViewById(android.R.id.content));
        return screen;
    }

    /**
     * Walks the view tree depth-first in child order, printing one line per visible web view,
     * drawn image and non-empty text view.
     */
    private static void print(View view) {
        // A hidden view drops its whole subtree. Toolbars are skipped because open has already
        // printed their title.
        if (view.getVisibility() != View.VISIBLE || view instanceof Toolbar) return;
        // App resource ids have 0x7f as their top byte. Only those are looked up by name, so
        // framework and generated ids print an empty name instead of failing in
        // getResourceEntryName.
        String id = (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof WebView) {
            // WebView is tested first because it is also a ViewGroup. The shadow returns the HTML
            // last given to loadDataWithBaseURL.
            System.out.println("    " + id + ": " + shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println("    " + id + ": logo " + ((ImageView) view).getDrawable().getIntrinsicWidth() + " px wide");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Buttons and check boxes are TextViews, so they land here. A tag is the select
            // option's key, and a start compound drawable is marked as an indicator.
            System.out.println("    " + id + (view.getTag() != null ? " tag " + view.getTag() : "")
                    + (((TextView) view).getCompoundDrawablesRelative()[0] != null ? " (indicator)" : "") + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Only groups reach this branch; an empty text view or an image view without a
            // drawable prints nothing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
