/*
 * Robolectric tests of the Firebase and the Huawei push services. A data message with a title and
 * a message becomes one notification on that provider's own channel, with the configured small
 * icon and a tap that opens MainActivity. A message with no data shows nothing. A new token is
 * stored in Mindbox.pushTokens under the provider's key, and only the Firebase path re-reads the
 * permission status.
 */
package ru.telteto.spb.market

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import cloud.mindbox.mobile_sdk.Mindbox
import com.huawei.hms.push.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.telteto.spb.market.Mindbox.MindboxFirebaseMessagingService
import ru.telteto.spb.market.Mindbox.MindboxHuaweiMessagingService
import unnamed.NotificationConfig

@RunWith(RobolectricTestRunner::class)
class PushMessagesTest {
  private val app = RuntimeEnvironment.getApplication()
  private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  /**
   * The same data goes to both providers, so assertShown's expected title and text fit either.
   */
  private val data = mapOf("uniqueKey" to "k-1", "title" to "Sale", "message" to "Everything -20%")

  private fun firebase() = Robolectric.buildService(MindboxFirebaseMessagingService::class.java).create().get()

  private fun huawei() = Robolectric.buildService(MindboxHuaweiMessagingService::class.java).create().get()

  /** What Google Play services hands the app for a data message. */
  private fun fcmIntent(data: Map<String, String>) = Intent("com.google.android.c2dm.intent.RECEIVE")
    .putExtras(Bundle().apply { putString("from", "sender"); data.forEach { (k, v) -> putString(k, v) } })

  private fun assertShown(channel: String) {
    // single() also proves that exactly one notification was posted.
    val n = shadowOf(manager).allNotifications.single()
    assertEquals(channel, n.channelId)
    // Both channels carry the same name; only their ids differ by provider.
    assertEquals("Уведомления", manager.getNotificationChannel(channel).name)
    assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Everything -20%", n.extras.getString(Notification.EXTRA_TEXT))
    assertEquals(NotificationConfig.notificationIcon, n.smallIcon.resId)
    // The content intent's saved intent must name MainActivity's class.
    assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component?.className)
  }

  @Test
  fun firebaseMessageIsShownOnItsChannel() {
    firebase().handleIntent(fcmIntent(data))
    assertShown("sima_app_channel")
  }

  @Test
  fun huaweiMessageIsShownOnItsChannel() {
    huawei().onMessageReceived(RemoteMessage(data))
    assertShown("sima_app_huawei_channel")
  }

  @Test
  fun messageWithoutDataShowsNothing() {
    firebase().handleIntent(fcmIntent(emptyMap()))
    // Both providers get an empty map, and one empty notification list covers them both.
    huawei().onMessageReceived(RemoteMessage(emptyMap()))
    assertTrue(shadowOf(manager).allNotifications.isEmpty())
  }

  @Test
  fun newTokenGoesToTheSdkPerProviderAndRefreshesTheStatus() {
    // Read before the permission is granted, so the status starts false.
    Mindbox.updateNotificationPermissionStatus(app)
    assertEquals(false, Mindbox.notificationPermissionStatus)
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // A NEW_TOKEN intent goes through the Firebase service's token path, which also re-reads the
    // permission, so the status turns true.
    firebase().handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-1"))
    assertEquals(true, Mindbox.notificationPermissionStatus)

    // the Huawei service passes the token only, leaving the status as it was
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
    huawei().onNewToken("hms-1")
    assertEquals(true, Mindbox.notificationPermissionStatus)
    // Tokens are kept under FCM and HCM, so the Huawei token does not replace the Firebase one.
    assertEquals("fcm-1", Mindbox.pushTokens["FCM"])
    assertEquals("hms-1", Mindbox.pushTokens["HCM"])
  }
}
