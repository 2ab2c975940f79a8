// Stand-in for libVLC's video output: remembers the SurfaceView it is bound to; nothing is drawn.
package org.videolan.libvlc

import android.view.SurfaceView

class VLCVout {
    var videoView: SurfaceView? = null
        private set
    var attached = false
        private set

    fun setVideoView(view: SurfaceView) { videoView = view }

    fun attachViews() { attached = videoView != null }

    fun detachViews() { attached = false }
}
