package com.lorsalin.tv.data

/** Panel server ka base URL. */
object PanelConfig {
    /**
     * Must end with "/", because Retrofit rejects a base URL that doesn't.
     */
    const val BASE_URL = "https://panel.example/"
}
