package unnamed

import android.view.TextureView

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import com.facebook.react.bridge.Arguments
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter

/**
 * The video banner: a TextureView showing an ExoPlayer whose media are read through [dataSourceFactory]
 * (the manager's cache). Sends onVideoReady when the video is ready to play and onPress when pressed.
 */
class ExoPlayerView(
    private val reactContext: ThemedReactContext,
    dataSourceFactory: DataSource.Factory?
) : TextureView(reactContext) {
    val player: ExoPlayer = ExoPlayer.Builder(reactContext)
        .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory!!))
        .build()

    init {
        player.setVideoTextureView(this)
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) sendEvent("onVideoReady")
            }
        })
        setOnClickListener { sendEvent("onPress") }
    }

    fun setVideoUri(url: String) {
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
    }

    fun play() = player.play()

    fun pause() = player.pause()

    /** Back to the start, paused. */
    fun reset() {
        player.pause()
        player.seekTo(0)
    }

    fun release() = player.release()

    private fun sendEvent(name: String) {
        reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(id, name, Arguments.createMap())
    }
}
