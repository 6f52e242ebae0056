/*
 * Passes Huawei push messages to Mindbox like the Firebase service, but on a channel id of its
 * own. On a new token, only the token is sent; the permission status is not refreshed here.
 */
package ru.telteto.spb.market.Mindbox

import cloud.mindbox.mindbox_huawei.MindboxHuawei
import cloud.mindbox.mobile_sdk.Mindbox

import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

import ru.telteto.spb.market.MainActivity

import unnamed.NotificationConfig

class MindboxHuaweiMessagingService : HmsMessageService() {

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    Mindbox.handleRemoteMessage(
      applicationContext,
      remoteMessage,
      "sima_app_huawei_channel",
      "Уведомления",
      NotificationConfig.notificationIcon,
      MainActivity::class.java,
      "Получение уведомлений",
      emptyMap()
    )
  }

  override fun onNewToken(token: String) {
    Mindbox.updatePushToken(applicationContext, token, MindboxHuawei)
  }
}
