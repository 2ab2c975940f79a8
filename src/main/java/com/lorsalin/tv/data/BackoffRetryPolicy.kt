package com.lorsalin.tv.data

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Keeps the default policy's minimum retry count, for live progressive streams too; the delays
 * below replace only its timing.
 */
internal class BackoffRetryPolicy : DefaultLoadErrorHandlingPolicy(DEFAULT_MIN_LOADABLE_RETRY_COUNT) {
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        // 0) Odatdagi policy TERMINAL deb bilgan xatoda ham qayta urinma.
        if (super.getRetryDelayMsFor(loadErrorInfo) == C.TIME_UNSET) return C.TIME_UNSET
        // 1) 4xx = MANZIL endi yo'q/taqiq, qayta urinish behuda.
        //    C.TIME_UNSET = qayta urinish yo'q.
        val code = (loadErrorInfo.exception as? HttpDataSource.InvalidResponseCodeException)
            ?.responseCode
        if (code != null && code in 400..499) return C.TIME_UNSET
        // 2) Boshqa xato: qisqa backoff — attempt 1 → 1s,
        //    2 → 2s, 3+ → 4s.
        val attempt = loadErrorInfo.errorCount.coerceAtLeast(1)
        // Example: errorCount 5 gives 1000 × 16 = 16000 ms, which the cap cuts to 4000 ms.
        return (1000L * (1L shl (attempt - 1))).coerceAtMost(4000L)
    }
}
