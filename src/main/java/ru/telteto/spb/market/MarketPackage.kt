package ru.telteto.spb.market

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

import ru.telteto.spb.market.ExoPlayer.ExoPlayerViewManager
import ru.telteto.spb.market.Mindbox.MindboxConnect

/** The app's own modules and view managers, as React Native creates them. */
class MarketPackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(
      MindboxConnect(reactContext),
      // RuStoreInAppUpdateModule, RuStoreReviewManagerModule, TPayModule, TinkoffLoginModule
    )

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(
      ExoPlayerViewManager(reactContext),
    )
}
