package unnamed

/** The app's notification settings. */
object NotificationConfig {
    /** Small icon of the push notifications: a placeholder the deployer replaces with the app's art. */
    val notificationIcon: Int = R.drawable.ic_notification
}
