/*
 * Immutable pair of SDK transaction id and transaction status, set once at construction and read
 * back through the two getters.
 */
package unnamed;

import ru.lorvimex.tds.sdk.model.TransactionStatus;

/** A challenge the ACS completed, with its transaction status. */
public final class CompletionEvent {
    private final String sdkTransactionId;
    private final TransactionStatus transactionStatus;

    public CompletionEvent(String sdkTransactionId, TransactionStatus transactionStatus) {
        this.sdkTransactionId = sdkTransactionId;
        this.transactionStatus = transactionStatus;
    }

    public String getSDKTransactionID() {
        return sdkTransactionId;
    }

    public TransactionStatus getTransactionStatus() {
        return transactionStatus;
    }
}
