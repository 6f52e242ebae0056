package ru.telteto.spb.market.example

import host.rn.TestReactContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.telteto.spb.market.ExoPlayer.ExoPlayerViewManager

/** Runs the video banner steps alone: mvn -q test -Dtest=VideoExample -Dsurefire.failIfNoSpecifiedTests=false */
@RunWith(RobolectricTestRunner::class)
class VideoExample {
    @Test
    fun run() {
        val react = TestReactContext(RuntimeEnvironment.getApplication())
        videoSteps(react, ExoPlayerViewManager(react))
    }
}
