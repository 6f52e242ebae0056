/*
 * Lets JavaScript ask for and check permission to show notifications. On API 33 and above,
 * "allowed" means the POST_NOTIFICATIONS runtime permission is granted. Below that, it means the
 * system reports notifications enabled for the app. connect hands the request to MainActivity's
 * launcher and leaves the activity to resolve the promise later. checkPermission first pushes the
 * current status to Mindbox and then resolves with the same check.
 */
package ru.telteto.spb.market.Mindbox

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

import cloud.mindbox.mobile_sdk.Mindbox

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import ru.telteto.spb.market.MainActivity

import androidx.core.content.PermissionChecker

class MindboxConnect(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "MindboxConnect"

  private val isTiramisu: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

  private fun getPermissionStatus(): Boolean {
    return if (isTiramisu) {
      val status = PermissionChecker.checkSelfPermission(
        reactApplicationContext,
        Manifest.permission.POST_NOTIFICATIONS
      )
      status == PackageManager.PERMISSION_GRANTED
    } else {
      val notificationManager = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      notificationManager.areNotificationsEnabled()
    }
  }

  @ReactMethod
  fun connect(appPromise: Promise) {
    // Throws if there is no current activity or it is not MainActivity, so connect only works
    // while MainActivity is in front.
    with(reactApplicationContext.currentActivity as MainActivity) {
      // The activity keeps the promise for the answer; when already allowed it is resolved here.
      savePermissionPromise(appPromise)
      if (!getPermissionStatus()) {
        // Runtime notification permission exists only from API 33, so older versions pass the app
        // notification settings action string to the same launcher.
        val permission = if (isTiramisu) {
          Manifest.permission.POST_NOTIFICATIONS
        } else {
          Settings.ACTION_APP_NOTIFICATION_SETTINGS
        }
        this.getNotificationPermissionLauncher().launch(permission)
      } else {
        appPromise.resolve(true)
      }
    }
  }

  @ReactMethod
  fun checkPermission(appPromise: Promise) {
    // Mindbox is updated before the promise resolves, so the SDK learns of a change made in system
    // settings.
    Mindbox.updateNotificationPermissionStatus(reactApplicationContext)
    appPromise.resolve(getPermissionStatus());
  }

}
