// Stand-in for libVLC's LibVLC instance: the served libvlc-all can't load its native libraries on
// this JVM (and then ends the process), so this holds the options and plays nothing itself.
package org.videolan.libvlc

import android.content.Context

class LibVLC(val context: Context, val options: List<String>) {
    fun release() {}
}
