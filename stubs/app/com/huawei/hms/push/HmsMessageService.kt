// Stand-in for Huawei push's messaging service (HMS Push is not served here).
package com.huawei.hms.push

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** The service HMS Push hands received messages and new tokens to. */
abstract class HmsMessageService : Service() {
  open fun onMessageReceived(message: RemoteMessage) {}

  open fun onNewToken(token: String) {}

  override fun onBind(intent: Intent?): IBinder? = null
}
