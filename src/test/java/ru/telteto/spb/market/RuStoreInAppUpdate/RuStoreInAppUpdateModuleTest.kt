/*
 * Robolectric tests of RuStoreInAppUpdateModule.getUpdate against AppUpdateManager's static
 * fields. update is what the store offers, userAnswer is the user's result, and installed is what
 * the module asked to complete. A downloaded update with type 0 allowed is completed at once. One
 * still downloading is completed after the main looper runs. Nothing is completed when type 0 is
 * not allowed or the answer is not RESULT_OK.
 */
package ru.telteto.spb.market.RuStoreInAppUpdate

import android.app.Activity
import android.os.Looper
import host.rn.TestReactContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.rustore.sdk.appupdate.model.AppUpdateInfo
import unnamed.AppUpdateManager

@RunWith(RobolectricTestRunner::class)
class RuStoreInAppUpdateModuleTest {
    private val module = RuStoreInAppUpdateModule(TestReactContext(RuntimeEnvironment.getApplication()))

    /**
     * allowed defaults to type 0 alone.
     */
    private fun offer(installStatus: Int, allowed: Set<Int> = setOf(0)) {
        AppUpdateManager.update = AppUpdateInfo(installStatus, allowed)
    }

    /**
     * The fields are static and outlive a test, so each goes back to no offer, an OK answer and
     * nothing installed.
     */
    @After
    fun resetStore() {
        AppUpdateManager.update = null
        AppUpdateManager.userAnswer = Activity.RESULT_OK
        AppUpdateManager.installed = null
    }

    @Test
    fun downloadedUpdateIsCompletedAtOnceWithTheFlowsOptions() {
        offer(AppUpdateInfo.INSTALL_STATUS_DOWNLOADED)
        module.getUpdate()
        assertEquals(0, AppUpdateManager.installed!!.appUpdateType)
    }

    @Test
    fun updateStillDownloadingIsCompletedWhenALaterStateReportsDownloaded() {
        offer(AppUpdateInfo.INSTALL_STATUS_DOWNLOADING)
        module.getUpdate()
        assertNull(AppUpdateManager.installed)
        // Idling the main looper delivers the later state that reports the download finished.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(AppUpdateManager.installed)
    }

    @Test
    fun nothingIsInstalledWhenTypeZeroIsNotAllowedOrTheUserDeclines() {
        offer(AppUpdateInfo.INSTALL_STATUS_DOWNLOADED, allowed = setOf(1))
        module.getUpdate()
        assertNull("type 0 not allowed", AppUpdateManager.installed)

        offer(AppUpdateInfo.INSTALL_STATUS_DOWNLOADING)
        AppUpdateManager.userAnswer = Activity.RESULT_CANCELED
        module.getUpdate()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull("result not OK", AppUpdateManager.installed)
    }
}
