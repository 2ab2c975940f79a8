package com.lorsalin.tv.ui

import com.lorsalin.tv.data.ContentModeResponse
import com.lorsalin.tv.data.PanelApi

// Sends the "set_code" content-mode request for the given key and code,
// leaving the third parameter at its default.
suspend fun setCodeContentModeCall(api: PanelApi, key: String, code: String): ContentModeResponse =
    api.contentMode("set_code", key, code = code)
