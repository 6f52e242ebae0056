/*
 * Embeds a video player view in React Native whose instances all stream through one shared disk
 * cache. The constructor builds that cache once: a folder under the app cache directory capped at
 * 50 MB with least-recently-used eviction, where week-old files are deleted. The cache is wrapped
 * in an HTTP-backed CacheDataSource.Factory that is handed to every ExoPlayerView. JavaScript
 * drives each view through the videoUrl and paused props and the play and reset commands. When
 * React drops a view, its player is released before the view is detached.
 */
package ru.telteto.spb.market.ExoPlayer

import android.content.Context
import android.view.ViewGroup

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

import java.io.File

import androidx.media3.database.DatabaseProvider
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache

import unnamed.ExoPlayerView

/**
 * The cache is created in the constructor, so it exists before any view is created and is shared
 * by all views of this manager.
 */
class ExoPlayerViewManager(reactContext: ReactApplicationContext) : SimpleViewManager<ExoPlayerView>() {
    private var cache: SimpleCache? = null
    private var cacheDataSourceFactory: CacheDataSource.Factory? = null
    private val PLAY = "play"
    private val RESET = "reset"

    init {
        initializeCache(reactContext)
    }

    override fun getName(): String = "ExoPlayerView"

    override fun createViewInstance(reactContext: ThemedReactContext): ExoPlayerView {
        // The factory is set in init, so a view gets the shared cached source unless cache setup
        // threw.
        return ExoPlayerView(reactContext, cacheDataSourceFactory)
    }

    /**
     * React Native may already have taken the view from its parent. The player is released before
     * the view leaves its parent.
     */
    override fun onDropViewInstance(view: ExoPlayerView) {
        super.onDropViewInstance(view)
        val parent = view.parent as? ViewGroup
        view.release()
        parent?.removeView(view)
    }

    /**
     * Only the names play and reset are acted on; any other id, or a null id, does nothing, and
     * args are ignored.
     */
    override fun receiveCommand(root: ExoPlayerView, commandId: String?, args: ReadableArray?) {
        if (commandId == PLAY) {
            root.play()
        } else if (commandId == RESET) {
            root.reset()
        }
    }

    private fun cleanOldCacheFiles(cacheDir: File) {
        val currentTime = System.currentTimeMillis()
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which still fits in Int before widening to
        // Long.
        val weekInMillis: Long = 7 * 24 * 60 * 60 * 1000

        // listFiles gives null for a missing folder or an I/O error, and then nothing is deleted.
        // Only top-level entries are aged; an old directory goes whole, whatever the age of its
        // contents.
        cacheDir.listFiles()?.forEach { file ->
            if (currentTime - file.lastModified() > weekInMillis) {
                if (file.isDirectory) {
                    file.deleteRecursively()
                } else {
                    file.delete()
                }
            }
        }
    }

    private fun initializeCache(context: Context) {
        val cacheDir = File(context.cacheDir, "video_banner_cache")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        // 50 × 1024 × 1024 = 52,428,800 bytes; the L suffix keeps the product in Long.
        val evictor = LeastRecentlyUsedCacheEvictor(50L * 1024 * 1024)
        val databaseProvider: DatabaseProvider = StandaloneDatabaseProvider(context)
        cache = SimpleCache(cacheDir, evictor, databaseProvider)
        cleanOldCacheFiles(cacheDir)
        cacheDataSourceFactory = CacheDataSource.Factory()
            .setCache(cache!!)
            .setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory())
    }

    override fun getCommandsMap(): Map<String, Int>? {
        return mapOf(
            PLAY to 1,
            RESET to 2
        )
    }

    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any>? {
        return mutableMapOf(
            "onVideoReady" to mutableMapOf("registrationName" to "onVideoReady"),
            "onPress" to mutableMapOf("registrationName" to "onPress")
        )
    }

    @ReactProp(name = "videoUrl")
    fun setVideoUrl(view: ExoPlayerView, url: String) {
        view.setVideoUri(url)
    }

    @ReactProp(name = "paused")
    fun setPaused(view: ExoPlayerView, paused: Boolean) {
        // The paused prop maps both ways, so setting it false starts playback.
        if (paused) view.pause()
        else view.play()
    }
}
