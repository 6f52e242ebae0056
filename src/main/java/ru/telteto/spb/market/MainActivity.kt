/*
 * Hosts the React Native app and also serves notification-permission requests made from
 * JavaScript. A caller first stores its Promise with savePermissionPromise, then launches the
 * launcher from getNotificationPermissionLauncher. The launcher's callback resolves whichever
 * promise is stored when the answer arrives with a boolean, then clears it. Only one pending
 * promise is held at a time.
 */
package ru.telteto.spb.market

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.bridge.Promise
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  private var permissionPromise: Promise? = null

  /**
   * Takes POST_NOTIFICATIONS (asks for it) or, below Android 13, the app notification settings
   * action (opens them); the answer settles the saved promise with whether notifications are allowed.
   */
  private val notificationPermissionLauncher: ActivityResultLauncher<String> =
    registerForActivityResult(object : ActivityResultContract<String, Boolean>() {
      // Permission requests reuse the standard RequestPermission contract for both building the
      // intent and parsing the result.
      private val request = ActivityResultContracts.RequestPermission()

      override fun createIntent(context: Context, input: String): Intent =
        if (input == Settings.ACTION_APP_NOTIFICATION_SETTINGS) {
          Intent(input).putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
          request.createIntent(context, input)
        }

      // The grant-results extra is present only when the answer comes from a permission request.
      // Returning from the settings screen, or a null intent, carries no such extra, so the
      // current notification state is read instead.
      override fun parseResult(resultCode: Int, intent: Intent?): Boolean =
        if (intent?.hasExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS) == true) {
          request.parseResult(resultCode, intent)
        } else {
          NotificationManagerCompat.from(this@MainActivity).areNotificationsEnabled()
        }
    }) { allowed ->
      permissionPromise?.resolve(allowed)
      // Clearing the field means a later result with no newly saved promise resolves nothing.
      permissionPromise = null
    }

  fun savePermissionPromise(promise: Promise) {
    permissionPromise = promise
  }

  fun getNotificationPermissionLauncher(): ActivityResultLauncher<String> = notificationPermissionLauncher

  override fun getMainComponentName(): String = "market"

  /**
   * The false argument turns Fabric off for this delegate, matching isNewArchEnabled in
   * MainApplication.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    DefaultReactActivityDelegate(this, mainComponentName, false)
}
