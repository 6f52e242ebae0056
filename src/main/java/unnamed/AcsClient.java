/*
 * Carries a challenge exchange with the ACS over ResourceCache.post. sendChallengeRequest is
 * synchronous: it encrypts the CReq with the shared secret, posts it, decrypts the answer unless
 * it is plain JSON, and maps each kind of failure to a ProtocolError. sendErrorMessage and
 * sendCancellation post on SdkExecutors.executor instead and only log failures, so their callers
 * never learn whether the message arrived.
 */
package unnamed;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.crypto.SecretKey;

import ru.lorvimex.tds.sdk.crypto.Crypto;
import ru.lorvimex.tds.sdk.model.CReq;
import ru.lorvimex.tds.sdk.model.CRes;
import ru.lorvimex.tds.sdk.model.ErrorMessage;

/** Sends a transaction's messages to the ACS: CReqs as compact JWEs, ErrorMessages as JSON. */
public final class AcsClient {
    private final ResourceCache http;
    private final ObjectMapper mapper;

    public AcsClient(ResourceCache http, ObjectMapper mapper) {
        this.http = http;
        this.mapper = mapper;
    }

    /** Sends the CReq and returns the ACS's CRes once it is an encrypted CRes. */
    public CRes sendChallengeRequest(String acsUrl, CReq cReq, SecretKey sharedSecret)
            throws AcsErrorException, ChallengeProtocolException {
        String body;
        try {
            // Network failures surface as ChallengeRuntimeException, which must be unchecked
            // because the method does not declare it. A socket timeout is reported separately from
            // other I/O errors.
            body = http.post(acsUrl, "application/jose; charset=UTF-8", encrypt(cReq, sharedSecret));
        } catch (SocketTimeoutException ex) {
            throw new ChallengeRuntimeException(ProtocolError.TRANSACTION_TIMED_OUT, "ACS timed out", ex);
        } catch (IOException ex) {
            throw new ChallengeRuntimeException(ProtocolError.SYSTEM_CONNECTION_FAILURE,
                    "ACS connection failed: " + ex.getMessage(), ex);
        }
        // After trimming, a body that starts with "{" is taken as plain JSON, and anything else as
        // a compact JWE. So an ACS error sent as plain JSON still reaches the "Erro" check, while
        // a plain-JSON CRes is rejected below.
        boolean encrypted = !body.trim().startsWith("{");
        JsonNode message;
        try {
            message = mapper.readTree(encrypted ? Crypto.decryptJwe(body, sharedSecret) : body);
        } catch (SdkRuntimeException ex) {
            throw new ChallengeProtocolException(ProtocolError.DATA_DECRYPTION_FAILURE, "Data decryption failure", "CRes");
        } catch (IOException ex) {
            throw new ChallengeProtocolException(ProtocolError.RECEIVED_MESSAGE_INVALID, "Message is not valid JSON", "CRes");
        }
        // path gives a missing node for an absent field, and asText on that node yields an empty
        // string. A message without messageType therefore falls through to the invalid-message
        // error.
        String messageType = message.path("messageType").asText();
        if ("Erro".equals(messageType)) {
            throw new AcsErrorException(message.path("errorCode").asText(), message.path("errorDescription").asText(),
                    message.path("errorDetail").asText());
        }
        if (!encrypted || !"CRes".equals(messageType)) {
            throw new ChallengeProtocolException(ProtocolError.RECEIVED_MESSAGE_INVALID, "Message is not an encrypted CRes",
                    "messageType");
        }
        CRes cRes;
        try {
            // The mapping fails when a field does not fit its type in CRes, and the Jackson
            // message then becomes the error detail.
            cRes = mapper.treeToValue(message, CRes.class);
        } catch (IOException ex) {
            throw new ChallengeProtocolException(ProtocolError.DATA_FORMAT_INVALID, "Data element not in the required format",
                    ex.getMessage());
        }
        return cRes;
    }

    /** Sends the ErrorMessage without waiting for the ACS. */
    public void sendErrorMessage(String acsUrl, ErrorMessage errorMessage) {
        SdkExecutors.executor.execute(() -> {
            try {
                http.post(acsUrl, "application/json; charset=UTF-8", mapper.writeValueAsString(errorMessage));
            } catch (Exception ex) {
                SdkUtils.log(SdkLogger.Level.ERROR, "ErrorMessage not sent", "AcsClient", "sendErrorMessage", 0, ex);
            }
        });
    }

    /** Sends the cancellation CReq without waiting for the ACS. */
    public void sendCancellation(String acsUrl, CReq cReq, SecretKey sharedSecret) {
        SdkExecutors.executor.execute(() -> {
            try {
                http.post(acsUrl, "application/jose; charset=UTF-8", encrypt(cReq, sharedSecret));
            } catch (Exception ex) {
                SdkUtils.log(SdkLogger.Level.ERROR, "Cancellation not sent", "AcsClient", "sendCancellation", 0, ex);
            }
        });
    }

    private String encrypt(CReq cReq, SecretKey sharedSecret) throws IOException {
        // The ACS transaction ID and the CReq's counter both feed the encryption. The counter
        // string is parsed as a decimal number and narrowed to one byte, so "1" gives 1 and "256"
        // gives 0.
        return Crypto.encryptJwe(mapper.writeValueAsString(cReq), cReq.acsTransID, sharedSecret,
                (byte) Integer.parseInt(cReq.sdkCounterStoA));
    }
}
