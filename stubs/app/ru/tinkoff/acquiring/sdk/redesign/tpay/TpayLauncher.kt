// Stand-in for the Tinkoff acquiring SDK's Tinkoff Pay launcher (the SDK is not served here): its start data and results.
package ru.tinkoff.acquiring.sdk.redesign.tpay

import ru.tinkoff.acquiring.sdk.models.options.screen.PaymentOptions

object TpayLauncher {
    class StartData(val paymentOptions: PaymentOptions, val version: String)

    sealed class Result

    class Success(val paymentId: Long?) : Result()

    class Error(val error: Throwable, val errorCode: Int?) : Result()

    object Canceled : Result()

    /**
     * What the next payment answers: unpaid (canceled) unless a test's own call sets another
     * result; taken by one payment, then back to canceled.
     */
    @JvmStatic var answer: Result = Canceled
}
