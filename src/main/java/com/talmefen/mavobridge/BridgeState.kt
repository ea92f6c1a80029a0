package com.talmefen.mavobridge

/** Stav spojení s měřákem, jak ho UsbMavoBridge hlásí přes onStateChanged. */
data class BridgeState(
    val connected: Boolean = false,
    val device: String? = null,
    val lastError: String? = null,
    val lastRaw: String? = null,
    val lastLux: Double? = null,
)
