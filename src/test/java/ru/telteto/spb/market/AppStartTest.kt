/*
 * Starts the app under Robolectric the way a launch does: the application is used as
 * MainApplication and MainActivity is driven to RESUMED. The React Native host's packages are then
 * inspected. Test feature flags are set up before any React code is touched.
 */
package ru.telteto.spb.market

import androidx.lifecycle.Lifecycle
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.shell.MainReactPackage
import host.rn.TestReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

  @Test
  fun startsAsAndroidDoesAndThePackageGivesTheModules() {
    ReactNativeFeatureFlagsForTests.setUp()
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)

    val packages = app.reactNativeHost.reactInstanceManager.packages
    assertTrue(packages.any { it is MainReactPackage })
    // Exactly one MarketPackage must be registered. Its native modules and view managers are built
    // against a TestReactContext and compared by name, in order.
    val market = packages.filterIsInstance<MarketPackage>().single()
    val modules = market.createNativeModules(TestReactContext(app))
    assertEquals(listOf("MindboxConnect", "RuStoreInAppUpdateModule", "RuStoreReviewManagerModule", "TPayModule", "TinkoffLoginModule"),
      modules.map { it.name })
    assertEquals(listOf("ExoPlayerView"), market.createViewManagers(TestReactContext(app)).map { it.name })
  }
}
