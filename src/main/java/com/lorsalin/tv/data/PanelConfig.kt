package com.lorsalin.tv.data

/** Panel server ka base URL. */
object PanelConfig {
    /**
     * Must end with "/", because Retrofit rejects a base URL that doesn't. The JVM system property
     * lorsalin.panel.url points it elsewhere (a panel on this machine); the default stays.
     */
    val BASE_URL: String get() = System.getProperty("lorsalin.panel.url") ?: "https://panel.example/"
}
