// Stand-in for the banner videos' host (one MP4 served with HTTP ranges on 127.0.0.1) and for the device's H.264 decoder; steps Robolectric's loopers so ExoPlayer runs.
package host.media

import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.view.TextureView
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSystemClock
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** Serves [body] at every path on 127.0.0.1, honouring `Range: bytes=a-b` (200 / 206 / 416). */
class VideoServer(private val body: ByteArray) : AutoCloseable {
    val requests = AtomicInteger()
    private val pool = Executors.newFixedThreadPool(2)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { ex ->
            try {
                requests.incrementAndGet()
                var start = 0
                var end = body.size - 1
                var status = 200
                // Only the first range written as bytes=start-end or bytes=start- is read. A
                // suffix range such as bytes=-500 does not match, so the whole body comes back
                // with 200, where a server following the HTTP range standard answers 206 with the
                // last 500 bytes.
                Regex("bytes=(\\d+)-(\\d*)").find(ex.requestHeaders.getFirst("Range") ?: "")?.let { m ->
                    start = m.groupValues[1].toInt()
                    if (m.groupValues[2].isNotEmpty()) end = minOf(end, m.groupValues[2].toInt())
                    if (start >= body.size) {
                        ex.responseHeaders.add("Content-Range", "bytes */${body.size}")
                        ex.sendResponseHeaders(416, -1)
                        return@createContext
                    }
                    status = 206
                    ex.responseHeaders.add("Content-Range", "bytes $start-$end/${body.size}")
                }
                ex.responseHeaders.add("Content-Type", "video/mp4")
                ex.sendResponseHeaders(status, (end - start + 1).toLong())
                ex.responseBody.write(body, start, end - start + 1)
            } finally {
                ex.close()
            }
        }
        server.executor = pool
        server.start()
    }

    fun url() = "http://127.0.0.1:${server.address.port}/banner.mp4"

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }
}

object Loopers {
    /** Drains every looper (the main one last), then moves the fake clock on by 10 ms. */
    fun step() {
        val main = Looper.getMainLooper()
        repeat(2) {
            for (l in ShadowLooper.getAllLoopers()) {
                if (l != main && l.thread.isAlive) runCatching { shadowOf(l).idle() }
            }
            shadowOf(main).idle()
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(10))
        Thread.sleep(1) // loader and HTTP threads are plain threads
    }

    fun runUntil(what: String, cond: () -> Boolean) {
        val t0 = System.currentTimeMillis()
        while (!cond()) {
            if (System.currentTimeMillis() - t0 > 20_000) throw AssertionError("timed out waiting for $what")
            step()
        }
    }

    fun runFor(ms: Long) = repeat((ms / 10).toInt()) { step() }
}

/** A pass-through H.264 decoder in Robolectric's codec list (it starts empty), and a surface for the view. */
object FakeCodecs {
    fun installAvc() {
        MediaCodecUtil.clearDecoderInfoCache()
        val name = "fake.video.avc"
        val levels = intArrayOf(CodecProfileLevel.AVCProfileConstrainedBaseline, CodecProfileLevel.AVCProfileBaseline,
            CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh)
            .map { p -> CodecProfileLevel().apply { profile = p; level = CodecProfileLevel.AVCLevel62 } }
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) })
            .setIsEncoder(false)
            .setProfileLevels(levels.toTypedArray())
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(caps).build(),
        )
        // A device's H.264 decoder outputs decoded frames, but this one copies each input buffer's
        // bytes straight into the output buffer, up to whichever buffer has less room left.
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(100_000, 100_000) { inBuf, outBuf ->
            val n = minOf(inBuf.remaining(), outBuf.remaining())
            outBuf.put(inBuf.slice().limit(n))
            inBuf.position(inBuf.position() + n)
        })
    }

    /** What the window gives a TextureView on a device. */
    fun giveSurface(view: TextureView) =
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 64, 48)
}
