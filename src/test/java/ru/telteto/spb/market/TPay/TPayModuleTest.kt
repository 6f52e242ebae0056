/*
 * Robolectric tests of TPayModule.startPayment. The module only starts TPayActivity, so each test
 * builds that activity from the intent the module started. The activity runs the payment through
 * TpayLauncher, whose static answer decides the result. Success settles the promise with a value.
 * Error rejects with code ERROR and a message holding the exception's message and its code.
 * Canceled rejects with CANCELLED, and an intent without its id extra starts no payment.
 */
package ru.telteto.spb.market.TPay

import android.content.Intent
import android.os.Looper
import host.rn.RecordingPromise
import host.rn.TestReactContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.tinkoff.acquiring.sdk.redesign.tpay.TpayLauncher

@RunWith(RobolectricTestRunner::class)
class TPayModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = TPayModule(TestReactContext(app))

    @After
    fun resetPayment() {
        // The answer is static, so it goes back to Canceled after each test.
        TpayLauncher.answer = TpayLauncher.Canceled
    }

    /** JavaScript's startPayment, then Android starting the activity it asked for. */
    private fun pay(answer: TpayLauncher.Result): RecordingPromise {
        TpayLauncher.answer = answer
        val promise = RecordingPromise()
        module.startPayment("order-7", 1500.5, 42.0, promise)
        // Nothing runs until the activity is built from the started intent, and idling the main
        // looper lets the launcher's result reach the promise.
        Robolectric.buildActivity(TPayActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return promise
    }

    @Test
    fun paidPaymentResolves() {
        val promise = pay(TpayLauncher.Success(42L))
        // A Success answer settles the promise, with false as its value.
        assertEquals(false, promise.value)
    }

    @Test
    fun errorAndCancelRejectWithTheirCodeAndMessage() {
        val error = pay(TpayLauncher.Error(RuntimeException("declined"), 51))
        assertEquals("ERROR" to "Ошибка: declined Код: 51", error.code to error.message)

        val canceled = pay(TpayLauncher.Canceled)
        assertEquals("CANCELLED" to "Отменено", canceled.code to canceled.message)
    }

    @Test
    fun intentWithoutIdStartsNoPayment() {
        val paid = TpayLauncher.Success(1L)
        TpayLauncher.answer = paid
        val promise = RecordingPromise()
        module.startPayment("order-8", 10.0, 0.0, promise)
        // The intent the module started, minus its id extra.
        val withoutId = Intent(shadowOf(app).nextStartedActivity).apply { removeExtra("id") }
        val activity = Robolectric.buildActivity(TPayActivity::class.java, withoutId).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(promise.resolved || promise.rejected)
        // The answer set before is still the one held, and the activity does not finish.
        assertSame(paid, TpayLauncher.answer)
        assertFalse(activity.isFinishing)
    }
}
