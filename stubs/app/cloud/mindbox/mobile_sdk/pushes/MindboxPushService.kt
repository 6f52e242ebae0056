// Stand-in for the Mindbox SDK's push provider interface (the SDK is not served here).
package cloud.mindbox.mobile_sdk.pushes

/** A push provider: its name and how it reads a message of its own kind. */
interface MindboxPushService {
  val tag: String

  /** The message's data when [message] is this provider's, else null. */
  fun dataOf(message: Any?): Map<String, String>?
}
