package com.lorsalin.tv.ui

import com.lorsalin.tv.data.ContentModeResponse
import com.lorsalin.tv.data.PanelApi

/**
 * Always sends "get_state"; a null key is sent as an empty one, which the panel refuses.
 */
suspend fun loadContentMode(api: PanelApi, key: String?): ContentModeResponse {
    return api.contentMode("get_state", key.orEmpty())
}
