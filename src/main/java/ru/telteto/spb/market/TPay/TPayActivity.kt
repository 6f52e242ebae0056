package ru.telteto.spb.market.TPay

import android.content.Intent
import android.os.Bundle
import ru.tinkoff.acquiring.sdk.models.options.screen.PaymentOptions
import ru.tinkoff.acquiring.sdk.redesign.tpay.TpayLauncher
import androidx.appcompat.app.AppCompatActivity
import unnamed.CX1
import unnamed.Dn
import unnamed.IY1
import unnamed.MY1
import unnamed.P2
import unnamed.QS1
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import unnamed.eX0

class TPayActivity : AppCompatActivity() {
  private val terminalKey = Dn.i;
  private val publicKey = Dn.h;
  private val paymentLauncher = registerForActivityResult(MY1.a, ::handlePaymentResult);

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState);
    val cxllWithTypedProductsAndPandaKey = CX1(this, terminalKey, publicKey);
    val id = intent.getStringExtra("id");
    val sum = intent.getDoubleExtra("sum", 0.0);
    val tPaymentId = intent.getDoubleExtra("tPaymentId", 0.0);
    // Without an id no payment is started and no PaymentResult broadcast is sent from this
    // activity.
    if (id != null) {
      P2.c.j(QS1());
      val paymentOptions = PaymentOptions().setOptions {
         setTerminalParams(this@TPayActivity.terminalKey, this@TPayActivity.publicKey);
         orderOptions {
           orderId = id;
           // Arrives as a Double. toLong drops any fractional part, and a missing extra becomes 0.
           this@setOptions.paymentId = tPaymentId.toLong();
           amount = eX0.d.a(sum);
         };
      };
      cxllWithTypedProductsAndPandaKey.a({ terminalInfo ->
        val tpayParam = terminalInfo?.let { IY1.a(it) };
        // The launcher starts only when terminal info is present and yields a Tpay parameter.
        // Otherwise nothing is launched.
        if (tpayParam != null) paymentLauncher.launch(TpayLauncher.StartData(paymentOptions, tpayParam))
      }, {
        // errors are ignored
      });
    }
  }

  private fun handlePaymentResult(result: TpayLauncher.Result) {
    // This action and the "type" values must match the IntentFilter and the when branches in
    // TPayModule.
    val intent = Intent("PaymentResult");
    when (result) {
      is TpayLauncher.Success -> {
        intent.putExtra("type", "success")
      }
      is TpayLauncher.Error -> {
        intent.putExtra("type", "error")
        intent.putExtra("errorMessage", "Ошибка: ${result.q().message} Код: ${result.c()}")
      }
      is TpayLauncher.Canceled -> {
        intent.putExtra("type", "canceled")
        intent.putExtra("errorMessage", "Отменено")
      }
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)

    // Every result closes this activity once the broadcast is sent.
    finish()
  }
}
