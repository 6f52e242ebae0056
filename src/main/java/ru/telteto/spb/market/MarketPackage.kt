/*
 * Registers the app's own native code with React Native. createNativeModules returns five modules
 * and createViewManagers returns one view manager, and each is built with the
 * ReactApplicationContext passed to that call. New instances are created on every call, and React
 * Native makes these calls for packages the host lists, as MainApplication does.
 */
package ru.telteto.spb.market

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

import ru.telteto.spb.market.ExoPlayer.ExoPlayerViewManager
import ru.telteto.spb.market.Mindbox.MindboxConnect
import ru.telteto.spb.market.RuStoreInAppUpdate.RuStoreInAppUpdateModule
import ru.telteto.spb.market.RuStoreReviewManager.RuStoreReviewManagerModule
import ru.telteto.spb.market.TPay.TPayModule
import ru.telteto.spb.market.TinkoffLogin.TinkoffLoginModule

/** The app's own modules and view managers, as React Native creates them. */
class MarketPackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(
      MindboxConnect(reactContext),
      RuStoreInAppUpdateModule(reactContext),
      RuStoreReviewManagerModule(reactContext),
      TPayModule(reactContext),
      TinkoffLoginModule(reactContext),
    )

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(
      ExoPlayerViewManager(reactContext),
    )
}
