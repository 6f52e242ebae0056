// Stand-in for the Tinkoff acquiring SDK's payment options and their order builder (the SDK is not served here).
package ru.tinkoff.acquiring.sdk.models.options.screen

import unnamed.Money

class OrderOptions {
    lateinit var orderId: String
    lateinit var amount: Money
}

class PaymentOptions {
    var paymentId: Long? = null
    val order = OrderOptions()

    fun setOptions(options: PaymentOptions.() -> Unit): PaymentOptions = apply(options)

    fun setTerminalParams(terminalKey: String, publicKey: String) {}

    fun orderOptions(options: OrderOptions.() -> Unit) {
        order.options()
    }
}
