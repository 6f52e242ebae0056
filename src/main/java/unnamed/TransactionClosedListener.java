package unnamed;

/** Told when the SDK transaction it listens for is closed. */
public interface TransactionClosedListener {
    void onTransactionClosed();
}
