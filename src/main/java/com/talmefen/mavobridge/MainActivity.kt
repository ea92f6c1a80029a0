/*
 * Shows a Gossen meter's connection, identity, lux and last error in one TextView, reading through
 * UsbMavoBridge. Meter I/O runs on one worker thread: an opened port queues an identity query then
 * a measurement, and a tap queues a measurement alone. Each state change posts a redraw to the UI
 * thread. The bridge reads started, set in onStart and cleared in onStop, as isSessionActive; the
 * bridge is shut down only in onDestroy, before the worker.
 */
package com.talmefen.mavobridge

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Jediná obrazovka: ukazuje stav měřáku; klepnutí změří znovu. */
class MainActivity : Activity() {
    private lateinit var text: TextView
    private lateinit var bridge: UsbMavoBridge
    /**
     * Runs queued reads one at a time, in order.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    @Volatile private var started = false
    /**
     * Written on the worker and read on the UI thread in show.
     */
    @Volatile private var identity: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        text = TextView(this)
        text.setPadding(32, 32, 32, 32)
        text.setOnClickListener { worker.execute { readMeter(withIdentity = false) } }
        setContentView(text)
        bridge = UsbMavoBridge(
            this,
            isSessionActive = { started },
            onPermissionSettled = {},
            // Shows the newest state: one handed on from another thread may arrive after a newer one.
            onStateChanged = { runOnUiThread { show(bridge.currentState()) } },
            onPortOpened = { worker.execute { readMeter(withIdentity = true) } },
        )
    }

    override fun onStart() {
        super.onStart()
        started = true
        // The message of a BridgeException is already in the state.
        try { bridge.connect() } catch (_: BridgeException) {}
    }

    override fun onStop() {
        started = false
        super.onStop()
    }

    override fun onDestroy() {
        bridge.shutdown()
        worker.shutdown()
        super.onDestroy()
    }

    private fun readMeter(withIdentity: Boolean) {
        try {
            // If queryIdn throws, measure is skipped and identity keeps its old value.
            if (withIdentity) identity = bridge.queryIdn()
            bridge.measure()
        } catch (_: BridgeException) {}
    }

    private fun show(state: BridgeState) {
        text.text = listOf(
            "Zařízení: ${state.device ?: "–"} (${if (state.connected) "připojeno" else "nepřipojeno"})",
            "Identita: ${identity ?: "–"}",
            "Lux: ${state.lastLux ?: "–"} (${state.lastRaw ?: "–"})",
            "Chyba: ${state.lastError ?: "–"}",
        ).joinToString("\n")
    }
}
