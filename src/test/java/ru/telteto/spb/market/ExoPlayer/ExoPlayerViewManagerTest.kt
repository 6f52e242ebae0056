/*
 * Exercises ExoPlayerViewManager with ExoPlayerView instances playing an MP4 from a local
 * VideoServer. Fake AVC codecs are installed before each test and the server is closed after.
 * banner() creates a view through the manager, attaches it to a parent and gives it a surface.
 * props() sends React props as a diff map, and events() reads the JS calls recorded by the context
 * as name@tag. The tests cover playing and caching the URL, the paused prop, the play and reset
 * commands, event delivery, player release on drop, and pruning of old cache folders when a
 * manager is created.
 */
package ru.telteto.spb.market.ExoPlayer

import android.view.TextureView
import android.widget.FrameLayout
import androidx.media3.common.Player
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import host.media.FakeCodecs
import host.media.Loopers
import host.media.VideoServer
import host.rn.TestReactContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.ExoPlayerView
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExoPlayerViewManagerTest {
    private val react = TestReactContext(RuntimeEnvironment.getApplication())
    /**
     * Read once per test instance, both to serve and to compare with the bytes the cache ends up
     * holding.
     */
    private val video = javaClass.getResource("/banner.mp4")!!.readBytes()
    private val server = VideoServer(video)
    private val cacheDir = File(react.cacheDir, "video_banner_cache")
    /**
     * Lazy, so no manager exists until a test uses one. The cache-pruning test depends on this: a
     * manager built eagerly would prune the folder before that test fills it.
     */
    private val manager by lazy { ExoPlayerViewManager(react) }

    @Before fun codecs() = FakeCodecs.installAvc()

    @After fun stop() = server.close()

    private fun banner(tag: Int = 11): ExoPlayerView {
        // The default tag 11 is what untilReady and the event checks expect, as in
        // onVideoReady@11.
        val view = manager.createView(tag, ThemedReactContext(react, react), null, null, JSResponderHandler())
        FrameLayout(react).addView(view)
        FakeCodecs.giveSurface(view)
        return view
    }

    private fun props(view: ExoPlayerView, vararg kv: Any) =
        manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(*kv)))

    /**
     * receiveEvent gets the view tag first and the event name second, so entries read like
     * onVideoReady@11.
     */
    private fun events() = react.jsCalls.filter { it.method == "receiveEvent" }.map { "${it.args[1]}@${it.args[0]}" }

    private fun untilReady() = Loopers.runUntil("onVideoReady") { "onVideoReady@11" in events() }

    @Test
    fun bannerFromManagerPlaysVideoUrlAndCachesItsBytes() {
        val view = banner()
        assertTrue(view is TextureView)
        props(view, "videoUrl", server.url(), "paused", false)
        // Playing to STATE_ENDED passes the whole file through the cache, so the .exo span files
        // add up to exactly the video's byte count.
        Loopers.runUntil("end of video") { view.player.playbackState == Player.STATE_ENDED }

        assertEquals(server.url(), view.player.currentMediaItem!!.localConfiguration!!.uri.toString())
        val spans = cacheDir.walk().filter { it.name.endsWith(".exo") }.sumOf { it.length() }
        assertEquals(video.size.toLong(), spans)
    }

    @Test
    fun pausedPropPausesAndPlaysAlsoWhenSetBeforeReady() {
        val view = banner()
        // paused is set before videoUrl and still holds once the player is ready: position stays 0
        // and nothing plays until paused becomes false.
        props(view, "paused", true)
        props(view, "videoUrl", server.url())
        untilReady()
        Loopers.runFor(200)
        assertFalse(view.player.isPlaying)
        assertEquals(0L, view.player.currentPosition)

        props(view, "paused", false)
        Loopers.runFor(200)
        assertTrue(view.player.isPlaying)
        props(view, "paused", true)
        // Setting paused again clears playWhenReady at once, without running the loopers.
        assertFalse(view.player.playWhenReady)
    }

    @Test
    fun playAndResetCommandsAndUnknownIgnored() {
        val view = banner()
        props(view, "videoUrl", server.url())
        untilReady()
        manager.receiveCommand(view, "play", null)
        Loopers.runFor(300)
        assertTrue(view.player.isPlaying)
        assertTrue(view.player.currentPosition > 0)

        // An unknown command such as seek leaves playWhenReady as play set it.
        manager.receiveCommand(view, "seek", null)
        assertTrue(view.player.playWhenReady)

        // reset stops playback and seeks back to position 0.
        manager.receiveCommand(view, "reset", null)
        Loopers.runFor(50)
        assertFalse(view.player.playWhenReady)
        assertEquals(0L, view.player.currentPosition)
    }

    @Test
    fun videoReadyAndPressReachJavaScript() {
        val view = banner()
        props(view, "videoUrl", server.url())
        untilReady()
        view.performClick()
        // Events arrive in order, ready before press, and both names are the exported direct event
        // types.
        assertEquals(listOf("onVideoReady@11", "onPress@11"), events())
        assertEquals(setOf("onVideoReady", "onPress"), manager.exportedCustomDirectEventTypeConstants!!.keys)
    }

    @Test
    fun dropReleasesPlayerAndLeavesParentEvenWhenAlreadyDetached() {
        val view = banner()
        props(view, "videoUrl", server.url())
        // Dropping a view releases its player and removes the view from its parent. The second
        // view is detached first to show that drop also works without a parent.
        manager.onDropViewInstance(view)
        assertTrue(view.player.isReleased)
        assertNull(view.parent)

        val detached = banner(12)
        (detached.parent as FrameLayout).removeView(detached)
        manager.onDropViewInstance(detached)
        assertTrue(detached.player.isReleased)
    }

    @Test
    fun oldCacheFilesGoWhenManagerIsCreatedNewerStay() {
        // What earlier runs left: spans in the cache's numbered folders, indexed in the app's database.
        val earlier = SimpleCache(cacheDir, NoOpCacheEvictor(), StandaloneDatabaseProvider(react))
        // Writes 30 committed four-byte spans, keyed v0 to v29, through a separate SimpleCache.
        // That cache is then released, since a cache folder can be held by one SimpleCache at a
        // time and the manager opens the same folder.
        repeat(30) { i ->
            val hole = earlier.startReadWrite("v$i", 0, 4)
            val f = earlier.startFile("v$i", 0, 4)
            f.writeBytes(byteArrayOf(1, 2, 3, 4))
            earlier.commitFile(f, 4)
            earlier.releaseHoleSpan(hole)
        }
        earlier.release()
        val day = 24 * 60 * 60 * 1000L
        // Two numbered span folders are aged, one to eight days and one to six. Creating a manager
        // must delete the eight-day folder and leave every file in the six-day one.
        val (old, newer) = cacheDir.listFiles()!!.filter { it.isDirectory }.take(2)
        old.setLastModified(System.currentTimeMillis() - 8 * day)
        newer.setLastModified(System.currentTimeMillis() - 6 * day)
        val newerSpans = newer.list()!!.toSet()

        ExoPlayerViewManager(react)
        assertFalse(old.exists())
        assertEquals(newerSpans, newer.list()!!.toSet())
    }
}
