package com.sellanor.nfc

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start under Robolectric, the host here (left out of the test run; README names the command):
 * launches MainActivity on a phone whose NFC is on and prints what each view of the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class ShowScreen {
    @Test
    fun show() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        for (i in 0 until screen.childCount) {
            val view = screen.getChildAt(i)
            if (view is TextView) println("${app.resources.getResourceEntryName(view.id)}: ${view.text}")
        }
    }
}
