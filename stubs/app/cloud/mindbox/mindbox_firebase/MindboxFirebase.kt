// Stand-in for the Mindbox SDK's Firebase push provider (the SDK is not served here).
package cloud.mindbox.mindbox_firebase

import cloud.mindbox.mobile_sdk.pushes.MindboxPushService
import com.google.firebase.messaging.RemoteMessage

object MindboxFirebase : MindboxPushService {
  override val tag: String = "FCM"

  override fun dataOf(message: Any?): Map<String, String>? = (message as? RemoteMessage)?.data
}
