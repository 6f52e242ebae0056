/*
 * Starts the app under Robolectric the way Android does, then plays the JavaScript side by calling
 * native modules, services and view managers directly and printing what each returns. run walks
 * the steps list in order, printing each name first. start and takeModules fill the lateinit
 * fields that every later step reads, so they must stay first. The push and token steps come
 * before notifications, which reads what the earlier messages posted. The last two steps hand the
 * activity, React context and modules to runModuleSteps and videoSteps.
 */
package ru.telteto.spb.market

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import cloud.mindbox.mobile_sdk.Mindbox
import com.facebook.react.bridge.NativeModule
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.uimanager.ViewManager
import host.rn.RecordingPromise
import host.rn.TestReactContext
import ru.telteto.spb.market.example.runModuleSteps
import ru.telteto.spb.market.example.videoSteps
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.telteto.spb.market.ExoPlayer.ExoPlayerViewManager
import ru.telteto.spb.market.Mindbox.MindboxConnect
import ru.telteto.spb.market.Mindbox.MindboxFirebaseMessagingService
import ru.telteto.spb.market.Mindbox.MindboxHuaweiMessagingService

/**
 * The app as Android starts it, with this run playing JavaScript's part: each step calls what the
 * bridge would and prints what came back. Append steps to [steps] for other parts of the app.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
  /**
   * Set by start and takeModules; reading any of these before those steps have run throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var app: MainApplication
  private lateinit var activity: MainActivity
  private lateinit var reactContext: TestReactContext
  private lateinit var modules: List<NativeModule>
  private lateinit var viewManagers: List<ViewManager<*, *>>

  /**
   * Pairs of printed name and step, called in list order. checkPermission appears twice so the
   * status before and after connect can be compared.
   */
  private val steps: List<Pair<String, () -> Unit>> = listOf(
    "start the app" to ::start,
    "modules from the app's package" to ::takeModules,
    "MindboxConnect.checkPermission" to ::checkPermission,
    "MindboxConnect.connect, the user allows" to ::connect,
    "MindboxConnect.checkPermission" to ::checkPermission,
    "Firebase message" to ::firebaseMessage,
    "Huawei message" to ::huaweiMessage,
    "new tokens" to ::newTokens,
    "notifications posted" to ::notifications,
    "update, review, payment, login" to ::storeAndAccount,
    "video banner" to ::video,
  )

  @Test
  fun run() {
    for ((name, step) in steps) {
      println("== $name")
      step()
    }
  }

  private fun start() {
    // No JavaScript engine loads on a JVM: React Native's context thread stops there, the app goes on.
    Thread.setDefaultUncaughtExceptionHandler { t, e -> println("[${t.name}] ${e.javaClass.simpleName}: no JS engine here") }
    ReactNativeFeatureFlagsForTests.setUp()
    // The cast succeeds only if Robolectric built the manifest's application as a MainApplication;
    // otherwise it throws ClassCastException.
    app = RuntimeEnvironment.getApplication() as MainApplication
    println("application: ${app.javaClass.name}, API ${Build.VERSION.SDK_INT}")
    // setup drives create, start and resume, so the printed state is the one reached after those.
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("activity: ${activity.javaClass.name} (${activity.lifecycle.currentState})")
  }

  private fun takeModules() {
    val packages = app.reactNativeHost.reactInstanceManager.packages
    println("host packages: ${packages.map { it.javaClass.simpleName }}")
    // single throws unless the host holds exactly one MarketPackage.
    val market = packages.filterIsInstance<MarketPackage>().single()
    reactContext = TestReactContext(app)
    // Resuming the context with the activity gives modules a current activity; runModuleSteps
    // checks for it and resumes only when it is missing.
    reactContext.onHostResume(activity)
    modules = market.createNativeModules(reactContext)
    viewManagers = market.createViewManagers(reactContext)
    println("modules: ${modules.map { it.name }}, view managers: ${viewManagers.map { it.name }}")
  }

  /**
   * Returns the one module of type T; zero or several matches throw.
   */
  private inline fun <reified T> module(): T = modules.filterIsInstance<T>().single()

  private fun checkPermission() {
    val promise = RecordingPromise()
    module<MindboxConnect>().checkPermission(promise)
    println("promise: $promise; Mindbox status: ${Mindbox.notificationPermissionStatus}")
  }

  private fun connect() {
    val promise = RecordingPromise()
    module<MindboxConnect>().connect(promise)
    // The shadow keeps the last permission request connect made, with its request code and
    // permission names.
    val request = shadowOf(activity).lastRequestedPermission
    println("asked for ${request.requestedPermissions.toList()}; promise: $promise")
    // The grant is recorded in the shadow application before the result is delivered, so any check
    // made inside onRequestPermissionsResult already sees it granted.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    println("answered granted; promise: $promise")
  }

  private fun firebaseMessage() {
    val service = Robolectric.buildService(MindboxFirebaseMessagingService::class.java).create().get()
    // as Google Play services hands a data message to the app
    service.handleIntent(
      Intent("com.google.android.c2dm.intent.RECEIVE")
        .putExtras(Bundle().apply {
          putString("from", "app@fcm")
          putString("uniqueKey", "f-1")
          putString("title", "Sale")
          putString("message", "Everything -20% today")
        })
    )
    println("delivered to ${service.javaClass.simpleName}")
  }

  private fun huaweiMessage() {
    val service = Robolectric.buildService(MindboxHuaweiMessagingService::class.java).create().get()
    service.onMessageReceived(
      com.huawei.hms.push.RemoteMessage(mapOf("uniqueKey" to "h-1", "title" to "Order", "message" to "Your order is on its way"))
    )
    println("delivered to ${service.javaClass.simpleName}")
  }

  private fun newTokens() {
    // Each token arrives through a fresh service instance: the Firebase one through a NEW_TOKEN
    // intent with a token extra, the Huawei one through onNewToken.
    Robolectric.buildService(MindboxFirebaseMessagingService::class.java).create().get()
      .handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-1"))
    Robolectric.buildService(MindboxHuaweiMessagingService::class.java).create().get().onNewToken("hms-token-1")
    println("Mindbox tokens: ${Mindbox.pushTokens}; status: ${Mindbox.notificationPermissionStatus}")
  }

  private fun notifications() {
    val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Reads every notification posted so far. The tap target is the component saved in each
    // content PendingIntent, and a missing component prints null.
    for (n in shadowOf(manager).allNotifications) {
      val tap = shadowOf(n.contentIntent).savedIntent
      println("[${n.channelId}] ${n.extras.getString(Notification.EXTRA_TITLE)}: ${n.extras.getString(Notification.EXTRA_TEXT)} (tap opens ${tap.component?.shortClassName})")
    }
  }

  private fun storeAndAccount() = runModuleSteps(activity, reactContext, modules)

  private fun video() = videoSteps(reactContext, viewManagers.filterIsInstance<ExoPlayerViewManager>().single())
}
