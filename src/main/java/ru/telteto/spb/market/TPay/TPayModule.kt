/*
 * Exposes startPayment to React Native as "TPayModule". It starts TPayActivity and settles the
 * JavaScript promise when that activity broadcasts its result. The promise sits in one field, so a
 * new call replaces any earlier promise that is still unsettled. The receiver registered at
 * construction reads that field on each "PaymentResult" broadcast.
 */
package ru.telteto.spb.market.TPay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class TPayModule (reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "TPayModule";
  }

  private var promise: Promise? = null;
  private val paymentResultReceiver = object : BroadcastReceiver() {
      override fun onReceive(contextArg: Context?, intent: Intent?) {
        val type = intent?.getStringExtra("type");
        when (type) {
          "success" -> promise?.resolve(false)
          "canceled" -> {
            val errorMessage = intent?.getStringExtra("errorMessage");
            promise?.reject("CANCELLED", errorMessage)
          }
          "error" -> {
            val errorMessage = intent?.getStringExtra("errorMessage");
            promise?.reject("ERROR", errorMessage)
          }
        }
      }
  }

  init {
    val filter = IntentFilter("PaymentResult");
    // Done in init so the receiver is in place before any startPayment call can lead to a
    // broadcast.
    LocalBroadcastManager.getInstance(reactContext).registerReceiver(paymentResultReceiver, filter);
  }


  @ReactMethod
  fun startPayment(id: String, sum: Double, tPaymentId: Double, promise: Promise) {
      // Stored before the activity starts so that the result broadcast can find it.
      this.promise = promise;
      val intent = Intent(reactApplicationContext, TPayActivity::class.java)
      // Needed because the activity is started from the application context, which is not an
      // activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      intent.putExtra("id", id)
      intent.putExtra("sum", sum)
      intent.putExtra("tPaymentId", tPaymentId)
      reactApplicationContext.startActivity(intent)
  }

}
