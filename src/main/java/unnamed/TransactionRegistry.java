/*
 * A static map from SDK transaction id to Transaction, so code that holds only the id can find the
 * transaction. ConcurrentHashMap rejects a null id or transaction. Registering an id again
 * replaces the earlier entry, and get returns null once the id is unregistered.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.lorvimex.tds.sdk.transaction.Transaction;

/** The transactions whose challenge screens are open, by SDK transaction id. */
public final class TransactionRegistry {
    private static final Map<String, Transaction> transactions = new ConcurrentHashMap<>();

    private TransactionRegistry() {
    }

    public static void register(String sdkTransactionId, Transaction transaction) {
        transactions.put(sdkTransactionId, transaction);
    }

    public static void unregister(String sdkTransactionId) {
        transactions.remove(sdkTransactionId);
    }

    public static Transaction get(String sdkTransactionId) {
        return transactions.get(sdkTransactionId);
    }
}
