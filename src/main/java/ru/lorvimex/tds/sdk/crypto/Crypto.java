/*
 * Builds and checks the JOSE objects that the SDK exchanges with the ACS. Outgoing data is
 * encrypted either to an RSA key or, through jweEncrypt with an EC key, to a secret that
 * generateEphemeralKeyPairEc and generateECDHSecret derive, with the ephemeral public key carried
 * in the header. encryptJwe and decryptJwe instead use a shared secret key directly, with a
 * message counter. parseJws checks each certificate of the x5c chain of a signed message through
 * checkAcsCertificate up to a supplied root, then passes the object to
 * jwsValidateSignatureAndReturnBody for the signature check. Caught failures are rethrown as
 * SdkRuntimeException, in most methods after being logged.
 */
package ru.lorvimex.tds.sdk.crypto;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKey;

import com.nimbusds.jose.crypto.bc.BouncyCastleProviderSingleton;
import com.nimbusds.jose.crypto.impl.ECDH;
import com.nimbusds.jose.JWEAlgorithm;
import unnamed.SdkRuntimeException;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import unnamed.CReqEncrypter;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jose.EncryptionMethod;
import unnamed.SdkLogger;
import unnamed.SdkUtils;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.util.X509CertUtils;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.crypto.impl.ConcatKDF;
import com.nimbusds.jose.JWSAlgorithm;

public class Crypto {

    static {
        // Removing any provider already registered as "BC" makes the library's singleton the
        // registered instance. addProvider places it at the end of the preference list, so earlier
        // providers still win for algorithms they also supply.
        Security.removeProvider("BC");
        Security.addProvider(BouncyCastleProviderSingleton.getInstance());
    }

    /**
     * Зашифровать строку через ключ открытого ключа ACS
     *
     * @param data                   строка для шифрования
     * @param EC_ACS_PUBLIC_KEY      открытый ключ ACS
     * @param EC_ACS_PARTY_INFO_data данные стороны ACS для вывода ключа
     *
     * @return зашифрованная строка
     *
     * @throws SdkRuntimeException в случае ошибки
     */
    public static String jweEncrypt(String data, ECPublicKey EC_ACS_PUBLIC_KEY, String EC_ACS_PARTY_INFO_data) throws SdkRuntimeException {
        try {
            // The parsed claims are thrown away: parsing only rejects data that is not a JSON
            // claims object, and the catch turns that rejection into SdkRuntimeException.
            JWTClaimsSet.parse(data);
            /* Ephemeral keys generation */
            KeyPair ephemeralKeyPair = generateEphemeralKeyPairEc();
            // A fresh ephemeral key pair on each call, agreed with the ACS key, yields a 256-bit
            // key, which is the size A128CBC_HS256 needs (128 bits for HMAC-SHA-256 plus 128 for
            // AES-CBC).
            SecretKey ecdhSecret     = generateECDHSecret(EC_ACS_PUBLIC_KEY, (ECPrivateKey) ephemeralKeyPair.getPrivate(), EC_ACS_PARTY_INFO_data);
            // Only the ephemeral public half goes into the header, so the ACS can run the same
            // agreement with its own private key and reach the same secret.
            JWK ephemeralPublicKeyJwk = new ECKey
                    .Builder(Curve.P_256, (ECPublicKey) ephemeralKeyPair.getPublic())
                    .build();
            /* Header params */
            JWEHeader jweHeader = new JWEHeader
                    .Builder(JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256)
                    .ephemeralPublicKey(ECKey.parse(ephemeralPublicKeyJwk.toJSONObject()))
                    .build();
            // With alg dir the derived secret is itself the content key, so the serialized JWE has
            // an empty encrypted-key part.
            JWEObject jweObject = new JWEObject(jweHeader, new Payload(data));
            jweObject.encrypt(new DirectEncrypter(ecdhSecret));
            return jweObject.serialize();
        } catch (Exception e) {
            SdkUtils.log(SdkLogger.Level.ERROR, "Unable to encrypt data", "Crypto", "jweEncrypt", 178, e);
            throw new SdkRuntimeException("Unable to encrypt data", e);
        }
    }

    /**
     * Unlike the EC variant, this one builds the JWT from the parsed claims, and RSA-OAEP-256
     * wraps a random content key with the public key, so no shared secret is needed.
     */
    public static String jweEncrypt(String data, RSAPublicKey publicKey) throws SdkRuntimeException {
        try {
            JWTClaimsSet claimsSet = JWTClaimsSet.parse(data);
            JWEObject jweObject = new EncryptedJWT(new JWEHeader(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A128CBC_HS256), claimsSet);
            jweObject.encrypt(new RSAEncrypter(publicKey));
            return jweObject.serialize();
        } catch (Exception e) {
            SdkUtils.log(SdkLogger.Level.ERROR, "Unable to encrypt data", "Crypto", "jweEncrypt", 156, e);
            throw new SdkRuntimeException("Unable to encrypt data", e);
        }
    }

    /**
     * Validity is checked against the current time before the signature, so an expired certificate
     * is reported as expired whether or not its signature is good. The thrown exception carries
     * only the message; the cause goes only to the log.
     */
    public static void checkAcsCertificate(X509Certificate acsCertificate, X509Certificate rootACSCertificate) throws SdkRuntimeException {
        try {
            acsCertificate.checkValidity();
        } catch (CertificateExpiredException e) {
            String          msg = "ACS certificate expired";
            SdkRuntimeException exception = new SdkRuntimeException(msg);
            SdkUtils.log(SdkLogger.Level.ERROR, msg, "Crypto", "checkAcsCertificate", 100, e);
            throw exception;
        } catch (CertificateNotYetValidException e) {
            String          msg = "ACS certificate not yet valid";
            SdkRuntimeException exception = new SdkRuntimeException(msg);
            SdkUtils.log(SdkLogger.Level.ERROR, msg, "Crypto", "checkAcsCertificate", 103, e);
            throw exception;
        }
        // Verifying with the issuer's public key shows only that the issuer signed this
        // certificate; any failure, including a wrong key type, is reported as one verification
        // error.
        try {
			/* Check cert chain */
			acsCertificate.verify(rootACSCertificate.getPublicKey());
        } catch (Exception e) {
            String          msg = "ACS certificate verification failed";
            SdkRuntimeException exception = new SdkRuntimeException(msg);
            SdkUtils.log(SdkLogger.Level.ERROR, msg, "Crypto", "checkAcsCertificate", 110, e);
            throw exception;
        }
    }

    /**
     * Конвертировать пару ключей в {@link JWK}.
     *
     * @param keyPair ключи
     *
     * @return представление пары
     *
     * @throws SdkRuntimeException в случае ошибки
     */
    public static JWK convertKeyPairEcToJwk(KeyPair keyPair) throws SdkRuntimeException {
        // The key is always labelled P-256 whatever curve the keys use; keys that are not EC fail
        // the casts and come back as SdkRuntimeException.
        try {
            return new ECKey
                    .Builder(Curve.P_256, (ECPublicKey) keyPair.getPublic())
                    .privateKey((ECPrivateKey) keyPair.getPrivate())
                    .build();
        } catch (Exception e) {
            SdkUtils.log(SdkLogger.Level.ERROR, "Unable to convert key pair to JWK", "Crypto", "convertKeyPairEcToJwk", 202, e);
            throw new SdkRuntimeException("Unable to convert key pair to JWK", e);
        }
    }

    /**
     * Receiving side of direct encryption: the key is used as the content key, so it must match
     * the header's enc method. Parse and decryption failures give the same message; other runtime
     * errors are not caught.
     */
    public static String decryptJwe(String encryptedData, SecretKey secretKey) {
        try {
            JWEObject jweObject = JWEObject.parse(encryptedData);
            jweObject.decrypt(new DirectDecrypter(secretKey));
            return jweObject.getPayload().toString();
        } catch (ParseException | JOSEException e) {
            String msg = "Error on parse JWE object";
            SdkRuntimeException exception = new SdkRuntimeException(msg);
            SdkUtils.log(SdkLogger.Level.ERROR, msg, "Crypto", "decryptJwe", 142, e);
            throw exception;
        }
    }

    /**
     * The key id goes into the header beside alg dir and A128CBC_HS256, and the counter is handed
     * to CReqEncrypter together with the key.
     */
    public static String encryptJwe(String data, String keyId, SecretKey secretKey, byte counter) {
        try {
            JWEHeader jweHeader = new JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256)
                    .keyID(keyId)
                    .build();
            // Below, a key longer than 32 bytes is cut to its first 32, and copyOfRange pads a
            // shorter one with zero bytes.
            JWEObject jweObject = new JWEObject(jweHeader, new Payload(data));
            // IMPORTANT - secretKey must be 32 bytes (256 bits) length at least
            jweObject.encrypt(new CReqEncrypter(Arrays.copyOfRange(secretKey.getEncoded(), 0, 32), counter));
            return jweObject.serialize();
        } catch (JOSEException e) {
            String msg = "Error on parse JWE object";
            SdkRuntimeException exception = new SdkRuntimeException(msg);
            SdkUtils.log(SdkLogger.Level.ERROR, msg, "Crypto", "encryptJwe", 131, e);
            throw exception;
        }
    }

    /**
     * Generate secret ECDH.
     *
     * @param EC_ACS_PUBLIC_KEY      публичный ключ ACS
     * @param EC_SDK_PRIVATE_KEY     приватный ключ SDK
     * @param EC_ACS_PARTY_INFO_data данные стороны ACS для вывода ключа
     *
     * @return сикрет-ключ {@link SecretKey}
     */
    public static SecretKey generateECDHSecret(ECPublicKey EC_ACS_PUBLIC_KEY, ECPrivateKey EC_SDK_PRIVATE_KEY, String EC_ACS_PARTY_INFO_data) {
        // Raw ECDH gives the shared point's x coordinate, and ConcatKDF with SHA-256 turns it into
        // the key; for 256 output bits one SHA-256 round suffices (256 / 256 = 1).
        try {
            SecretKey secret                = ECDH.deriveSharedSecret(EC_ACS_PUBLIC_KEY, EC_SDK_PRIVATE_KEY, null);
            ConcatKDF   ecdhKeyDeriver = new ConcatKDF("SHA-256");
            // Fields in order: an empty algorithm id and an empty PartyUInfo (each just a zero
            // length prefix), PartyVInfo from the party-info string with a 4-byte length,
            // SuppPubInfo as the 32-bit value 256, and no SuppPrivInfo. Both sides must use the
            // same string and order, or the keys differ.
            return ecdhKeyDeriver.deriveKey(
                    secret,
                    256,
                    ConcatKDF.encodeStringData(null),
                    ConcatKDF.encodeDataWithLength((byte[]) null),
                    ConcatKDF.encodeDataWithLength(Base64URL.encode(EC_ACS_PARTY_INFO_data)),
                    ConcatKDF.encodeIntData(256),
                    ConcatKDF.encodeNoData()
            );
        } catch (Exception e) {
            // Unlike the other methods, this one wraps the failure without logging it, keeping the
            // cause.
            throw new SdkRuntimeException("Unable to generate ECDH secret", e);
        }
    }

    public static KeyPair generateEphemeralKeyPairEc() throws SdkRuntimeException {
        // P-256 matches the curve that jweEncrypt and convertKeyPairEcToJwk put in the JWK.
        ECGenParameterSpec ecGenParameterSpec = new ECGenParameterSpec(Curve.P_256.getStdName());
        KeyPairGenerator   keyPairGenerator;
        try {
            keyPairGenerator = KeyPairGenerator.getInstance("EC");
            // A new SecureRandom is used on each call; the "EC" generator comes from the first
            // registered provider that offers it.
            keyPairGenerator.initialize(ecGenParameterSpec, new SecureRandom());
            return keyPairGenerator.generateKeyPair();
        } catch (Exception e) {
            SdkUtils.log(SdkLogger.Level.ERROR, "Unable to generate ephemeral key pair", "Crypto", "generateEphemeralKeyPairEc", 191, e);
            throw new SdkRuntimeException("Unable to generate ephemeral key pair", e);
        }
    }

    /**
     * Builds a 16-byte IV in which every byte is fillByte except the last, which holds the
     * counter; for example, fill 0x00 and counter 5 give fifteen zero bytes followed by 0x05.
     */
    public static byte[] getGcmIv(byte fillByte, byte counter) {
        byte[] arrIv = new byte[16];
        Arrays.fill(arrIv, fillByte);
        arrIv[15] = counter;
        return arrIv;
    }

    /**
     * The fill byte sets the direction: 0xFF here and 0x00 in getGcmIvStoA, so the same counter
     * never gives the same IV in both directions.
     */
    public static byte[] getGcmIvAtoS(byte counter) {
        return getGcmIv((byte) 0xFF, counter);
    }

    public static byte[] getGcmIvStoA(byte counter) {
        return getGcmIv((byte) 0x00, counter);
    }

    /**
     * Takes the signing key from the first x5c certificate and does no chain check itself;
     * parseJws does that first. RS256 and PS256 need an RSA key, ES256 an EC key, and any other
     * algorithm is rejected. Only JOSEException is wrapped, so a missing x5c header or a key of
     * the wrong type escapes as a runtime exception.
     */
    public static String jwsValidateSignatureAndReturnBody(JWSObject jwsObject) {
        try {
            JWSAlgorithm         algorithm = jwsObject.getHeader().getAlgorithm();
            List<Base64> certificateChain = jwsObject.getHeader().getX509CertChain();
            JWSVerifier        verifier;
            if (algorithm.equals(JWSAlgorithm.PS256) || algorithm.equals(JWSAlgorithm.RS256)) {
                verifier = new RSASSAVerifier((RSAPublicKey) X509CertUtils.parse(certificateChain.get(0).decode())
                        .getPublicKey());
            } else if (algorithm.equals(JWSAlgorithm.ES256)) {
                verifier = new ECDSAVerifier((ECPublicKey) X509CertUtils.parse(certificateChain.get(0).decode())
                        .getPublicKey());
            } else {
                String          msg = "Unsupported algorithm: " + algorithm;
                SdkRuntimeException exception = new SdkRuntimeException("Unsupported algorithm");
                SdkUtils.log(SdkLogger.Level.ERROR, msg, "Crypto", "jwsValidateSignatureAndReturnBody", 240, null);
                throw exception;
            }
            // The verifier uses the Bouncy Castle instance that the static block registered.
            verifier.getJCAContext().setProvider(BouncyCastleProviderSingleton.getInstance());
            if (!jwsObject.verify(verifier)) {
                String          msg = "JWS validation failed";
                SdkRuntimeException exception = new SdkRuntimeException("JWS validation failed");
                SdkUtils.log(SdkLogger.Level.ERROR, msg, "Crypto", "jwsValidateSignatureAndReturnBody", 246, null);
                throw exception;
            }
        } catch (JOSEException e) {
            String          msg = "JWS validation error";
            SdkRuntimeException exception = new SdkRuntimeException("JWS validation error");
            SdkUtils.log(SdkLogger.Level.ERROR, msg, "Crypto", "jwsValidateSignatureAndReturnBody", 250, e);
            throw exception;
        }
        // Reached only after the signature has verified; the payload is returned as text.
        return jwsObject.getPayload().toString();
    }

    /**
     * Certificates are checked link by link before the signature, so the leaf key used for the
     * signature has been chained to rootACSCertificate. With three certificates: 0 is checked
     * against 1, 1 against 2, then 2 against the root. A single certificate is checked straight
     * against the root; an empty chain fails at get(-1), and a missing one fails with a null
     * pointer.
     */
    public static String parseJws(String jws, X509Certificate rootACSCertificate) throws SdkRuntimeException {
        JWSObject jwsObject;
        try {
            jwsObject = JWSObject.parse(jws);
        } catch (ParseException e) {
            SdkUtils.log(SdkLogger.Level.ERROR, "JWS parse error", "Crypto", "parseJws", 72, e);
            // The parse cause is only logged, not attached to the thrown exception.
            throw new SdkRuntimeException("JWS parsing failed");
        }
        List<Base64> certificateChain    = jwsObject.getHeader().getX509CertChain();
        /* Check that each cert in chain is signed by the next one */
        for (int i = 0; i < certificateChain.size() - 1; i++) {
            checkAcsCertificate(X509CertUtils.parse(certificateChain.get(i).decode()), X509CertUtils.parse(certificateChain.get(i + 1).decode()));
        }
        /* Get last cert from chain */
        Base64     jwsX5cLastCertificate = certificateChain.get(certificateChain.size() - 1);
        checkAcsCertificate(X509CertUtils.parse(jwsX5cLastCertificate.decode()), rootACSCertificate);
        return jwsValidateSignatureAndReturnBody(jwsObject);
    }
}
