/*
 * Lets JavaScript start an in-app update from RuStore. getUpdate fetches the update info and, if
 * update type 0 is allowed, starts the update flow with that same type. Once the user confirms
 * with RESULT_OK, the update is completed at once if already downloaded. Otherwise a listener
 * waits for the downloaded state, removes itself, and then completes it. Only success callbacks
 * are attached, and nothing is returned to JavaScript, so failures and refusals end silently.
 */
package ru.telteto.spb.market.RuStoreInAppUpdate

import android.app.Activity

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import ru.rustore.sdk.appupdate.model.AppUpdateInfo
import ru.rustore.sdk.appupdate.model.AppUpdateOptions
import ru.rustore.sdk.appupdate.model.InstallState

import unnamed.AppUpdateManager
import unnamed.AppUpdateManagerFactory
import unnamed.InstallStateUpdateListener

class RuStoreInAppUpdateModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "RuStoreInAppUpdateModule"
  }

  /**
   * The options passed here are the ones the flow was started with, so completion uses the same
   * update type.
   */
  private fun completeUpdate(updateManager: AppUpdateManager, updateType: AppUpdateOptions) {
    updateManager.completeUpdate(updateType)
  }

  private fun startUpdate(updateManager: AppUpdateManager, info: AppUpdateInfo) {
    val appUpdateOptions = AppUpdateOptions.Builder()
      .appUpdateType(0)
      .build()

    updateManager.startUpdateFlow(info, appUpdateOptions)
      .addOnSuccessListener { resultCode ->
        if (resultCode == Activity.RESULT_OK) {
          // installStatus comes from the info fetched before the flow, so it only says whether the
          // download had finished by then.
          if (info.installStatus == AppUpdateInfo.INSTALL_STATUS_DOWNLOADED) {
            completeUpdate(updateManager, appUpdateOptions)
          } else {
            // Waits for a later downloaded state before completing.
            updateManager.registerListener(object : InstallStateUpdateListener {
              override fun onStateUpdated(state: InstallState) {
                if (state.installStatus == AppUpdateInfo.INSTALL_STATUS_DOWNLOADED) {
                  // Downloaded: the listener is done and leaves the manager.
                  updateManager.unregisterListener(this)
                  completeUpdate(updateManager, appUpdateOptions)
                }
              }
            })
          }
        }
      }
  }

  @ReactMethod
  fun getUpdate() {
    // Each call builds a fresh manager, and any listener registered for this update stays on that
    // manager.
    val updateManager = AppUpdateManagerFactory.create(reactApplicationContext)
    updateManager.getAppUpdateInfo()
      .addOnSuccessListener { info ->
        if (info.isUpdateTypeAllowed(0)) {
          startUpdate(updateManager, info)
        }
      }
  }
}
