/*
 * Installs a fake AVC decoder, serves the banner bytes from a VideoServer, and creates the view
 * under a FrameLayout parent. It then sets videoUrl and paused and runs the loopers until
 * onVideoReady shows up among the recorded JS calls. Events are read back from jsCalls, filtered
 * by the view's tag.
 */
package ru.telteto.spb.market.example

import android.widget.FrameLayout
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import host.media.FakeCodecs
import host.media.Loopers
import host.media.VideoServer
import host.rn.TestReactContext
import ru.telteto.spb.market.ExoPlayer.ExoPlayerViewManager
import java.io.File

/**
 * The video banner as JavaScript drives it: [manager] is the app package's ExoPlayerViewManager (one per
 * process: its cache folder opens once). Plays the test MP4 served on 127.0.0.1 until onVideoReady,
 * presses the banner, resets and drops it; prints the events and the cache folder's size.
 */
fun videoSteps(react: TestReactContext, manager: ExoPlayerViewManager, tag: Int = 101) {
    // The fake decoder goes in before any view or player is created.
    FakeCodecs.installAvc()
    VideoServer(VideoServer::class.java.getResource("/banner.mp4")!!.readBytes()).use { server ->
        val view = manager.createView(tag, ThemedReactContext(react, react), null, null, JSResponderHandler())
        // The parent gives the view a place to be detached from, which the parent printed after
        // dropping shows.
        val parent = FrameLayout(react).apply { addView(view) }
        FakeCodecs.giveSurface(view)
        println("video: created ${manager.name} #${view.id} in ${parent.javaClass.simpleName}")
        manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("videoUrl", server.url(), "paused", false)))
        println("video: videoUrl=${server.url()} paused=false")
        // A function, not a list, so each call re-reads jsCalls. It keeps receiveEvent calls whose
        // first argument is this tag and returns their second argument, the event name.
        val events = { react.jsCalls.filter { it.method == "receiveEvent" && it.args[0] == tag }.map { it.args[1] } }
        Loopers.runUntil("onVideoReady") { "onVideoReady" in events() }
        Loopers.runFor(300)
        println("video: ready, playing=${view.player.isPlaying} at ${view.player.currentPosition} ms")
        view.performClick()
        manager.receiveCommand(view, "reset", null)
        println("video: pressed; reset -> at ${view.player.currentPosition} ms, playing=${view.player.isPlaying}")
        // Dropping the view is what the printed released flag and parent reflect.
        manager.onDropViewInstance(view)
        println("video: dropped: released=${view.player.isReleased} parent=${view.parent}")
        println("video: events to JS: ${events()}")
        val cache = File(react.cacheDir, "video_banner_cache")
        // Sums the lengths of every file below the cache folder, at any depth.
        val size = cache.walk().filter { it.isFile }.sumOf { it.length() }
        println("video: cache folder ${cache.name}: $size bytes (video ${server.requests.get()} request(s))")
    }
}
