// Stand-in for the Mindbox SDK's Huawei push provider (the SDK is not served here).
package cloud.mindbox.mindbox_huawei

import cloud.mindbox.mobile_sdk.pushes.MindboxPushService
import com.huawei.hms.push.RemoteMessage

object MindboxHuawei : MindboxPushService {
  override val tag: String = "HCM"

  override fun dataOf(message: Any?): Map<String, String>? = (message as? RemoteMessage)?.dataOfMap
}
