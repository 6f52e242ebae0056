// Stand-in for the Tinkoff acquiring SDK's pieces TPayActivity calls (the SDK is not served here):
// money, the SDK's logger setting and logger, the terminal-info fetcher, the Tinkoff Pay version of a terminal
// and the Tinkoff Pay contract.
package unnamed

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.activity.result.contract.ActivityResultContract
import ru.tinkoff.acquiring.sdk.redesign.tpay.TpayLauncher

/** An amount in kopecks. */
class Money private constructor(val coins: Long) {
    companion object {
        /** From rubles. */
        fun ofRubles(rubles: Double) = Money(Math.round(rubles * 100))
    }

    override fun toString() = "%d.%02d".format(coins / 100, coins % 100)
}

open class AcquiringLogger {
    open fun log(message: String) {
        Log.i("AcquiringSdk", message)
    }
}

class AcquiringLogging {
    companion object {
        var logger: AcquiringLogger? = null
            private set

        fun setLogger(logger: AcquiringLogger) {
            this.logger = logger
        }
    }
}

class PaymethodData(val paymethod: String, val params: Map<String, String>)

class TerminalInfo(val paymethods: List<PaymethodData>)

/** Asks the acquiring server which pay methods the terminal offers; the server here offers Tinkoff Pay 2.0. */
class TerminalInfoFetcher(context: Context, private val terminalKey: String, private val publicKey: String) {
    fun fetch(onSuccess: (TerminalInfo?) -> Unit, onFailure: (Throwable) -> Unit) {
        AcquiringLogging.logger?.log("GetTerminalPayMethods terminal=$terminalKey")
        if (terminalKey.isBlank() || publicKey.isBlank()) {
            onFailure(IllegalStateException("terminal key and public key are required"))
            return
        }
        onSuccess(TerminalInfo(listOf(PaymethodData("TinkoffPay", mapOf("Version" to "2.0")))))
    }
}

object TpayVersion {
    /** The Tinkoff Pay version the terminal offers, or null. */
    fun fromTerminal(terminalInfo: TerminalInfo): String? =
        terminalInfo.paymethods.firstOrNull { it.paymethod == "TinkoffPay" }?.params?.get("Version")
}

/** The payment answers at once with [TpayLauncher.answer] (unpaid unless a test set another result). */
object TpayPayment {
    val contract = object : ActivityResultContract<TpayLauncher.StartData, TpayLauncher.Result>() {
        override fun createIntent(context: Context, input: TpayLauncher.StartData) =
            Intent("ru.tinkoff.acquiring.TPAY").putExtra("orderId", input.paymentOptions.order.orderId)

        override fun parseResult(resultCode: Int, intent: Intent?): TpayLauncher.Result = TpayLauncher.Canceled

        override fun getSynchronousResult(context: Context, input: TpayLauncher.StartData): SynchronousResult<TpayLauncher.Result> {
            val order = input.paymentOptions.order
            AcquiringLogging.logger?.log("Tinkoff Pay ${input.version}: order ${order.orderId}, ${order.amount} RUB")
            return SynchronousResult(TpayLauncher.answer.also { TpayLauncher.answer = TpayLauncher.Canceled })
        }
    }
}
