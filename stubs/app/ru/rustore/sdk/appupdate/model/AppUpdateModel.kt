// Stand-in for the RuStore in-app update SDK's models (the SDK is not served here).
package ru.rustore.sdk.appupdate.model

class AppUpdateInfo(
    val installStatus: Int,
    private val allowedUpdateTypes: Set<Int>,
) {
    fun isUpdateTypeAllowed(appUpdateType: Int): Boolean = appUpdateType in allowedUpdateTypes

    companion object {
        const val INSTALL_STATUS_UNKNOWN = 0
        const val INSTALL_STATUS_DOWNLOADED = 1
        const val INSTALL_STATUS_DOWNLOADING = 2
    }
}

class AppUpdateOptions private constructor(val appUpdateType: Int) {
    class Builder {
        private var appUpdateType = 0

        fun appUpdateType(type: Int) = apply { appUpdateType = type }

        fun build() = AppUpdateOptions(appUpdateType)
    }
}

class InstallState(val installStatus: Int)
