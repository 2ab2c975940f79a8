// Stand-in for libVLC's Media: the stream URL and its options (":http-user-agent=" is sent by the
// stand-in MediaPlayer).
package org.videolan.libvlc

class Media(val libVlc: LibVLC, val url: String) {
    internal val options = mutableListOf<String>()

    fun addOption(option: String) { options += option }

    internal val userAgent: String?
        get() = options.lastOrNull { it.startsWith(":http-user-agent=") }?.substringAfter('=')

    fun release() {}
}
