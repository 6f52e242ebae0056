/*
 * Drives ThreeDS2Service through initialization and transaction creation against a TdsHost that
 * supplies directory server certificates and can decrypt what the SDK encrypts. Each test gets its
 * service from initialized(), which registers one sdkAppId, the locale and a logger that records
 * level, class and message into log, then installs the host's certificates provider. The tests
 * then read back the collected device data JSON, the warnings and the parsed locale. They also
 * check the AReq parameters of created transactions, the progress dialog's colour, the order
 * initialize and cleanup require, and which locale strings and message versions are accepted.
 */
package ru.lorvimex.tds.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.jwk.ECKey;

import host.tds.TdsHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.lorvimex.tds.sdk.service.ConfigParameters;
import ru.lorvimex.tds.sdk.service.ThreeDS2Service;
import ru.lorvimex.tds.sdk.transaction.Transaction;
import ru.lorvimex.tds.sdk.ui.customization.SdkProgressBarCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkUiCustomization;
import unnamed.AuthenticationRequestParametersApi;
import unnamed.InvalidInputException;
import unnamed.SdkAlreadyInitializedException;
import unnamed.SdkNotInitializedException;
import unnamed.SdkProgressDialog;

/** ThreeDS2Service: initialize, createTransaction and the AReq parameters, against the directory server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ThreeDsServiceTest {
    /**
     * Created once in startHost and closed in stopHost, so every test of the class shares the same
     * host and its certificates.
     */
    private static TdsHost host;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list, so appends from the logger and the stream checks in the tests do not
     * interfere with each other.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startHost() throws Exception {
        host = new TdsHost();
    }

    @AfterClass
    public static void stopHost() {
        host.close();
    }

    /**
     * Returns a service initialized with a single common/sdkAppId parameter, the given locale
     * string and no UI customization. The certificates provider is set afterwards from the host,
     * so createTransaction can encrypt device data for the host's EC and RSA directory servers.
     */
    private ThreeDS2Service initialized(String locale) {
        ConfigParameters config = new ConfigParameters();
        config.addParam("common", "sdkAppId", "3f1b0a52-app");
        ThreeDS2Service service = new ThreeDS2Service();
        service.initialize(context, config, locale, (SdkUiCustomization) null,
                (level, message, className, method, line, error) -> log.add(level + " " + className + " " + message));
        service.setCertificatesProvider(host.certificatesProvider());
        return service;
    }

    @Test
    public void initializeCollectsDeviceDataAndWarningsForTheLogger() throws Exception {
        ThreeDS2Service service = initialized("ru-RU");

        // The hyphenated tag "ru-RU" is parsed into language ru and country RU.
        assertEquals(new Locale("ru", "RU"), service.locale);
        assertTrue(service.getWarnings().stream().anyMatch(w -> w.getId().equals("SW02")));
        assertEquals("", service.getSDKVersion());
        // deviceDataJson holds the collected data as plain JSON. The platform name, the locale tag
        // and the configured sdkAppId sit under DD keys, RE codes sit under DPNA keys, and SW02 is
        // the first SW entry, matching getWarnings.
        JsonNode info = new ObjectMapper().readTree(service.deviceDataJson);
        assertEquals("1.4", info.path("DV").asText());
        assertEquals("Android", info.path("DD").path("C001").asText());
        assertEquals("ru-RU", info.path("DD").path("C005").asText());
        assertEquals("3f1b0a52-app", info.path("DD").path("C014").asText());
        assertEquals("RE02", info.path("DPNA").path("C007").asText());
        assertEquals("RE03", info.path("DPNA").path("C011").asText());
        assertEquals("RE04", info.path("DPNA").path("C015").asText());
        assertEquals("SW02", info.path("SW").get(0).asText());
        // Initialization logs the whole device data JSON at DEBUG and each warning at WARNING with
        // its id in the message, so the logger sees the same SW02 that getWarnings returns.
        assertTrue(log.stream().anyMatch(line -> line.startsWith("DEBUG ThreeDS2Service {\"DV\"")));
        assertTrue(log.stream().anyMatch(line -> line.startsWith("WARNING ThreeDS2Service warning: /HIGHSW02")));
    }

    @Test
    public void createTransactionEncryptsDeviceDataForEcAndRsaDirectoryServers() throws Exception {
        ThreeDS2Service service = initialized("en-US");
        // The same checks run for the EC and the RSA directory server. The JWE algorithm header is
        // "dir" for EC and RSA-OAEP-256 for RSA. Decrypting with the host must give JSON equal to
        // deviceDataJson, compared as trees so key order does not matter.
        for (String ds : new String[] {TdsHost.DS_EC, TdsHost.DS_RSA}) {
            AuthenticationRequestParametersApi areq = service.createTransaction(ds, "2.2.0").getAuthenticationRequestParameters();
            String alg = JWEObject.parse(areq.getDeviceData()).getHeader().getAlgorithm().getName();

            assertEquals(TdsHost.DS_EC.equals(ds) ? "dir" : "RSA-OAEP-256", alg);
            assertEquals(new ObjectMapper().readTree(service.deviceDataJson),
                    new ObjectMapper().readTree(host.decryptDeviceData(areq.getDeviceData(), ds)));
        }
    }

    @Test
    public void aReqParametersAndProgressView() throws Exception {
        ThreeDS2Service service = initialized("en-US");
        Transaction transaction = service.createTransaction(TdsHost.DS_EC, "2.1.0");
        AuthenticationRequestParametersApi areq = transaction.getAuthenticationRequestParameters();

        // The AReq parameters mirror the transaction: its sdkTransactionId, the configured
        // sdkAppId, the fixed reference number and the requested message version.
        assertEquals(transaction.sdkTransactionId, areq.getSDKTransactionID());
        assertEquals("3f1b0a52-app", areq.getSDKAppID());
        assertEquals("3DS_LOA_SDK_RILL_020100_00429", areq.getSDKReferenceNumber());
        assertEquals("2.1.0", ((ru.lorvimex.tds.sdk.transaction.AuthenticationRequestParameters) areq).getMessageVersion());
        // The ephemeral key is sent as a JWK that must carry no private part and must equal the
        // public half of the key pair the transaction keeps.
        ECKey key = ECKey.parse(areq.getSDKEphemeralPublicKey());
        assertFalse(key.isPrivate());
        assertEquals(transaction.ephemeralKeyPair.getPublic(), key.toECPublicKey());

        SdkUiCustomization ui = new SdkUiCustomization();
        SdkProgressBarCustomization bar = new SdkProgressBarCustomization();
        bar.setColor("#FF0000");
        ui.setProgressBarCustomization(bar);
        // The customization is assigned after initialization and is picked up by the transaction
        // created next, so that transaction's progress dialog uses the red bar colour.
        service.uiCustomization = ui;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkProgressDialog dialog = (SdkProgressDialog) service.createTransaction(TdsHost.DS_EC, "2.1.0").getProgressView(activity);
        dialog.show();
        android.widget.ProgressBar progress = dialog.findViewById(android.R.id.progress);
        // "#FF0000" becomes the ARGB int 0xFFFF0000, with alpha filled in as fully opaque, and is
        // applied as the progress bar's indeterminate tint.
        assertEquals(0xFFFF0000, progress.getIndeterminateTintList().getDefaultColor());
    }

    @Test
    public void initializeOnceAndNothingBeforeIt() {
        ThreeDS2Service service = new ThreeDS2Service();
        // Before initialize, getWarnings, getSDKVersion, cleanup and createTransaction each throw
        // SdkNotInitializedException.
        assertThrows(SdkNotInitializedException.class, service::getWarnings);
        assertThrows(SdkNotInitializedException.class, service::getSDKVersion);
        assertThrows(SdkNotInitializedException.class, () -> service.cleanup(context));
        assertThrows(SdkNotInitializedException.class, () -> service.createTransaction(TdsHost.DS_EC, "2.2.0"));

        ConfigParameters config = new ConfigParameters();
        // An empty ConfigParameters and a null logger are both accepted by initialize.
        service.initialize(context, config, "fr", (SdkUiCustomization) null, null);
        assertThrows(SdkAlreadyInitializedException.class,
                () -> service.initialize(context, config, "fr", (SdkUiCustomization) null, null));
        // cleanup returns the service to the uninitialized state: getWarnings throws again, and a
        // new initialize is allowed and collects warnings anew.
        service.cleanup(context);
        assertThrows(SdkNotInitializedException.class, service::getWarnings);
        service.initialize(context, config, "fr", (SdkUiCustomization) null, null);
        assertFalse(service.getWarnings().isEmpty());
    }

    @Test
    public void localeForms() {
        // A bare language, or a tag joined with a hyphen or an underscore, gives that locale. The
        // word "english" and null both fall back to the JVM default locale.
        assertEquals(new Locale("fr"), initialized("fr").locale);
        assertEquals(new Locale("en", "US"), initialized("en-US").locale);
        assertEquals(new Locale("en", "US"), initialized("en_US").locale);
        assertEquals(Locale.getDefault(), initialized("english").locale);
        assertEquals(Locale.getDefault(), initialized(null).locale);
    }

    @Test
    public void onlyMessageVersions210And220() {
        ThreeDS2Service service = initialized("en-US");
        // 2.1.0 and 2.2.0 are kept as the transaction's messageVersion, while 2.3.0 and null are
        // refused with InvalidInputException.
        assertEquals("2.1.0", service.createTransaction(TdsHost.DS_RSA, "2.1.0").messageVersion);
        assertEquals("2.2.0", service.createTransaction(TdsHost.DS_RSA, "2.2.0").messageVersion);
        assertThrows(InvalidInputException.class, () -> service.createTransaction(TdsHost.DS_RSA, "2.3.0"));
        assertThrows(InvalidInputException.class, () -> service.createTransaction(TdsHost.DS_RSA, null));
    }
}
