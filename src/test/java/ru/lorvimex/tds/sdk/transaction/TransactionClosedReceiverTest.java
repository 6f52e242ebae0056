/*
 * Checks TransactionClosedReceiver registered with LocalBroadcastManager for the
 * transaction-closed action. Its listener runs for a broadcast whose sdkTransactionId extra equals
 * the receiver's id, but not for a different id or a broadcast with no id. sendBroadcastSync
 * delivers before returning, so the counter can be read straight after each send. A blank id or a
 * null listener is refused at construction.
 */
package ru.lorvimex.tds.sdk.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import unnamed.InvalidInputException;

@RunWith(RobolectricTestRunner.class)
public class TransactionClosedReceiverTest {

    /**
     * The same action string TransactionChallengeTest listens for when a transaction closes.
     */
    private static final String ACTION = "ru.lorvimex.tds.sdk.transaction.TRANSACTION_CLOSED_ACTION";

    @Test
    public void firesForItsOwnTransactionOnly() {
        Context context = RuntimeEnvironment.getApplication();
        AtomicInteger closed = new AtomicInteger();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        broadcasts.registerReceiver(new TransactionClosedReceiver("tx-1", closed::incrementAndGet), new IntentFilter(ACTION));

        broadcasts.sendBroadcastSync(new Intent(ACTION).putExtra("sdkTransactionId", "tx-2"));
        broadcasts.sendBroadcastSync(new Intent(ACTION));
        assertEquals(0, closed.get());
        broadcasts.sendBroadcastSync(new Intent(ACTION).putExtra("sdkTransactionId", "tx-1"));
        assertEquals(1, closed.get());
    }

    @Test
    public void blankIdAndNullListenerAreRefused() {
        assertThrows(InvalidInputException.class, () -> new TransactionClosedReceiver("  ", () -> { }));
        assertThrows(InvalidInputException.class, () -> new TransactionClosedReceiver("tx-1", null));
    }
}
