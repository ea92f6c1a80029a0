/*
 * Drives MainActivity under Robolectric against simulated Gossen meters and checks its TextView.
 * Tests plug a Mavoprobe or Mavolux into the shadow UsbManager, mostly before controller.setup()
 * so onStart finds it, then change lux, unit, power or permission and wait for the screen to
 * follow. The bridge works on background threads, so checks go through waitUntil, which keeps
 * draining the main looper.
 */
package com.talmefen.mavobridge

import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.TextView
import com.talmefen.mavobridge.meter.Mavolux
import com.talmefen.mavobridge.meter.Mavoprobe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val screen get() = controller.get().findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as TextView
    /**
     * Captures the digits and dots after "Lux: ", so it throws when the screen shows "–" there.
     */
    private val lux get() = Regex("Lux: ([0-9.]+)").find(screen.text)!!.groupValues[1].toDouble()

    /** Runs the main looper, while the background threads work, until the condition holds. */
    private fun waitUntil(seconds: Long = 10, condition: () -> Boolean): Boolean {
        // Polls every 20 ms; idle() runs only tasks already due, so delayed posts need
        // advanceMainLooper. Returns false at the deadline rather than failing.
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    private fun waitFor(vararg texts: String, seconds: Long = 10) {
        if (!waitUntil(seconds) { texts.all { screen.text.contains(it) } }) {
            fail("Screen shows:\n${screen.text}\nbut not all of ${texts.toList()}")
        }
    }

    private fun advanceMainLooper(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun startsWithAPermittedMavoprobeAndShowsItsIdentityAndLux() {
        Mavoprobe(serial = "MP0815").apply { lux = 250.0 }.plug()
        controller.setup()
        waitFor("MAVOPROBE (připojeno)", "Identita: GOSSEN,MAVOPROBE,MP0815", "Lux: 250.0")
    }

    @Test
    fun startsWithASwitchedOnMavoluxOnAnFtdiAdapter() {
        Mavolux().apply { lux = 480.0 }.plug()
        controller.setup()
        // The Mavolux answers no *idn? and its USB strings say FTDI, so this identity comes from
        // the app, not the meter.
        waitFor("MAVOLUX (připojeno)", "Identita: GOSSEN,MAVOLUX,5032B", "Lux: 480.0")
    }

    @Test
    fun aTapMeasuresAgain() {
        val meter = Mavoprobe().apply { lux = 250.0 }
        meter.plug()
        controller.setup()
        waitFor("Lux: 250.0")
        meter.lux = 1200.0
        screen.performClick()
        waitFor("Lux: 1200.0")
    }

    @Test
    fun waitsForUsbPermissionAndFollowsTheSystemsAnswer() {
        val meter = Mavoprobe()
        // Listed without permission; answerPermission then broadcasts the system's answer, first a
        // refusal, then a grant.
        meter.plug(permitted = false)
        controller.setup()
        waitFor("Čeká se na USB oprávnění")
        meter.answerPermission(granted = false)
        waitFor("USB oprávnění zamítnuto")
        meter.answerPermission(granted = true)
        waitFor("MAVOPROBE (připojeno)", "Lux: 250.0")
    }

    @Test
    fun aGrantedPermissionIsSettledOnceThePortIsOpen() {
        val meter = Mavoprobe()
        meter.plug(permitted = false)
        val settled = mutableListOf<Boolean>()
        // A bridge of its own, with isSessionActive always true, that records each
        // onPermissionSettled value; listen() is called without connect.
        val bridge = UsbMavoBridge(RuntimeEnvironment.getApplication(), { true }, { settled += it }, {}, {})
        bridge.listen()
        meter.answerPermission(granted = true)
        assertTrue(waitUntil { settled.isNotEmpty() })
        assertEquals(listOf(true), settled)
        bridge.shutdown()
    }

    @Test
    fun unplugAndPlugInAgain() {
        val meter = Mavoprobe()
        meter.plug()
        controller.setup()
        waitFor("MAVOPROBE (připojeno)", "Lux: 250.0")
        meter.unplug()
        // The detach is not shown at once: after idle() the screen still reads connected, and it
        // shows the disconnect only after 800 ms of looper time.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.text.contains("(připojeno)"))
        advanceMainLooper(800)
        waitFor("(nepřipojeno)", "Zařízení odpojeno")
        meter.plug()
        waitFor("MAVOPROBE (připojeno)")
    }

    @Test
    fun startsWithItsResourcesAndShowsThatNoMeterIsAttached() {
        val activity = controller.setup().get()
        val info = activity.packageManager.getActivityInfo(activity.componentName, PackageManager.GET_META_DATA)
        assertEquals("Mavo bridge", activity.getString(info.applicationInfo.labelRes))
        assertEquals(R.style.AppTheme, info.applicationInfo.theme)
        waitFor("USB zařízení Gossen nenalezeno")
    }

    @Test
    fun givesUpOnASwitchedOffMavoluxAfterTheThirdTry() {
        Mavolux().apply { switchedOn = false }.plug()
        controller.setup()
        val looper = shadowOf(Looper.getMainLooper())
        repeat(2) {
            // A failed try shows no error and schedules the next one 1 s later.
            assertTrue(waitUntil(20) { looper.lastScheduledTaskTime.toMillis() >= SystemClock.uptimeMillis() + 1_000 })
            assertTrue(screen.text.contains("Chyba: –"))
            advanceMainLooper(1_000)
        }
        // Advancing twice lets the third try run; only its failure shows an error.
        waitFor("(nepřipojeno)", "Mavolux neodpověděl", seconds = 20)
    }

    @Test
    fun leavingClosesThePort() {
        val meter = Mavoprobe()
        meter.plug()
        controller.setup()
        waitFor("Lux: 250.0")
        assertTrue(meter.inUse)
        controller.pause().stop().destroy()
        // Checked without waiting, so the port must be closed by the time destroy returns; the
        // shadow's close clears inUse.
        assertFalse(meter.inUse)
    }

    @Test
    fun readsTheMavoluxAnswerInLxKlxAndFcAsLux() {
        val meter = Mavolux().apply { lux = 250.0 }
        meter.plug()
        controller.setup()
        waitFor("Lux: 250.0")
        // 1500 lux is sent as 1.500 KLX and must come back as 1500.0 lux.
        meter.apply { unit = "KLX"; lux = 1500.0 }
        screen.performClick()
        waitFor("Lux: 1500.0")
        meter.apply { unit = "FC"; lux = 100.0 }
        screen.performClick()
        // Waits for the FC answer in the raw text, so lux below belongs to the new reading.
        waitFor("FC)")
        // The meter rounds 100 / 10.7639 to 9.290 FC, so the lux read back may miss 100 by
        // rounding.
        assertEquals(100.0, lux, 0.01)
    }
}
