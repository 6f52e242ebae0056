/*
 * Hands every incoming Firebase push to Mindbox, which shows it on the given channel with the
 * given icon and opens MainActivity. When Firebase issues a new token, it is sent to Mindbox, and
 * the notification permission status is refreshed too.
 */
package ru.telteto.spb.market.Mindbox

import cloud.mindbox.mindbox_firebase.MindboxFirebase
import cloud.mindbox.mobile_sdk.Mindbox

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import ru.telteto.spb.market.MainActivity

import unnamed.NotificationConfig

class MindboxFirebaseMessagingService : FirebaseMessagingService() {

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    Mindbox.handleRemoteMessage(
      applicationContext,
      remoteMessage,
      "sima_app_channel",
      "Уведомления",
      NotificationConfig.notificationIcon,
      MainActivity::class.java,
      "Получение уведомлений",
      emptyMap()
    )
  }

  override fun onNewToken(token: String) {
    Mindbox.updatePushToken(applicationContext, token, MindboxFirebase)
    Mindbox.updateNotificationPermissionStatus(applicationContext)
  }
}
