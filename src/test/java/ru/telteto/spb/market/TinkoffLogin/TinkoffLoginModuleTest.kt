package ru.telteto.spb.market.TinkoffLogin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import host.login.LoginServiceHost
import host.rn.RecordingPromise
import host.rn.TestReactContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TinkoffLoginModuleTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val context = TestReactContext(activity.application).apply { onHostResume(activity) }
    private val module = TinkoffLoginModule(context)
    private val service = LoginServiceHost()

    @After
    fun stopService() = service.close()

    /** Starts the login; the login service sends the user back with [params] (and the state it was sent, if [echoState]). */
    private fun login(vararg params: Pair<String, String>, echoState: Boolean = true): RecordingPromise {
        val promise = RecordingPromise().also { module.login(it) }
        val auth = shadowOf(activity.application).nextStartedActivity.data!!
        val redirect = Uri.parse(auth.getQueryParameter("redirect_uri")).buildUpon()
        params.forEach { (k, v) -> redirect.appendQueryParameter(k, v) }
        if (echoState) redirect.appendQueryParameter("state", auth.getQueryParameter("state"))
        context.onNewIntent(activity, Intent(Intent.ACTION_VIEW, redirect.build()))
        val until = System.currentTimeMillis() + 10_000
        while (!promise.resolved && !promise.rejected && System.currentTimeMillis() < until) Thread.sleep(10)
        return promise
    }

    @Test
    fun loginResolvesTheUserOfTheToken() {
        val token = service.signIn("u-1", "a@example.com", "Petrova", "Anna")
        val user = (login("access_token" to token).value as com.facebook.react.bridge.ReadableMap).toHashMap()
        assertEquals(
            mapOf("access_token" to token, "email" to "a@example.com", "id" to "u-1", "last_name" to "Petrova", "first_name" to "Anna"),
            user)
    }

    @Test
    fun cancelledOrFailedRedirectRejectsAsCancelByUser() {
        for (promise in listOf(login("error" to "access_denied"), login("access_token" to "t", echoState = false))) {
            assertEquals("ERROR_TINKOFF_LOGIN" to "cancel by user", promise.code to promise.message)
        }
    }

    @Test
    fun userinfoAnsweringNon200Rejects() {
        val promise = login("access_token" to "unknown-token")
        assertEquals("ERROR_TINKOFF_LOGIN" to "error get user", promise.code to promise.message)
    }

    @Test
    fun userinfoUnreachableRejects() {
        service.close()
        val promise = login("access_token" to "t")
        assertEquals("ERROR_TINKOFF_LOGIN" to "get response error", promise.code to promise.message)
    }
}
