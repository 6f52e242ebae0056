/*
 * Encrypts a CReq as a direct JWE, with the IV derived from the counter given at construction. The
 * key goes to DirectEncrypter and encrypt reads it back with getKey. Whatever enc the header
 * names, the content is always sealed with AES-CBC and HMAC.
 */
package unnamed;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWECryptoParts;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.impl.AAD;
import com.nimbusds.jose.crypto.impl.AESCBC;
import com.nimbusds.jose.crypto.impl.AuthenticatedCipherText;
import com.nimbusds.jose.util.Base64URL;

import ru.lorvimex.tds.sdk.crypto.Crypto;

/**
 * Direct A128CBC-HS256 encrypter for CReqs: the IV is not random but Crypto.getGcmIvStoA of the SDK counter, as
 * the challenge channel prescribes for the SDK-to-ACS direction.
 */
public final class CReqEncrypter extends DirectEncrypter {
    private final byte counter;

    public CReqEncrypter(byte[] key, byte counter) throws JOSEException {
        super(key);
        this.counter = counter;
    }

    @Override
    public JWECryptoParts encrypt(JWEHeader header, byte[] clearText) throws JOSEException {
        // Counter is final, so every encrypt on one instance uses the same IV; a new counter needs
        // a new encrypter.
        byte[] iv = Crypto.getGcmIvStoA(counter);
        AuthenticatedCipherText cipherText = AESCBC.encryptAuthenticated(getKey(), iv, clearText, AAD.compute(header),
                getJCAContext().getContentEncryptionProvider(), getJCAContext().getMACProvider());
        // Direct encryption carries no encrypted key, hence the null part.
        return new JWECryptoParts(header, null, Base64URL.encode(iv), Base64URL.encode(cipherText.getCipherText()),
                Base64URL.encode(cipherText.getAuthenticationTag()));
    }
}
