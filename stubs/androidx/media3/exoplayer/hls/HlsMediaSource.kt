// Stand-in for media3's HLS module (media3-exoplayer-hls is not served); DefaultMediaSourceFactory
// loads HlsMediaSource.Factory by name for .m3u8 URLs. It plays a plain playlist: the media
// playlist's segments in order (a master playlist's first variant), each as a progressive stream.
// No live reloading, no adaptive switching. A playlist that can't be loaded or read fails the
// source, as the HLS module's would.
package androidx.media3.exoplayer.hls

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.ParserException
import androidx.media3.common.Timeline
import androidx.media3.common.util.UriUtil
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.CompositeMediaSource
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.io.IOException
import kotlin.concurrent.thread

class HlsMediaSource private constructor(
    private val mediaItem: MediaItem,
    private val dataSourceFactory: DataSource.Factory,
    private val policy: LoadErrorHandlingPolicy,
) : CompositeMediaSource<Unit>() {

    class Factory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        private var policy: LoadErrorHandlingPolicy = DefaultLoadErrorHandlingPolicy()

        /**
         * The DRM provider is ignored here, so protected streams get no DRM sessions; the media3
         * HLS factory keeps the provider and uses it for DRM.
         */
        override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider): Factory = this

        override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy): Factory = apply { this.policy = policy }

        override fun getSupportedTypes(): IntArray = intArrayOf(C.CONTENT_TYPE_HLS)

        override fun createMediaSource(mediaItem: MediaItem): MediaSource =
            HlsMediaSource(mediaItem, dataSourceFactory, policy)
    }

    @Volatile private var playlistError: IOException? = null
    @Volatile private var released = false
    private var segments: MediaSource? = null

    override fun getMediaItem(): MediaItem = mediaItem

    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
        super.prepareSourceInternal(mediaTransferListener)
        released = false
        val handler = Util.createHandlerForCurrentLooper()
        thread(isDaemon = true, name = "hls playlist") {
            try {
                val list = readPlaylist(mediaItem.localConfiguration!!.uri, variantAllowed = true)
                handler.post {
                    if (released) return@post
                    val progressive = ProgressiveMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(policy)
                    val concat = ConcatenatingMediaSource2.Builder().apply {
                        list.forEach { (uri, ms) -> add(progressive.createMediaSource(MediaItem.fromUri(uri)), ms) }
                    }.build()
                    segments = concat
                    prepareChildSource(Unit, concat)
                }
            } catch (e: IOException) {
                playlistError = e
            }
        }
    }

    override fun maybeThrowSourceInfoRefreshError() {
        playlistError?.let { throw it }
        super.maybeThrowSourceInfoRefreshError()
    }

    override fun onChildSourceInfoRefreshed(childSourceId: Unit, mediaSource: MediaSource, newTimeline: Timeline) =
        refreshSourceInfo(newTimeline)

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        segments!!.createPeriod(id, allocator, startPositionUs)

    override fun releasePeriod(mediaPeriod: MediaPeriod) { segments?.releasePeriod(mediaPeriod) }

    override fun releaseSourceInternal() {
        released = true
        segments = null
        playlistError = null
        super.releaseSourceInternal()
    }

    /** Segment URIs with their #EXTINF durations in ms; a master playlist gives its first variant's. */
    private fun readPlaylist(uri: Uri, variantAllowed: Boolean): List<Pair<Uri, Long>> {
        val source = dataSourceFactory.createDataSource()
        val text = try {
            source.open(DataSpec(uri))
            String(DataSourceUtil.readToEnd(source))
        } finally {
            source.close()
        }
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.firstOrNull() != "#EXTM3U") throw ParserException.createForMalformedManifest("Not an HLS playlist", null)
        val out = mutableListOf<Pair<Uri, Long>>()
        var durationMs = C.TIME_UNSET
        var variant = false
        for (line in lines) {
            when {
                line.startsWith("#EXT-X-STREAM-INF") -> variant = true
                line.startsWith("#EXTINF:") -> durationMs = line.substringAfter(':').substringBefore(',')
                    .toDoubleOrNull()?.let { (it * 1000).toLong() } ?: C.TIME_UNSET
                // Every tag except stream-inf and EXTINF is skipped, including #EXT-X-KEY and
                // #EXT-X-MAP. Encrypted or fMP4 segments are therefore read as plain progressive
                // files, unlike the media3 HLS module, which decrypts AES-128 segments and applies
                // init segments.
                line.startsWith("#") -> {}
                variant && variantAllowed -> return readPlaylist(UriUtil.resolveToUri(uri.toString(), line), false)
                else -> {
                    out += UriUtil.resolveToUri(uri.toString(), line) to durationMs
                    durationMs = C.TIME_UNSET
                }
            }
        }
        if (out.isEmpty() || variant) throw ParserException.createForMalformedManifest("No HLS segments", null)
        return out
    }
}
