/*
 * Provides the app's React Native host. It loads the JS bundle whose main module is "index" and
 * registers the core package together with MarketPackage. Developer support and the new
 * architecture are both turned off.
 */
package ru.telteto.spb.market

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), MarketPackage())

      override fun getJSMainModuleName(): String = "index"

      override fun getUseDeveloperSupport(): Boolean = false

      override val isNewArchEnabled: Boolean = false
    }

  override fun onCreate() {
    super.onCreate()
    // SoLoader must be initialised here, before React Native loads its native libraries. The
    // merged mapping tells it which library names were merged.
    SoLoader.init(this, OpenSourceMergedSoMapping)
  }
}
