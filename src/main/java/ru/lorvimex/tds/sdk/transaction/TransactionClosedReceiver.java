/*
 * Broadcast receiver bound to one SDK transaction. Its constructor rejects a blank id or a null
 * listener, logging and throwing InvalidInputException. onReceive calls the listener only when the
 * broadcast's sdkTransactionId extra equals that id.
 */
package ru.lorvimex.tds.sdk.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.InvalidInputException;
import unnamed.SdkLogger;
import unnamed.SdkUtils;
import unnamed.TransactionClosedListener;

public class TransactionClosedReceiver extends BroadcastReceiver {
	
	public final String sdkTransactionId;
	public final TransactionClosedListener transactionClosedListener;

	public final void checkTransactionClosedListener(TransactionClosedListener listener) {

		if(listener == null) {
			
			final String message = "Transaction closed listener cannot be null";
			
			SdkUtils.log(SdkLogger.Level.ERROR, message, "TransactionClosedReceiver", "checkTransactionClosedListener", 42, null);
			throw new InvalidInputException(message);
		}
	}
	
	public final void checkTransactionId(String transactionId) {

		// Whitespace-only ids fail too, since trim leaves them empty; for example "  " is rejected
		// just like null.
		if(transactionId == null || transactionId.trim().isEmpty()) {
			
			final String message = "SDK transaction id is null or empty";
			
			SdkUtils.log(SdkLogger.Level.ERROR, message, "TransactionClosedReceiver", "checkTransactionId", 36, null);
			throw new InvalidInputException(message);
		}
	}
	
	public TransactionClosedReceiver(String sdkTransactionId, TransactionClosedListener transactionClosedListener) {
		super();
		// Validation runs before the final fields are assigned, so a constructed receiver always
		// holds a non-blank id and a listener.
		checkTransactionId(sdkTransactionId);
		checkTransactionClosedListener(transactionClosedListener);

		this.sdkTransactionId = sdkTransactionId;
		this.transactionClosedListener = transactionClosedListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		SdkUtils.log(SdkLogger.Level.DEBUG, "", "TransactionClosedReceiver", "onReceive", 50, null);
		
		final String receivedTransactionId = intent.getStringExtra("sdkTransactionId");
		
		// Calling equals on the stored id tolerates a missing extra: null gives false, and the
		// listener is not called.
		if (this.sdkTransactionId.equals(receivedTransactionId)) {
			transactionClosedListener.onTransactionClosed();
		}
	}

}
