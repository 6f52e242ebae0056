/*
 * Robolectric tests of MindboxConnect's notification permission flow, run through the module
 * MarketPackage builds with a resumed MainActivity in front. connect asks for POST_NOTIFICATIONS
 * and settles its promise only when the answer comes back through the activity, and resolves at
 * once if the permission is already held. With SDK_INT at S_V2 it opens the app's notification
 * settings instead. checkPermission resolves the current status and copies it into
 * Mindbox.notificationPermissionStatus.
 */
package ru.telteto.spb.market

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import cloud.mindbox.mobile_sdk.Mindbox
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import host.rn.RecordingPromise
import host.rn.TestReactContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import ru.telteto.spb.market.Mindbox.MindboxConnect

@RunWith(RobolectricTestRunner::class)
class NotificationPermissionTest {
  /**
   * SDK_INT as read when the test instance is made; restoreSdk writes it back after each test,
   * because belowAndroid13OpensTheNotificationSettings overwrites the static field through
   * reflection.
   */
  private val sdk = Build.VERSION.SDK_INT
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Set only by mindboxConnect, so a test must call that before it reads the activity's shadow.
   */
  private lateinit var activity: MainActivity

  @After
  fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

  /** The module as the app's package makes it, with MainActivity in front. */
  private fun mindboxConnect(): MindboxConnect {
    ReactNativeFeatureFlagsForTests.setUp()
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // onHostResume makes this activity the context's current one, and the tests look for the
    // permission request and the started settings screen on it.
    val context = TestReactContext(app).apply { onHostResume(activity) }
    return MarketPackage().createNativeModules(context).filterIsInstance<MindboxConnect>().single()
  }

  /**
   * Runs connect, checks that POST_NOTIFICATIONS alone was asked and the promise is still open,
   * then hands the activity the result under the captured request's code and permissions.
   */
  private fun answer(result: Int): RecordingPromise {
    val promise = RecordingPromise()
    mindboxConnect().connect(promise)
    val request = shadowOf(activity).lastRequestedPermission
    assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
    assertFalse(promise.resolved)
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    return promise
  }

  @Test
  fun connectAsksAndTheAnswerSettlesThePromise() {
    assertEquals(true, answer(PackageManager.PERMISSION_GRANTED).value)
  }

  @Test
  fun deniedResolvesFalse() {
    assertEquals(false, answer(PackageManager.PERMISSION_DENIED).value)
  }

  @Test
  fun alreadyAllowedResolvesWithoutAsking() {
    // Granted before connect, so no request is recorded and the promise is already true.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val promise = RecordingPromise()
    mindboxConnect().connect(promise)
    assertNull(shadowOf(activity).lastRequestedPermission)
    assertEquals(true, promise.value)
  }

  @Test
  fun belowAndroid13OpensTheNotificationSettings() {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
    val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    // Notifications are off, so connect cannot resolve at once.
    notifications.setNotificationsEnabled(false)
    val promise = RecordingPromise()
    mindboxConnect().connect(promise)

    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.intent.action)
    assertEquals(app.packageName, started.intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    assertFalse(promise.resolved)
    // Notifications are turned on before a RESULT_CANCELED result arrives, so the true value
    // follows the notification state, not the result code.
    notifications.setNotificationsEnabled(true)
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
    assertEquals(true, promise.value)
  }

  @Test
  fun checkPermissionResolvesTheStatusAndRefreshesTheSdk() {
    // One module serves both calls, and each call reads the permission as it is then.
    val module = mindboxConnect()
    val before = RecordingPromise().also { module.checkPermission(it) }
    assertEquals(false, before.value)
    assertEquals(false, Mindbox.notificationPermissionStatus)

    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val after = RecordingPromise().also { module.checkPermission(it) }
    assertEquals(true, after.value)
    assertEquals(true, Mindbox.notificationPermissionStatus)
  }
}
