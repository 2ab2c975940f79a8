/*
 * Supplies Coil's shared image loader for the app, caching images both in memory and on disk.
 */
package com.lorsalin.tv

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy

class UzairKhanApp : Application(), ImageLoaderFactory {
    /**
     * Coil calls this to build its loader because the Application implements ImageLoaderFactory.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .memoryCache {
            // The memory cache may take up to a quarter of available memory.
            MemoryCache.Builder(this)
                .maxSizePercent(0.25)
                .build()
        }
        .diskCache {
            // The cache sits under the app's cache directory.
            DiskCache.Builder()
                .directory(cacheDir.resolve("poster_cache"))
                // on-device poster cache, 1 GB max
                .maxSizeBytes(1024L * 1024L * 1024L)
                .build()
        }
        .respectCacheHeaders(false)
        .diskCachePolicy(CachePolicy.ENABLED)
        .memoryCachePolicy(CachePolicy.ENABLED)
        .crossfade(true)
        .build()
}
