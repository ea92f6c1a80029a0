package com.talmefen.mavobridge

import android.content.pm.PackageManager
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithItsResourcesAndShowsThatNoMeterIsAttached() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val info = activity.packageManager.getActivityInfo(activity.componentName, PackageManager.GET_META_DATA)
        assertEquals("Mavo bridge", activity.getString(info.applicationInfo.labelRes))
        assertEquals(R.style.AppTheme, info.applicationInfo.theme)
        val text = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertTrue(text.text.toString(), text.text.contains("USB zařízení Gossen nenalezeno"))
    }
}
