package com.lorsalin.tv

/**
 * Default for ActivationUiState.rates. Keys are strings, so look up "12", not 12.
 */
val FALLBACK_RATES: Map<String, Int> = mapOf(
    "1" to 300,
    "3" to 900,
    "6" to 1800,
    "12" to 3500,
)
