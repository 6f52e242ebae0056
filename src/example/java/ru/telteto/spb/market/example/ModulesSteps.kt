/*
 * Calls the update, review, payment and login modules as JavaScript would, with Robolectric's
 * shadow application playing Android. Each call gets a RecordingPromise whose printed form shows
 * its outcome. The main looper is idled where results come through posted work, and waitFor polls
 * where they come later. Payment and login need the activity starts the modules request, which are
 * taken from the shadow application in the order they were made.
 */
package ru.telteto.spb.market.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import host.login.LoginServiceHost
import host.rn.RecordingPromise
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.telteto.spb.market.RuStoreInAppUpdate.RuStoreInAppUpdateModule
import ru.telteto.spb.market.RuStoreReviewManager.RuStoreReviewManagerModule
import ru.telteto.spb.market.TPay.TPayActivity
import ru.telteto.spb.market.TPay.TPayModule
import ru.telteto.spb.market.TinkoffLogin.TinkoffLoginModule
import unnamed.AppUpdateManager

/**
 * Calls the update, review, payment and login modules as JavaScript does, playing Android (starting TPayActivity)
 * and the login service (its redirect back into the app); prints what each call got.
 */
fun runModuleSteps(activity: Activity, reactContext: ReactApplicationContext, modules: List<NativeModule>) {
    // Modules need a current activity; the context is resumed with one only when none is set.
    if (reactContext.currentActivity == null) reactContext.onHostResume(activity)
    val android = shadowOf(activity.application)

    modules.filterIsInstance<RuStoreInAppUpdateModule>().single().getUpdate()
    // Runs the work the update call posted to the main thread before its result is printed.
    shadowOf(Looper.getMainLooper()).idle()
    println("update: getUpdate() -> store has no update, installed=${AppUpdateManager.installed}")

    val review = modules.filterIsInstance<RuStoreReviewManagerModule>().single()
    val reviewInit = RecordingPromise().also { review.init(it) }
    println("review: init -> $reviewInit")
    val reviewMade = RecordingPromise().also { review.makeReview(it) }
    println("review: makeReview -> $reviewMade")

    val payment = RecordingPromise()
    modules.filterIsInstance<TPayModule>().single().startPayment("order-1", 1500.0, 0.0, payment)
    // Builds the payment activity from the intent startPayment issued; nextStartedActivity also
    // removes that start from the shadow's queue.
    Robolectric.buildActivity(TPayActivity::class.java, android.nextStartedActivity).setup()
    shadowOf(Looper.getMainLooper()).idle()
    println("payment: startPayment(order-1, 1500.0) -> $payment")

    val login = modules.filterIsInstance<TinkoffLoginModule>().single()
    LoginServiceHost().use { service ->
        val token = service.signIn("user-1", "ivan@example.com", "Ivanov", "Ivan")
        val promise = RecordingPromise().also { login.login(it) }
        // The login call starts an auth URI; the !! throws if the started intent carries no data.
        val auth = android.nextStartedActivity.data!!
        println("login: auth intent -> ${auth.buildUpon().clearQuery().build()} redirect_uri=${auth.getQueryParameter("redirect_uri")}")
        // The redirect targets that request's redirect_uri, adds the token and copies state back
        // unchanged.
        val redirect = Uri.parse(auth.getQueryParameter("redirect_uri")).buildUpon()
            .appendQueryParameter("access_token", token).appendQueryParameter("state", auth.getQueryParameter("state")).build()
        // Delivered to the activity as a new VIEW intent, the way the app receives a deep link.
        reactContext.onNewIntent(activity, Intent(Intent.ACTION_VIEW, redirect))
        waitFor { promise.resolved || promise.rejected }
        println("login: redirect -> $promise")

        login.logout(token)
        // Logout finishes on the service side, so the step waits until the token appears in
        // revoked.
        waitFor { token in service.revoked }
        println("logout: token revoked by the login service -> ${token in service.revoked}")
    }
}

/**
 * Polls done every 10 ms for up to 10 s; on timeout it simply returns, and the caller prints
 * whatever state was reached.
 */
private fun waitFor(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < until) Thread.sleep(10)
}
