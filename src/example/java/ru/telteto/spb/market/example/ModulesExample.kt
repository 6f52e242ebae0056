package ru.telteto.spb.market.example

import android.app.Activity
import host.rn.TestReactContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.telteto.spb.market.RuStoreInAppUpdate.RuStoreInAppUpdateModule
import ru.telteto.spb.market.RuStoreReviewManager.RuStoreReviewManagerModule
import ru.telteto.spb.market.TPay.TPayModule
import ru.telteto.spb.market.TinkoffLogin.TinkoffLoginModule

/** Runs the module steps alone: mvn -q test -Dtest=ModulesExample -Dsurefire.failIfNoSpecifiedTests=false */
@RunWith(RobolectricTestRunner::class)
class ModulesExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val context = TestReactContext(activity.application)
        runModuleSteps(activity, context, listOf(
            RuStoreInAppUpdateModule(context), RuStoreReviewManagerModule(context), TPayModule(context), TinkoffLoginModule(context)))
    }
}
