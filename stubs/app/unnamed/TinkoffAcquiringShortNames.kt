// Stand-in for the Tinkoff acquiring SDK's short-named pieces TPayActivity calls (the SDK is not served here):
// money (eX0), the SDK's logger setting (P2) and logger (QS1), the terminal-info fetcher (CX1), the Tinkoff Pay
// version of a terminal (IY1) and the Tinkoff Pay contract (MY1).
package unnamed

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.activity.result.contract.ActivityResultContract
import ru.tinkoff.acquiring.sdk.redesign.tpay.TpayLauncher

/** An amount in kopecks. */
class eX0 private constructor(val coins: Long) {
    companion object d {
        /** From rubles. */
        fun a(rubles: Double) = eX0(Math.round(rubles * 100))
    }

    override fun toString() = "%d.%02d".format(coins / 100, coins % 100)
}

open class QS1 {
    open fun log(message: String) {
        Log.i("AcquiringSdk", message)
    }
}

class P2 {
    companion object c {
        var logger: QS1? = null
            private set

        fun j(logger: QS1) {
            this.logger = logger
        }
    }
}

class PaymethodData(val paymethod: String, val params: Map<String, String>)

class TerminalInfo(val paymethods: List<PaymethodData>)

/** Asks the acquiring server which pay methods the terminal offers; the server here offers Tinkoff Pay 2.0. */
class CX1(context: Context, private val terminalKey: String, private val publicKey: String) {
    fun a(onSuccess: (TerminalInfo?) -> Unit, onFailure: (Throwable) -> Unit) {
        P2.logger?.log("GetTerminalPayMethods terminal=$terminalKey")
        if (terminalKey.isBlank() || publicKey.isBlank()) {
            onFailure(IllegalStateException("terminal key and public key are required"))
            return
        }
        onSuccess(TerminalInfo(listOf(PaymethodData("TinkoffPay", mapOf("Version" to "2.0")))))
    }
}

object IY1 {
    /** The Tinkoff Pay version the terminal offers, or null. */
    fun a(terminalInfo: TerminalInfo): String? =
        terminalInfo.paymethods.firstOrNull { it.paymethod == "TinkoffPay" }?.params?.get("Version")
}

/** The payment answers at once with [TpayLauncher.answer] (unpaid unless a test set another result). */
object MY1 {
    val a = object : ActivityResultContract<TpayLauncher.StartData, TpayLauncher.Result>() {
        override fun createIntent(context: Context, input: TpayLauncher.StartData) =
            Intent("ru.tinkoff.acquiring.TPAY").putExtra("orderId", input.paymentOptions.order.orderId)

        override fun parseResult(resultCode: Int, intent: Intent?): TpayLauncher.Result = TpayLauncher.Canceled

        override fun getSynchronousResult(context: Context, input: TpayLauncher.StartData): SynchronousResult<TpayLauncher.Result> {
            val order = input.paymentOptions.order
            P2.logger?.log("Tinkoff Pay ${input.version}: order ${order.orderId}, ${order.amount} RUB")
            return SynchronousResult(TpayLauncher.answer.also { TpayLauncher.answer = TpayLauncher.Canceled })
        }
    }
}
