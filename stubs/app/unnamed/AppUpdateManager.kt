// Stand-in for the RuStore in-app update SDK's manager and factory (the SDK is not served here).
package unnamed

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import ru.rustore.sdk.appupdate.model.AppUpdateInfo
import ru.rustore.sdk.appupdate.model.AppUpdateOptions
import ru.rustore.sdk.appupdate.model.InstallState
import ru.rustore.sdk.core.tasks.Task

fun interface InstallStateUpdateListener {
    fun onStateUpdated(state: InstallState)
}

object AppUpdateManagerFactory {
    fun create(context: Context): AppUpdateManager = AppUpdateManager()
}

/**
 * The store as the app sees it: by default it has no update for the app. A test's own call may set
 * [update], [storeError] or the user's answer to the update dialog ([userAnswer]).
 */
class AppUpdateManager internal constructor() {
    private val listeners = mutableListOf<InstallStateUpdateListener>()

    fun getAppUpdateInfo(): Task<AppUpdateInfo> = Task.of {
        storeError?.let { throw it }
        update ?: AppUpdateInfo(AppUpdateInfo.INSTALL_STATUS_UNKNOWN, emptySet())
    }

    /** The update dialog: answers the user's choice; once accepted, the download finishes later on the main thread. */
    fun startUpdateFlow(info: AppUpdateInfo, options: AppUpdateOptions): Task<Int> = Task.of {
        storeError?.let { throw it }
        val answer = userAnswer
        if (answer == Activity.RESULT_OK && info.installStatus != AppUpdateInfo.INSTALL_STATUS_DOWNLOADED) {
            Handler(Looper.getMainLooper()).post {
                val downloaded = InstallState(AppUpdateInfo.INSTALL_STATUS_DOWNLOADED)
                listeners.toList().forEach { it.onStateUpdated(downloaded) }
            }
        }
        answer
    }

    fun registerListener(listener: InstallStateUpdateListener) {
        listeners += listener
    }

    fun unregisterListener(listener: InstallStateUpdateListener) {
        listeners -= listener
    }

    /** Installs the downloaded update (the store would restart the app). */
    fun completeUpdate(options: AppUpdateOptions): Task<Unit> = Task.of {
        storeError?.let { throw it }
        installed = options
    }

    companion object {
        @JvmStatic var update: AppUpdateInfo? = null
        @JvmStatic var storeError: Throwable? = null
        @JvmStatic var userAnswer: Int = Activity.RESULT_OK
        /** Options of the last completed install, null until one completes. */
        @JvmStatic var installed: AppUpdateOptions? = null
    }
}
