// Stand-in for the 3DS directory server, the 3DS server's part of a challenge and the card issuer's ACS, on 127.0.0.1.
package host.tds;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.impl.ConcatKDF;
import com.nimbusds.jose.crypto.impl.ECDH;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.crypto.SecretKey;
import javax.imageio.ImageIO;

import ru.lorvimex.tds.sdk.crypto.CertificatesProvider;
import ru.lorvimex.tds.sdk.crypto.TransactionCertificates;
import ru.lorvimex.tds.sdk.transaction.ChallengeParameters;
import unnamed.AuthenticationRequestParametersApi;

/**
 * One small program on 127.0.0.1 in three parts. Directory server: its CA and device-info keys (EC and RSA), made
 * at run time, given to the SDK through a CertificatesProvider; it decrypts the device data of an AReq. 3DS server:
 * from the AReq parameters it makes the ChallengeParameters, with the ACS signed content (acsURL and both ephemeral
 * keys, signed PS256 with an x5c chain to its CA). ACS: it derives the same shared secret, decrypts and checks each
 * CReq and answers an encrypted CRes computed from the CReq and the session's challenge state. What it received is
 * kept for tests to read.
 */
public final class TdsHost implements AutoCloseable {
  public static final String DS_EC = "A000000991";
  public static final String DS_RSA = "A000000992";
  public static final String TEXT = "01", SINGLE_SELECT = "02", MULTI_SELECT = "03", OOB = "04", HTML = "05";

  /** One challenge as the ACS sees it. */
  public static final class Session {
    public final String acsTransID = UUID.randomUUID().toString();
    public final String threeDSServerTransID = UUID.randomUUID().toString();
    public final String sdkTransID;
    public final String uiType;
    final SecretKey key;
    int counter;
    boolean started;
    public int triesLeft = 3;
    /** The one-time code (text and HTML) or the option keys (select) it accepts: sent to the cardholder, never in a CRes. */
    public volatile String otp;
    public volatile Set<String> answer;
    /** Set when the cardholder confirms in the bank app (out-of-band). */
    public volatile boolean oobApproved;
    /** A test's own change to the next CRes, before it is encrypted. */
    public volatile Consumer<ObjectNode> nextCResEdit;

    Session(String sdkTransID, String uiType, SecretKey key) {
      this.sdkTransID = sdkTransID;
      this.uiType = uiType;
      this.key = key;
      newCode();
    }

    void newCode() {
      otp = String.format("%06d", RANDOM.nextInt(1_000_000));
      List<String> keys = new ArrayList<>(OPTIONS.keySet());
      Collections.shuffle(keys, RANDOM);
      answer = new HashSet<>(keys.subList(0, SINGLE_SELECT.equals(uiType) ? 1 : 1 + RANDOM.nextInt(keys.size())));
    }
  }

  private static final SecureRandom RANDOM = new SecureRandom();
  private static final Map<String, String> OPTIONS = Map.of("moscow", "Moscow", "kazan", "Kazan", "omsk", "Omsk");

  public final X509Certificate caCert, acsCert, dsEcCert, dsRsaCert;
  /** Every message the ACS received, decrypted. */
  public final List<JsonNode> received = new CopyOnWriteArrayList<>();
  private final KeyPair caKeys, acsKeys, dsEcKeys, dsRsaKeys;
  private final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private final ObjectMapper json = new ObjectMapper();
  private final HttpServer server;
  private final byte[] logo;

  public TdsHost() throws Exception {
    caKeys = keys("RSA");
    acsKeys = keys("RSA");
    dsEcKeys = keys("EC");
    dsRsaKeys = keys("RSA");
    caCert = certificate("CN=3DS stand-in CA", caKeys, caKeys, true);
    acsCert = certificate("CN=ACS stand-in", acsKeys, caKeys, false);
    dsEcCert = certificate("CN=DS stand-in EC", dsEcKeys, caKeys, false);
    dsRsaCert = certificate("CN=DS stand-in RSA", dsRsaKeys, caKeys, false);
    BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, 0x1E6FD9);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    logo = png.toByteArray();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/acs", this::acs);
    // Every image URL a CRes lists, whatever its density, gets this same 48 by 48 one-colour PNG,
    // so medium, high and extraHigh are identical, where those three names stand for separate
    // images in the 3DS standard.
    server.createContext("/logo/", exchange -> respond(exchange, "image/png", logo));
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** The directory servers' certificates: DS_EC has an EC device-info key, DS_RSA an RSA one. */
  public CertificatesProvider certificatesProvider() {
    return id -> new TransactionCertificates(DS_EC.equals(id) ? dsEcCert : dsRsaCert, caCert);
  }

  /** As the directory server: the device data of an AReq, decrypted with the server's device-info key. */
  public String decryptDeviceData(String jwe, String directoryServerId) throws Exception {
    JWEObject object = JWEObject.parse(jwe);
    if (DS_EC.equals(directoryServerId)) {
      ECPublicKey epk = ((ECKey) object.getHeader().getEphemeralPublicKey()).toECPublicKey();
      object.decrypt(new DirectDecrypter(kdf(ECDH.deriveSharedSecret(epk, dsEcKeys.getPrivate(), null), directoryServerId)));
    } else {
      object.decrypt(new RSADecrypter(dsRsaKeys.getPrivate()));
    }
    return object.getPayload().toString();
  }

  /**
   * As the 3DS server after an ARes asking for a challenge: the ACS opens a session of the given UI type and signs
   * its content for the SDK.
   */
  public ChallengeParameters challengeParameters(AuthenticationRequestParametersApi areq, String uiType)
      throws Exception {
    KeyPair ephemeral = keys("EC");
    ECKey sdkKey = ECKey.parse(areq.getSDKEphemeralPublicKey());
    SecretKey shared = kdf(ECDH.deriveSharedSecret(sdkKey.toECPublicKey(), ephemeral.getPrivate(), null),
        areq.getSDKReferenceNumber());
    Session session = new Session(areq.getSDKTransactionID(), uiType, shared);
    sessions.put(session.acsTransID, session);

    ObjectNode content = json.createObjectNode();
    content.put("acsURL", url() + "/acs");
    content.set("acsEphemPubKey", json.readTree(new ECKey.Builder(Curve.P_256, (ECPublicKey) ephemeral.getPublic()).build().toJSONString()));
    content.set("sdkEphemPubKey", json.readTree(sdkKey.toJSONString()));
    JWSObject jws = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.PS256)
        .x509CertChain(Arrays.asList(Base64.encode(acsCert.getEncoded()), Base64.encode(caCert.getEncoded()))).build(),
        new Payload(json.writeValueAsString(content)));
    jws.sign(new RSASSASigner(acsKeys.getPrivate()));

    ChallengeParameters parameters = new ChallengeParameters();
    parameters.set3DSServerTransactionID(session.threeDSServerTransID);
    parameters.setAcsTransactionID(session.acsTransID);
    parameters.setAcsRefNumber("3DS_LOA_ACS_STANDIN_020200_00001");
    parameters.setAcsSignedContent(jws.serialize());
    return parameters;
  }

  public Session session(String acsTransID) {
    return sessions.get(acsTransID);
  }

  /** The first received message that matches, waiting up to ten seconds for it. */
  public JsonNode awaitReceived(Predicate<JsonNode> match) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      for (JsonNode message : received) if (match.test(message)) return message;
      Thread.sleep(100);
    }
    return null;
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void acs(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String answer;
    try {
      if (body.startsWith("{")) {
        received.add(json.readTree(body));
        answer = "";
      } else {
        JWEObject jwe = JWEObject.parse(body);
        Session session = sessions.get(jwe.getHeader().getKeyID());
        if (session == null) {
          answer = error(null, "301", "Transaction ID not recognized", "acsTransID");
        } else {
          jwe.decrypt(new DirectDecrypter(session.key));
          ObjectNode cReq = (ObjectNode) json.readTree(jwe.getPayload().toString());
          received.add(cReq);
          answer = answer(session, cReq);
        }
      }
    } catch (Exception e) {
      // Any failure lands here and is answered as error 302, data decryption failure. That
      // includes a body that is not a compact JWE and a payload that is not JSON, for which the
      // EMV 3DS error codes have separate entries such as 101 and 203.
      answer = error(null, "302", "Data decryption failure", String.valueOf(e.getMessage()));
    }
    respond(exchange, "application/jose", answer.getBytes(StandardCharsets.UTF_8));
  }

  private synchronized String answer(Session s, ObjectNode cReq) throws Exception {
    // A wrong messageType is answered with 301, transaction ID not recognized, where the EMV 3DS
    // codes give 101, message received invalid. The messageVersion is never checked, so any
    // version is accepted and echoed, where an ACS that does not support it would answer 102.
    if (!"CReq".equals(cReq.path("messageType").asText()) || !s.sdkTransID.equals(cReq.path("sdkTransID").asText())
        || !s.threeDSServerTransID.equals(cReq.path("threeDSServerTransID").asText())) {
      return error(cReq, "301", "Transaction ID not recognized", "sdkTransID");
    }
    if (!String.format("%03d", s.counter).equals(cReq.path("sdkCounterStoA").asText())) {
      return error(cReq, "302", "Data decryption failure", "sdkCounterStoA");
    }
    s.counter++;
    ObjectNode cRes = json.createObjectNode();
    cRes.put("messageType", "CRes").put("messageVersion", cReq.path("messageVersion").asText())
        .put("threeDSServerTransID", s.threeDSServerTransID).put("acsTransID", s.acsTransID)
        .put("sdkTransID", s.sdkTransID).put("acsCounterAtoS", cReq.path("sdkCounterStoA").asText());
    if (cReq.has("challengeCancel")) {
      complete(s, cRes, "N");
    } else if (!s.started) {
      s.started = true;
      screen(s, cRes, null);
    } else if ("Y".equals(cReq.path("resendChallenge").asText())) {
      s.newCode();
      screen(s, cRes, "A new code has been sent.");
    } else if (correct(s, cReq)) {
      complete(s, cRes, "Y");
    } else if (--s.triesLeft == 0) {
      complete(s, cRes, "N");
    } else {
      screen(s, cRes, "That was not right. Tries left: " + s.triesLeft + ".");
    }
    Consumer<ObjectNode> edit = s.nextCResEdit;
    s.nextCResEdit = null;
    if (edit != null) edit.accept(cRes);
    JWEObject jwe = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256)
        .keyID(s.acsTransID).build(), new Payload(json.writeValueAsString(cRes)));
    jwe.encrypt(new DirectEncrypter(s.key));
    return jwe.serialize();
  }

  private boolean correct(Session s, JsonNode cReq) {
    switch (s.uiType) {
      case OOB:
        // Approval comes only from a test setting oobApproved on the session, which stands in for
        // the cardholder confirming in the bank app.
        return cReq.path("oobContinue").asBoolean() && s.oobApproved;
      case HTML:
        return ("otp=" + s.otp).equals(cReq.path("challengeHTMLDataEntry").asText());
      case TEXT:
        return s.otp.equals(cReq.path("challengeDataEntry").asText());
      default:
        return s.answer.equals(new HashSet<>(Arrays.asList(cReq.path("challengeDataEntry").asText().split(","))));
    }
  }

  private void complete(Session s, ObjectNode cRes, String transStatus) {
    cRes.put("challengeCompletionInd", "Y").put("transStatus", transStatus);
  }

  private void screen(Session s, ObjectNode cRes, String problem) {
    cRes.put("acsUiType", s.uiType).put("challengeCompletionInd", "N")
        .put("challengeInfoHeader", "Purchase confirmation").put("submitAuthenticationLabel", "Confirm");
    if (problem != null) cRes.put("challengeInfoTextIndicator", "Y");
    for (String name : new String[] {"issuerImage", "psImage"}) {
      cRes.putObject(name).put("medium", url() + "/logo/" + name + "-m.png").put("high", url() + "/logo/" + name + "-h.png")
          .put("extraHigh", url() + "/logo/" + name + "-xh.png");
    }
    switch (s.uiType) {
      case TEXT:
        cRes.put("challengeInfoLabel", "Code from the SMS").put("resendInformationLabel", "Send a new code")
            .put("challengeInfoText", problem != null ? problem : "We have sent a code to your phone.");
        break;
      case SINGLE_SELECT:
      case MULTI_SELECT:
        cRes.put("challengeInfoLabel", "Cities").put("challengeInfoText", problem != null ? problem
            : SINGLE_SELECT.equals(s.uiType) ? "Where did you last pay by card?" : "Where have you paid by card this month?");
        OPTIONS.forEach((key, value) -> cRes.withArray("challengeSelectInfo").addObject().put(key, value));
        break;
      case OOB:
        cRes.put("oobContinueLabel", "I have confirmed").put("challengeAddInfo", "The request is waiting in the bank app.")
            .put("challengeInfoText", problem != null ? problem : "Confirm the purchase in your bank app.");
        break;
      default:
        String form = "<html><body><p>" + (problem != null ? problem : "Enter the code from the SMS.") + "</p>"
            + "<form action=\"https://emv3ds/challenge\" method=\"get\"><input name=\"otp\"/>"
            + "<input type=\"submit\" value=\"Confirm\"/></form></body></html>";
        cRes.put("acsHTML", Base64URL.encode(form).toString());
    }
  }

  private String error(JsonNode cReq, String code, String description, String detail) throws IOException {
    ObjectNode error = json.createObjectNode();
    error.put("messageType", "Erro").put("messageVersion", cReq != null ? cReq.path("messageVersion").asText() : "2.2.0")
        .put("errorCode", code).put("errorComponent", "A").put("errorDescription", description)
        .put("errorDetail", detail).put("errorMessageType", "CReq");
    if (cReq != null) error.put("sdkTransID", cReq.path("sdkTransID").asText());
    return json.writeValueAsString(error);
  }

  private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static SecretKey kdf(SecretKey shared, String partyVInfo) throws Exception {
    return new ConcatKDF("SHA-256").deriveKey(shared, 256, ConcatKDF.encodeStringData(null),
        ConcatKDF.encodeDataWithLength((byte[]) null), ConcatKDF.encodeDataWithLength(Base64URL.encode(partyVInfo)),
        ConcatKDF.encodeIntData(256), ConcatKDF.encodeNoData());
  }

  private static KeyPair keys(String algorithm) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
    if ("EC".equals(algorithm)) generator.initialize(new ECGenParameterSpec("secp256r1"));
    else generator.initialize(2048);
    return generator.generateKeyPair();
  }

  private static X509Certificate certificate(String subject, KeyPair subjectKeys, KeyPair issuerKeys, boolean ca)
      throws Exception {
    long now = System.currentTimeMillis();
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(ca ? subject : "CN=3DS stand-in CA"),
        BigInteger.valueOf(RANDOM.nextInt(Integer.MAX_VALUE)), new Date(now - 60_000), new Date(now + 86_400_000L),
        new X500Name(subject), subjectKeys.getPublic());
    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
    return new JcaX509CertificateConverter().getCertificate(
        builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
  }

    /** Submits the HTML challenge's form as a browser would: the GET request for [url] goes to the web view's client. */
    public static boolean submitForm(WebView web, String url) {
        return web.getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }
}
