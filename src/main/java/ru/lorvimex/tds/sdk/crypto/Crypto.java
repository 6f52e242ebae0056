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

import unnamed.Am;
import unnamed.D40;
import unnamed.DA0;
import unnamed.Dy1;
import unnamed.G40;
import unnamed.H40;
import unnamed.HA0;
import unnamed.I81;
import unnamed.JA0;
import unnamed.Kh;
import unnamed.LA0;
import unnamed.NA0;
import unnamed.Oh;
import unnamed.PA0;
import unnamed.QA0;
import unnamed.RA0;
import unnamed.Vo2;
import unnamed.ZJ;
import unnamed.aL0;
import unnamed.b00;
import unnamed.c00;
import unnamed.cA0;
import unnamed.d80;
import unnamed.g80;
import unnamed.iq2;
import unnamed.mn1;
import unnamed.ni2;
import unnamed.qn1;
import unnamed.rE;
import unnamed.x5;

public class Crypto {

    static {
        Security.removeProvider("BC");
        Security.addProvider(Am.a());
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
     * @throws Dy1 в случае ошибки
     */
    public static String jweEncrypt(String data, ECPublicKey EC_ACS_PUBLIC_KEY, String EC_ACS_PARTY_INFO_data) throws Dy1 {
        try {
            RA0.e(data);
            /* Ephemeral keys generation */
            KeyPair ephemeralKeyPair = generateEphemeralKeyPairEc();
            SecretKey ecdhSecret     = generateECDHSecret(EC_ACS_PUBLIC_KEY, (ECPrivateKey) ephemeralKeyPair.getPrivate(), EC_ACS_PARTY_INFO_data);
            LA0 ephemeralPublicKeyJwk = new H40
                    .a(ZJ.d, (ECPublicKey) ephemeralKeyPair.getPublic())
                    .a();
            /* Header params */
            HA0 jweHeader = new HA0
                    .a(DA0.l, g80.e)
                    .i(H40.K(ephemeralPublicKeyJwk.s()))
                    .d();
            JA0 jweObject = new JA0(jweHeader, new I81(data));
            jweObject.h(new c00(ecdhSecret));
            return jweObject.F();
        } catch (Exception e) {
            iq2.e(aL0.a.ERROR, "Unable to encrypt data", "Crypto", "jweEncrypt", 178, e);
            throw new Dy1("Unable to encrypt data", e);
        }
    }

    public static String jweEncrypt(String sdkEncryptedData, RSAPublicKey publicKey) throws Dy1 {
        try {
            RA0 sdkEncryptedData1 = RA0.e(sdkEncryptedData);
            JA0 jweObject = new d80(new HA0(DA0.f, g80.e), sdkEncryptedData1);
            jweObject.h(new mn1(publicKey));
            return jweObject.F();
        } catch (Exception e) {
            iq2.e(aL0.a.ERROR, "Unable to encrypt data", "Crypto", "jweEncrypt", 156, e);
            throw new Dy1("Unable to encrypt data", e);
        }
    }

    public static void checkAcsCertificate(X509Certificate acsCertificate, X509Certificate rootACSCertificate) throws Dy1 {
        try {
            acsCertificate.checkValidity();
        } catch (CertificateExpiredException e) {
            String          msg = "ACS certificate expired";
            Dy1 exception = new Dy1(msg);
            iq2.e(aL0.a.ERROR, msg, "Crypto", "checkAcsCertificate", 100, e);
            throw exception;
        } catch (CertificateNotYetValidException e) {
            String          msg = "ACS certificate not yet valid";
            Dy1 exception = new Dy1(msg);
            iq2.e(aL0.a.ERROR, msg, "Crypto", "checkAcsCertificate", 103, e);
            throw exception;
        }
        try {
			/* Check cert chain */
			acsCertificate.verify(rootACSCertificate.getPublicKey());
        } catch (Exception e) {
            String          msg = "ACS certificate verification failed";
            Dy1 exception = new Dy1(msg);
            iq2.e(aL0.a.ERROR, msg, "Crypto", "checkAcsCertificate", 110, e);
            throw exception;
        }
    }

    /**
     * Конвертировать пару ключей в {@link LA0}.
     *
     * @param keyPair ключи
     *
     * @return представление пары
     *
     * @throws Dy1 в случае ошибки
     */
    public static LA0 convertKeyPairEcToJwk(KeyPair keyPair) throws Dy1 {
        try {
            return new H40
                    .a(ZJ.d, (ECPublicKey) keyPair.getPublic())
                    .b((ECPrivateKey) keyPair.getPrivate())
                    .a();
        } catch (Exception e) {
            iq2.e(aL0.a.ERROR, "Unable to convert key pair to JWK", "Crypto", "convertKeyPairEcToJwk", 202, e);
            throw new Dy1("Unable to convert key pair to JWK", e);
        }
    }

    public static String decryptJwe(String encryptedData, SecretKey secretKey) {
        try {
            JA0 jweObject = JA0.D(encryptedData);
            jweObject.f(new b00(secretKey));
            return jweObject.b().toString();
        } catch (ParseException | cA0 e) {
            String msg = "Error on parse JWE object";
            Dy1 exception = new Dy1(msg);
            iq2.e(aL0.a.ERROR, msg, "Crypto", "decryptJwe", 142, e);
            throw exception;
        }
    }

    public static String encryptJwe(String data, String iv, SecretKey secretKey, byte keyId) {
        try {
            HA0 jweHeader = new HA0.a(DA0.l, g80.e)
                    .m(iv)
                    .d();
            JA0 jweObject = new JA0(jweHeader, new I81(data));
            // IMPORTANT - secretKey must be 32 bytes (256 bits) length at least
            jweObject.h(new Vo2(Arrays.copyOfRange(secretKey.getEncoded(), 0, 32), keyId));
            return jweObject.F();
        } catch (cA0 e) {
            String msg = "Error on parse JWE object";
            Dy1 exception = new Dy1(msg);
            iq2.e(aL0.a.ERROR, msg, "Crypto", "encryptJwe", 131, e);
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
        try {
            SecretKey secret                = D40.a(EC_ACS_PUBLIC_KEY, EC_SDK_PRIVATE_KEY, null);
            rE   ecdhKeyDeriver = new rE("SHA-256");
            return ecdhKeyDeriver.j(
                    secret,
                    256,
                    rE.o(null),
                    rE.k(null),
                    rE.k(Oh.d(EC_ACS_PARTY_INFO_data)),
                    rE.m(256),
                    rE.n()
            );
        } catch (Exception e) {
            throw new Dy1("Unable to generate ECDH secret", e);
        }
    }

    public static KeyPair generateEphemeralKeyPairEc() throws Dy1 {
        ECGenParameterSpec ecGenParameterSpec = new ECGenParameterSpec(ZJ.d.d());
        KeyPairGenerator   keyPairGenerator;
        try {
            keyPairGenerator = KeyPairGenerator.getInstance("EC");
            keyPairGenerator.initialize(ecGenParameterSpec, new SecureRandom());
            return keyPairGenerator.generateKeyPair();
        } catch (Exception e) {
            iq2.e(aL0.a.ERROR, "Unable to generate ephemeral key pair", "Crypto", "generateEphemeralKeyPairEc", 191, e);
            throw new Dy1("Unable to generate ephemeral key pair", e);
        }
    }

    public static byte[] getGcmIv(byte lastByte, byte keyId) {
        byte[] arrIv = new byte[16];
        Arrays.fill(arrIv, lastByte);
        arrIv[15] = keyId;
        return arrIv;
    }

    public static byte[] getGcmIvAtoS(byte keyId) {
        return getGcmIv((byte) 0xFF, keyId);
    }

    public static byte[] getGcmIvStoA(byte keyId) {
        return getGcmIv((byte) 0x00, keyId);
    }

    public static String jwsValidateSignatureAndReturnBody(PA0 jwsObject) {
        try {
            x5         algorithm = jwsObject.i().j();
            List<Kh> certificateChain = jwsObject.i().h();
            QA0        verifier;
            if (algorithm.equals(NA0.n) || algorithm.equals(NA0.g)) {
                qn1 rsaSSAVerifier = new qn1((RSAPublicKey) ni2.a(certificateChain.get(0).a())
                        .getPublicKey());
                verifier = rsaSSAVerifier;
            } else if (algorithm.equals(NA0.j)) {
                G40 res = new G40((ECPublicKey) ni2.a(certificateChain.get(0).a())
                        .getPublicKey());
                verifier = res;
            } else {
                String          msg = "Unsupported algorithm: " + algorithm;
                Dy1 exception = new Dy1("Unsupported algorithm");
                iq2.e(aL0.a.ERROR, msg, "Crypto", "jwsValidateSignatureAndReturnBody", 240, null);
                throw exception;
            }
            verifier.a().c(Am.a());
            if (!jwsObject.s(verifier)) {
                String          msg = "JWS validation failed";
                Dy1 exception = new Dy1("JWS validation failed");
                iq2.e(aL0.a.ERROR, msg, "Crypto", "jwsValidateSignatureAndReturnBody", 246, null);
                throw exception;
            }
        } catch (cA0 e) {
            String          msg = "JWS validation error";
            Dy1 exception = new Dy1("JWS validation error");
            iq2.e(aL0.a.ERROR, msg, "Crypto", "jwsValidateSignatureAndReturnBody", 250, e);
            throw exception;
        }
        return jwsObject.b().toString();
    }

    public static String parseJws(String jws, X509Certificate rootACSCertificate) throws Dy1 {
        PA0 jwsObject;
        try {
            jwsObject = PA0.o(jws);
        } catch (ParseException e) {
            iq2.e(aL0.a.ERROR, "JWS parse error", "Crypto", "parseJws", 72, e);
            throw new Dy1("JWS parsing failed");
        }
        List<Kh> certificateChain    = jwsObject.i().h();
        /* Check that each cert in chain is signed by the next one */
        for (int i = 0; i < certificateChain.size() - 1; i++) {
            checkAcsCertificate(ni2.a(certificateChain.get(i).a()), ni2.a(certificateChain.get(i + 1).a()));
        }
        /* Get last cert from chain */
        Kh     jwsX5cLastCertificate = certificateChain.get(certificateChain.size() - 1);
        checkAcsCertificate(ni2.a(jwsX5cLastCertificate.a()), rootACSCertificate);
        return jwsValidateSignatureAndReturnBody(jwsObject);
    }
}
