/*
 * Connects an Android device to a light meter over USB serial, reads lux values from it and
 * reports each state change through callbacks. Two meters are handled: a CDC device matched by
 * vendor and product id (MAVOPROBE_NAME), and any FTDI-vendor adapter (MAVOLUX_NAME), which must
 * first answer a probe query before it counts as connected. USB broadcasts for permission, attach
 * and detach drive connect and close, and a detach is only acted on after a delayed re-check. The
 * open port, the FTDI failure counter and the port I/O are guarded by ioLock. Queries made through
 * queryIdn and measure write a command and read one line back under that lock.
 */
package com.talmefen.mavobridge

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.FtdiSerialDriver
import com.hoho.android.usbserial.driver.ProbeTable
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The callbacks are the only outward channel. isSessionActive is checked before every connect,
 * open and retry, onStateChanged receives each new BridgeState, onPermissionSettled reports the
 * outcome of a permission prompt, and onPortOpened runs after ioLock has been released.
 */
class UsbMavoBridge(
    private val context: Context,
    private val isSessionActive: () -> Boolean,
    private val onPermissionSettled: (Boolean) -> Unit,
    private val onStateChanged: (BridgeState) -> Unit,
    private val onPortOpened: () -> Unit,
) {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Guards port and ftdiFailCount, and is held for each whole write-and-read exchange so that
     * two queries never interleave on the wire.
     */
    private val ioLock = Any()

    private var port: UsbSerialPort? = null
    private var receiversRegistered = false
    /**
     * Replaced as a whole by updateState and never mutated in place, so a caller of currentState
     * gets a consistent snapshot.
     */
    private var state = BridgeState()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs tasks in the order they were submitted, which onUsbPermission relies on
     * to read the result after an open has finished.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Elapsed-realtime stamp of the last permission prompt, used to throttle prompts to one every
     * 2 seconds.
     */
    private var lastPermissionRequestAt = 0L
    // Ověří, jestli odpojené zařízení opravdu zmizelo; pokud je stále připojeno, jen se znovu připojí.
    private val detachConfirm = Runnable {
        // A CDC device must match vendor and product, but for FTDI any device from the same vendor
        // counts as still present.
        val stillThere = usbManager.deviceList.values.any {
            if (pendingDetachVendor == MAVOPROBE_VENDOR_ID) {
                it.vendorId == pendingDetachVendor && it.productId == pendingDetachProduct
            } else {
                it.vendorId == pendingDetachVendor
            }
        }
        // A device that is still listed means the detach was transient, so the code reconnects
        // without a permission prompt instead of closing.
        if (stillThere) {
            if (isSessionActive()) {
                try { connect(requestPermission = false) } catch (_: BridgeException) {}
            }
            return@Runnable
        }
        // The counter is reset so that a replugged adapter gets a fresh set of three probe
        // attempts.
        synchronized(ioLock) { ftdiFailCount = 0 }
        mainHandler.removeCallbacks(ftdiRetry)
        // abandon = true drops the port object without calling close on it.
        close(reason = "Zařízení odpojeno", abandon = true)
    }

    /**
     * Records the ids from the most recent detach for detachConfirm; a later detach overwrites
     * them before the check runs.
     */
    private var pendingDetachVendor = 0
    private var pendingDetachProduct = 0

    // Neodpovídající Mavolux se zkusí znovu; po třetím neúspěchu se adaptér vyřadí až do odpojení.
    private var ftdiFailCount = 0
    /**
     * Posted 1 second after a failed probe, and cancelled by a successful open, by a confirmed
     * detach or by shutdown.
     */
    private val ftdiRetry = Runnable {
        if (!isSessionActive()) return@Runnable
        try { connect(requestPermission = false) } catch (_: BridgeException) {}
    }
    /**
     * Device ids of FTDI adapters that failed the probe three times, which findMeterDevice skips.
     * It is a concurrent set because the receiver and the I/O thread both touch it.
     */
    private val rejectedFtdi: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // runCatching keeps any exception thrown by connect or a callback from escaping
            // onReceive.
            runCatching {
                when (intent.action) {
                    ACTION_USB_PERMISSION -> onUsbPermission(intent)
                    UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                        // An intent without a device extra is ignored.
                        val device = intent.usbDevice() ?: return
                        if (isMavo(device) && isSessionActive()) {
                            try {
                                connect(requestPermission = true)
                            } catch (_: BridgeException) {
                            }
                        }
                    }
                    UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                        val device = intent.usbDevice() ?: return
                        // Detaching a rejected adapter lifts its rejection, so it is probed again
                        // when it is next plugged in.
                        rejectedFtdi.remove(device.deviceId)
                        if (isMavo(device) || isFtdi(device)) {
                            // Odpojení potvrdíme až po chvíli, jestli zařízení skutečně zmizelo.
                            pendingDetachVendor = device.vendorId
                            pendingDetachProduct = device.productId
                            // Removing the pending check first restarts the 800 ms wait on each
                            // detach, so a burst of detaches leads to a single check.
                            mainHandler.removeCallbacks(detachConfirm)
                            mainHandler.postDelayed(detachConfirm, 800)
                        }
                    }
                }
            }
        }
    }

    fun currentState(): BridgeState = state

    /**
     * Reads port under ioLock, so the answer is not taken in the middle of an open or close.
     */
    fun hasOpenPort(): Boolean = synchronized(ioLock) { port != null }

    /**
     * Safe to call repeatedly, because the flag makes every call after the first do nothing until
     * shutdown unregisters the receiver.
     */
    fun listen() {
        if (receiversRegistered) return
        val filter = IntentFilter().apply {
            addAction(ACTION_USB_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // From API 33 on, a receiver must declare whether it is exported; here it only receives
        // broadcasts from inside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
        receiversRegistered = true
    }

    /**
     * Pending retry and detach checks are cancelled before closing, so neither can reopen the port
     * afterwards.
     */
    fun shutdown(abandon: Boolean = false) {
        mainHandler.removeCallbacks(ftdiRetry)
        mainHandler.removeCallbacks(detachConfirm)
        if (receiversRegistered) {
            runCatching { context.unregisterReceiver(receiver) }
            receiversRegistered = false
        }
        close(abandon = abandon)
    }

    /**
     * Finds a meter, checks permission, then opens it. The open runs on ioExecutor when the caller
     * is on the main thread and inline otherwise. It throws BridgeException when no device is
     * usable or permission is missing.
     */
    fun connect(requestPermission: Boolean = true) {
        if (!isSessionActive()) return
        listen()

        val device = findMeterDevice()
        if (device == null) {
            // An already open port is kept when the scan finds nothing, for example because that
            // device is still listed but fails the id checks.
            if (hasOpenPort()) {
                return
            }
            // If an FTDI adapter is attached but every one is rejected, the state shows no device
            // and no error instead of a thrown exception.
            val ftdiAttached = usbManager.deviceList.values.any {
                isFtdi(it)
            }
            if (!ftdiAttached) {
                close(reason = "USB zařízení Gossen nenalezeno")
                throw BridgeException("USB zařízení Gossen nenalezeno")
            }
            updateState(device = null, lastError = null)
            return
        }

        // Throws even after requesting permission; the open is then retried from onUsbPermission
        // once the user answers.
        if (!usbManager.hasPermission(device)) {
            if (requestPermission) {
                requestUsbPermission(device)
                updateState(device = MAVOPROBE_NAME, lastError = "Čeká se na USB oprávnění")
            }
            throw BridgeException("USB oprávnění není uděleno")
        }

        // Na hlavním vlákně se port otevírá na pozadí.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ioExecutor.execute {
                try { openMeter(device) } catch (e: BridgeException) {
                    Log.w(TAG, e.message ?: "open")
                }
            }
        } else {
            openMeter(device)
        }
    }

    /**
     * A port that is already open on the same deviceId is kept as it is, but it still counts as
     * opened, so onPortOpened fires again.
     */
    private fun openMeter(device: UsbDevice) {
        var justOpened = false
        synchronized(ioLock) {
            val active = port
            // If reading the active port's device fails, getOrDefault(true) treats the port as
            // already open rather than reopening it.
            val alreadyOpen = active != null &&
                runCatching { active.device.deviceId == device.deviceId }.getOrDefault(true)
            if (!isSessionActive()) {
                if (port == null) updateState(device = null, lastError = null)
                return
            }
            if (!alreadyOpen) justOpened = openNewPort(device)
            else {
                updateState(device = state.device, lastError = null)
                justOpened = true
            }
        }
        // Called outside the synchronized block, so the callback can issue queries that take
        // ioLock again.
        if (justOpened) onPortOpened()
    }

    /** Volaj jen uvnitr synchronized(ioLock). true = novy port otevren. */
    private fun openNewPort(device: UsbDevice): Boolean {
        // Any previous port is closed first, so at most one port is ever held.
        closeLocked(reason = null, abandon = false)
        val isFtdi = isFtdi(device)
        // throwAndSave returns Nothing, so each missing driver, port or connection records
        // lastError and aborts the open here.
        val driver = findDriver(device) ?: throwAndSave("Nebyl nalezen USB serial driver")
        val selected = driver.ports.firstOrNull() ?: throwAndSave("USB serial driver neobsahuje žádný port")
        val connection = usbManager.openDevice(device) ?: throwAndSave("USB port nejde otevřít")

        try {
            selected.open(connection)
            // Mavolux: 7 datových bitů, 2 stop bity, sudá parita; Mavoprobe: 8N1.
            if (isFtdi) selected.setParameters(BAUD_RATE, 7, 2, 2)
            else selected.setParameters(BAUD_RATE, 8, 1, 0)
            // Purging the buffers and setting the modem lines are best effort; a failure in either
            // one does not stop the open.
            runCatching { selected.purgeHwBuffers(true, true) }
            runCatching { selected.dtr = true; selected.rts = true }

            if (isFtdi) {
                // The probe runs while ioLock is held, and in the worst case it takes several
                // seconds.
                if (!confirmMavolux(selected)) {
                    runCatching { selected.close() }
                    port = null
                    // Worked example: the first and second failures each post ftdiRetry; the third
                    // brings the count to 3, so the adapter is rejected and lastError is set.
                    ftdiFailCount++
                    val giveUp = ftdiFailCount >= 3
                    if (giveUp) rejectedFtdi.add(device.deviceId)
                    updateState(
                        device = null,
                        lastError = if (giveUp) "Mavolux neodpověděl" else null,
                    )
                    // A retry is scheduled only while the session is still active.
                    if (!giveUp && isSessionActive()) mainHandler.postDelayed(ftdiRetry, 1_000)
                    return false
                }
            }
            // Any successful open, of either meter, resets the FTDI failure count and cancels a
            // pending retry.
            ftdiFailCount = 0
            mainHandler.removeCallbacks(ftdiRetry)

            // The session can end during the probe, so it is checked again before the port is
            // stored.
            if (!isSessionActive()) {
                runCatching { selected.close() }
                port = null
                updateState(device = null, lastError = null)
                return false
            }
            port = selected
            updateState(device = if (isFtdi) MAVOLUX_NAME else MAVOPROBE_NAME, lastError = null)
            return true
        } catch (throwable: Exception) {
            // Any exception during open or setup closes the port and is rethrown as a
            // BridgeException with the original cause.
            runCatching { selected.close() }
            port = null
            throwAndSave("Port nejde otevřít: ${throwable.message}", throwable)
        }
    }

    /**
     * With reason null, closeLocked keeps the previous lastError.
     */
    fun close(reason: String? = null, abandon: Boolean = false) {
        synchronized(ioLock) {
            closeLocked(reason, abandon)
        }
    }

    /**
     * The FTDI meter is not queried; a fixed identification string is returned for it.
     */
    fun queryIdn(): String {
        if (state.connected && state.device == MAVOLUX_NAME) {
            return "GOSSEN,MAVOLUX,5032B"
        }
        return sendCommand("*idn?").also { noteLinkAlive(lastRaw = it) }
    }

    /**
     * Returns the lux value together with the raw reply. For the FTDI meter it tries "?" and then
     * "PHOT?", skipping a command whose query throws. The CDC meter gets "mea?" and is parsed by
     * LuxParser.
     */
    fun measure(): Pair<Double, String> {
        if (state.connected && state.device == MAVOLUX_NAME) {
            var lastRaw = ""
            for (cmd in listOf("?", "PHOT?")) {
                val raw = try { sendCommand(cmd, firstLineEnding = "\n") } catch (_: BridgeException) { continue }
                lastRaw = raw
                parseMavolux(raw)?.let {
                    noteLinkAlive(lastRaw = raw, lastLux = it)
                    return it to raw
                }
            }
            // Reached only when neither command gave a parseable reply; the last raw text is kept
            // in the error.
            throwAndSave("Odpověď nejde parsovat jako lux: $lastRaw")
        }
        val raw = sendCommand("mea?")
        val lux = LuxParser.parseLux(raw) ?: throwAndSave("Odpověď nejde parsovat jako lux: $raw")
        noteLinkAlive(lastRaw = raw, lastLux = lux)
        return lux to raw
    }

    /**
     * Runs on the permission broadcast. Every path calls onPermissionSettled exactly once: with
     * false on denial, on an inactive session or on an exception, and otherwise with the connected
     * flag read after the open.
     */
    private fun onUsbPermission(intent: Intent) {
        val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
        if (!granted) {
            updateState(lastError = "USB oprávnění zamítnuto")
            onPermissionSettled(false)
            return
        }
        if (!isSessionActive()) {
            onPermissionSettled(false)
            return
        }
        // The settle task is queued on ioExecutor behind the openMeter task that connect
        // scheduled, so it posts the state after the open has finished.
        try {
            connect(requestPermission = false)
            // On the main thread connect only schedules the open, so the result is read after it.
            ioExecutor.execute { mainHandler.post { onPermissionSettled(state.connected) } }
        } catch (error: BridgeException) {
            updateState(lastError = error.message)
            onPermissionSettled(false)
        }
    }

    /** Ověří, že na FTDI adaptéru odpovídá Mavolux: vypne echo a zkusí dotazy „?" a „PHOT?", ve dvou kolech. */
    private fun confirmMavolux(activePort: UsbSerialPort): Boolean {
        // The modem lines are toggled and stale input is discarded before the first command.
        pulseModemLines(activePort)
        drainInput(activePort)
        var lastSeen = ""
        // Worst case: 280 ms of pulse, then 150 + 2 × (900 + 700) = 3350 ms in the first round and
        // 200 ms more in the second, about 7.2 seconds in total plus the drains.
        repeat(2) { attempt ->
            if (attempt > 0) sleepBrief(200)
            try {
                activePort.write("ECHO OFF\n".toByteArray(Charsets.US_ASCII), WRITE_TIMEOUT_MS)
            } catch (_: Exception) {
                return false
            }
            sleepBrief(150)
            drainInput(activePort)
            for (cmd in listOf("?", "PHOT?")) {
                // Each command is sent with "\n" first, and resent with "\r" only if the reply was
                // blank.
                var raw = writeAndRead(activePort, cmd, "\n", 900)
                if (raw.isBlank()) raw = writeAndRead(activePort, cmd, "\r", 700)
                lastSeen = raw
                Log.i(TAG, "mavolux '$cmd' -> '$raw'")
                if (parseMavolux(raw) != null) {
                    updateState(lastError = null, lastRaw = raw)
                    return true
                }
                drainInput(activePort)
            }
        }
        Log.w(TAG, "mavolux bez odpovědi, poslední='$lastSeen'")
        return false
    }

    /**
     * DTR and RTS are lowered for 80 ms, then raised, with a 200 ms settle time; failures to set
     * the lines are ignored.
     */
    private fun pulseModemLines(activePort: UsbSerialPort) {
        runCatching { activePort.dtr = false; activePort.rts = false }
        sleepBrief(80)
        runCatching { activePort.dtr = true; activePort.rts = true }
        sleepBrief(200)
    }

    /**
     * An interrupt ends the sleep early without raising an exception.
     */
    private fun sleepBrief(ms: Long) {
        try { Thread.sleep(ms) } catch (_: InterruptedException) {}
    }

    /**
     * Unlike queryWithLineEnding this never throws: a write or read failure yields whatever was
     * read, possibly an empty string.
     */
    private fun writeAndRead(
        activePort: UsbSerialPort,
        command: String,
        lineEnding: String,
        timeoutMs: Int,
    ): String {
        var response = ""
        try {
            activePort.write(
                (command + lineEnding).toByteArray(Charsets.US_ASCII),
                WRITE_TIMEOUT_MS,
            )
            response = readAvailable(activePort, timeoutMs)
        } catch (_: Exception) {
        }
        return response
    }

    /** Čte, dokud nepřijde konec řádku (\n / \r) nebo nevyprší čas; vrací i neúplnou odpověď. */
    private fun readAvailable(activePort: UsbSerialPort, timeoutMs: Int): String {
        // Read errors end the loop and the text collected so far is returned, so a dropped link
        // looks the same as a timeout.
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(256)
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Each read blocks for at most 100 ms, so the deadline check runs at least that often.
            val read = try { activePort.read(buffer, 100) } catch (_: Exception) { break }
            if (read > 0) {
                output.write(buffer, 0, read)
                val text = output.toString(Charsets.UTF_8.name())
                if (text.contains('\n') || text.contains('\r')) return text.trim()
            }
        }
        return output.toString(Charsets.UTF_8.name()).trim()
    }

    /** Převede odpověď Mavoluxu na lux: vědecký zápis, číslo s jednotkou (LX, KLX, FC) nebo samotné číslo. */
    private fun parseMavolux(raw: String): Double? {
        // Control characters are stripped except tab, LF and CR, so the line split further down
        // still works.
        val text = raw.replace(Regex("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F]"), "")
        // Example: "1.23E+02 LX" gives 1.23 × 10^2 = 123.0; with FC in the text, "1E1 FC" gives
        // 107.64262.
        Regex("([-+]?\\d+(?:[.,]\\d+)?)\\s*[eE]\\s*([-+]?\\d+)").find(text)?.let { m ->
            val mantissa = m.groupValues[1].replace(',', '.').toDoubleOrNull() ?: return null
            val exp = m.groupValues[2].toIntOrNull() ?: return null
            var value = mantissa * Math.pow(10.0, exp.toDouble())
            if (Regex("\\bFC\\b", RegexOption.IGNORE_CASE).containsMatchIn(text)) value *= 10.764262
            // A negative or non-finite value does not return here; it falls through to the unit
            // pattern.
            if (!value.isInfinite() && !value.isNaN() && value >= 0) return value
        }
        // Example: "5 KLX" gives 5000.0 and "12,5 lx" gives 12.5, with the comma treated as a
        // decimal point.
        Regex("([-+]?\\d+(?:[.,]\\d+)?)\\s*(K?\\s*LX|FC)\\b", RegexOption.IGNORE_CASE).find(text)?.let { m ->
            var v = m.groupValues[1].replace(',', '.').toDoubleOrNull() ?: return null
            val unit = m.groupValues[2].replace(" ", "")
            if (unit.startsWith("K", ignoreCase = true)) v *= 1000.0       // KLX
            if (unit.equals("FC", ignoreCase = true)) v *= 10.764262        // foot-candle → lux
            return v.takeIf { !it.isInfinite() && !it.isNaN() && it >= 0 }
        }
        // As a last resort, the first non-empty line must be a bare number, so "42" parses but "42
        // V" gives null.
        val firstLine = text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: return null
        val single = Regex("^([-+]?\\d+(?:[.,]\\d+)?)$").matchEntire(firstLine) ?: return null
        val v = single.groupValues[1].replace(',', '.').toDoubleOrNull() ?: return null
        return v.takeIf { !it.isInfinite() && !it.isNaN() && it >= 0 }
    }

    /**
     * Opens the port on demand without a permission prompt, then runs the query under ioLock. If
     * the first line ending throws BridgeException, it tries once more with the other: "\n" falls
     * back to "\r\n", and any other ending falls back to "\n".
     */
    private fun sendCommand(command: String, firstLineEnding: String = "\n"): String {
        if (synchronized(ioLock) { port == null }) {
            connect(requestPermission = false)
        }
        // Celý dotaz (zápis i čtení) drží zámek.
        return synchronized(ioLock) {
            val activePort = port ?: throwAndSave("USB zařízení není připojeno")
            drainInput(activePort)
            // A write failure also throws BridgeException, so it too triggers the second attempt.
            val secondTry = if (firstLineEnding == "\n") "\r\n" else "\n"
            try {
                queryWithLineEnding(activePort, command, lineEnding = firstLineEnding)
            } catch (_: BridgeException) {
                queryWithLineEnding(activePort, command, lineEnding = secondTry)
            }
        }
    }

    /**
     * Throws BridgeException when the write fails or when nothing but whitespace arrives before
     * the timeout.
     */
    private fun queryWithLineEnding(
        activePort: UsbSerialPort,
        command: String,
        lineEnding: String,
        timeoutMs: Int = READ_TIMEOUT_MS,
    ): String {
        val bytes = (command + lineEnding).toByteArray(Charsets.US_ASCII)
        try {
            activePort.write(bytes, WRITE_TIMEOUT_MS)
        } catch (e: Exception) {
            throwAndSave("Zařízení odpojeno nebo zápis selhal: ${e.message}", e)
        }
        val response = readResponse(activePort, timeoutMs)
        // readResponse can return a bare "\r\n", which is blank and therefore treated as a
        // timeout.
        if (response.isBlank()) throw BridgeException("Timeout odpovědi")
        return response.trim()
    }

    /**
     * Reads in 20 ms slices until a read returns nothing, so leftover bytes from an earlier reply
     * do not prefix the next one.
     */
    private fun drainInput(activePort: UsbSerialPort) {
        val buffer = ByteArray(256)
        while (true) {
            // A read error counts as no data and ends the drain.
            val read = runCatching { activePort.read(buffer, 20) }.getOrDefault(0)
            if (read <= 0) break
        }
    }

    /**
     * Returns the untrimmed text as soon as a CR or LF has arrived. A read error throws, and if
     * nothing arrives before the deadline it throws "Timeout odpovědi".
     */
    private fun readResponse(
        activePort: UsbSerialPort,
        timeoutMs: Int = READ_TIMEOUT_MS,
    ): String {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(256)
        val deadline = System.currentTimeMillis() + timeoutMs

        while (System.currentTimeMillis() < deadline) {
            val read = try {
                activePort.read(buffer, 100)
            } catch (e: Exception) {
                throwAndSave("Zařízení odpojeno nebo čtení selhalo: ${e.message}", e)
            }
            // A read that returns nothing does not end the loop early; only the deadline does.
            if (read <= 0) continue
            output.write(buffer, 0, read)
            val text = output.toByteArray().toString(Charsets.UTF_8)
            if (text.contains('\n') || text.contains('\r')) return text
        }

        return output.toByteArray().toString(Charsets.UTF_8).trim().ifEmpty {
            throwAndSave("Timeout odpovědi")
        }
    }

    /**
     * With several matching devices, the first one in the deviceList order is chosen.
     */
    private fun findMeterDevice(): UsbDevice? {
        // Přednost má Mavoprobe, jinak FTDI adaptér, který nebyl vyřazen.
        usbManager.deviceList.values.firstOrNull { isMavo(it) }?.let { return it }
        return usbManager.deviceList.values.firstOrNull {
            isFtdi(it) && it.deviceId !in rejectedFtdi
        }
    }

    private fun findDriver(device: UsbDevice): UsbSerialDriver? {
        val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)
        // The default prober is tried first, matched to this device by its device name.
        drivers.firstOrNull { it.device.deviceName == device.deviceName }?.let { return it }

        // An FTDI device with a product id the default table lacks is probed with the FTDI driver
        // under its own ids.
        if (isFtdi(device)) {
            val table = ProbeTable()
                .addProduct(device.vendorId, device.productId, FtdiSerialDriver::class.java)
            UsbSerialProber(table).probeDevice(device)?.let { return it }
        }

        // probeDevice returns null unless the device has exactly the MAVOPROBE ids, so any other
        // device gets no driver.
        val table = ProbeTable()
            .addProduct(MAVOPROBE_VENDOR_ID, MAVOPROBE_PRODUCT_ID, CdcAcmSerialDriver::class.java)
        return UsbSerialProber(table).probeDevice(device)
    }

    /**
     * Does nothing if a prompt was requested less than 2 seconds earlier, for example when attach
     * and connect both ask.
     */
    private fun requestUsbPermission(device: UsbDevice) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastPermissionRequestAt < 2_000) return
        lastPermissionRequestAt = now

        // FLAG_MUTABLE is needed on API 31+, because the system adds the device and the grant
        // result as extras to this intent.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val intent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
            flags,
        )
        usbManager.requestPermission(device, intent)
    }

    /**
     * Caller must hold ioLock. port is cleared before the old port is closed, so updateState
     * already reports disconnected.
     */
    private fun closeLocked(reason: String?, abandon: Boolean) {
        val old = port
        port = null
        // When abandoning, the old port is dropped without calling close on it.
        if (!abandon) {
            runCatching { old?.close() }
        }
        updateState(device = null, lastError = reason ?: state.lastError)
    }

    /**
     * Default arguments read the current state when the call is made, so callers pass only the
     * fields they change.
     */
    private fun updateState(
        device: String? = state.device,
        lastError: String? = state.lastError,
        lastRaw: String? = state.lastRaw,
        lastLux: Double? = state.lastLux,
    ) {
        // Connected requires both an open port and a known device name; a name alone, as while
        // awaiting permission, is not enough.
        val connected = port != null && device in setOf(MAVOPROBE_NAME, MAVOLUX_NAME)
        state = state.copy(
            connected = connected,
            device = device,
            lastError = lastError,
            lastRaw = lastRaw,
            lastLux = lastLux,
        )
        onStateChanged(state)
    }

    /**
     * Does nothing once the session has ended or the port is closed, so a late reply cannot mark a
     * closed link as alive.
     */
    private fun noteLinkAlive(lastRaw: String? = state.lastRaw, lastLux: Double? = state.lastLux) {
        if (!isSessionActive() || port == null) return
        updateState(device = state.device ?: openPortDeviceName(), lastError = null, lastRaw = lastRaw, lastLux = lastLux)
    }

    /**
     * Maps the open port's device back to a meter name, or null if reading it fails or it matches
     * neither meter.
     */
    private fun openPortDeviceName(): String? =
        runCatching { port?.device }.getOrNull()?.let { if (isMavo(it)) MAVOPROBE_NAME else if (isFtdi(it)) MAVOLUX_NAME else null }

    /**
     * Records the message as lastError before throwing, so the failure is visible in the state as
     * well as to the caller.
     */
    private fun throwAndSave(message: String, cause: Throwable? = null): Nothing {
        updateState(lastError = message)
        throw BridgeException(message, cause)
    }

    private fun isMavo(device: UsbDevice): Boolean =
        device.vendorId == MAVOPROBE_VENDOR_ID && device.productId == MAVOPROBE_PRODUCT_ID

    /**
     * Any product id from this vendor counts.
     */
    private fun isFtdi(device: UsbDevice): Boolean =
        device.vendorId == FTDI_VENDOR_ID

    /**
     * API 33 added the typed getParcelableExtra, and the untyped call is deprecated there.
     */
    @Suppress("DEPRECATION")
    private fun Intent.usbDevice(): UsbDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }

    companion object {
        private const val TAG = "TalmefenMavo"
        private const val ACTION_USB_PERMISSION = "com.talmefen.mavobridge.USB_PERMISSION"
        private const val MAVOPROBE_NAME = "MAVOPROBE"
        private const val MAVOLUX_NAME = "MAVOLUX"
        const val MAVOPROBE_VENDOR_ID = 0x1CD7
        const val MAVOPROBE_PRODUCT_ID = 0x4004
        const val FTDI_VENDOR_ID = 0x0403
        private const val BAUD_RATE = 9600
        /**
         * READ_TIMEOUT_MS is readResponse's default limit; the probe uses its own shorter limits
         * of 900 and 700 ms.
         */
        private const val READ_TIMEOUT_MS = 2_000
        private const val WRITE_TIMEOUT_MS = 1_000
    }
}
