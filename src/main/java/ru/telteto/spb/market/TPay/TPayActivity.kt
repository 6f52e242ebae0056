/*
 * Runs one Tpay payment for an order passed in through intent extras and reports how it ended as a
 * local broadcast. onCreate builds PaymentOptions from the extras, fetches terminal info and, when
 * a Tpay version comes back, starts the Tpay flow through a launcher registered at construction.
 * handlePaymentResult turns the launcher's result into a "PaymentResult" broadcast and then
 * finishes the activity.
 */
package ru.telteto.spb.market.TPay

import android.content.Intent
import android.os.Bundle
import ru.tinkoff.acquiring.sdk.models.options.screen.PaymentOptions
import ru.tinkoff.acquiring.sdk.redesign.tpay.TpayLauncher
import androidx.appcompat.app.AppCompatActivity
import unnamed.AcquiringConfig
import unnamed.AcquiringLogger
import unnamed.AcquiringLogging
import unnamed.TerminalInfoFetcher
import unnamed.TpayPayment
import unnamed.TpayVersion
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import unnamed.Money

class TPayActivity : AppCompatActivity() {
  private val terminalKey = AcquiringConfig.terminalKey;
  private val publicKey = AcquiringConfig.publicKey;
  /**
   * Registered as a field initializer, so registration happens before the activity is started,
   * which registerForActivityResult requires.
   */
  private val paymentLauncher = registerForActivityResult(TpayPayment.contract, ::handlePaymentResult);

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState);
    val terminalInfoFetcher = TerminalInfoFetcher(this, terminalKey, publicKey);
    // Without an "id" extra no payment is set up, nothing is launched and the activity stays open.
    val id = intent.getStringExtra("id");
    val sum = intent.getDoubleExtra("sum", 0.0);
    // Arrives as a double and is truncated by toLong below, so 12345.0 becomes 12345 and a missing
    // extra becomes 0.
    val tPaymentId = intent.getDoubleExtra("tPaymentId", 0.0);
    if (id != null) {
      AcquiringLogging.setLogger(AcquiringLogger());
      val paymentOptions = PaymentOptions().setOptions {
         setTerminalParams(this@TPayActivity.terminalKey, this@TPayActivity.publicKey);
         orderOptions {
           orderId = id;
           // The label puts paymentId on the receiver of the setOptions block, not on the
           // orderOptions receiver.
           this@setOptions.paymentId = tPaymentId.toLong();
           amount = Money.ofRubles(sum);
         };
      };
      terminalInfoFetcher.fetch({ terminalInfo ->
        val tpayVersion = terminalInfo?.let { TpayVersion.fromTerminal(it) };
        // The launcher starts only when terminal info is present and yields a Tpay version.
        // Otherwise nothing is launched.
        if (tpayVersion != null) paymentLauncher.launch(TpayLauncher.StartData(paymentOptions, tpayVersion))
      }, {
        // errors are ignored
      });
    }
  }

  private fun handlePaymentResult(result: TpayLauncher.Result) {
    val intent = Intent("PaymentResult");
    when (result) {
      is TpayLauncher.Success -> {
        intent.putExtra("type", "success")
      }
      is TpayLauncher.Error -> {
        intent.putExtra("type", "error")
        // Joins the error text and code, e.g. an error "timeout" with code 42 gives "Ошибка:
        // timeout Код: 42".
        intent.putExtra("errorMessage", "Ошибка: ${result.error.message} Код: ${result.errorCode}")
      }
      is TpayLauncher.Canceled -> {
        intent.putExtra("type", "canceled")
        intent.putExtra("errorMessage", "Отменено")
      }
    }
    // Sent before finish so that TPayModule's receiver, listening for the same action, can settle
    // its promise.
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)

    finish()
  }
}
