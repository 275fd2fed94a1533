/*
 * Drives MainActivity under Robolectric by clicking its views and dispatching mock tags through
 * the shadow NfcAdapter, then checks the view texts and whether reader mode is still on.
 * TaskDeviceShadow replaces IsoDep.transceive with scripted answers. tag and ndefTag build tags
 * whose extras let IsoDep.get and Ndef.get succeed. saveNumber and readTagText come from
 * UnitagHceServiceTest.kt and link the card read to what the service answers. start must enable
 * the NFC feature and the adapter before building the activity, because onCreate fetches the
 * adapter only once.
 */
package com.sellanor.nfc

import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.Ndef
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

/** Plays a task device: it wants the UNITAG SELECT, then answers PUT DATA for the number it got. */
@Implements(IsoDep::class)
class TaskDeviceShadow : ShadowIsoDep() {
    companion object {
        /**
         * Companion state outlives a single test, so start resets it; while true, every command
         * gets a non-OK status.
         */
        var failing = false
    }

    @Implementation
    override fun transceive(data: ByteArray): ByteArray {
        val ok = byteArrayOf(0x90.toByte(), 0)
        return when {
            failing -> byteArrayOf(0x6A, 0x82.toByte())
            // Only this exact SELECT is accepted, so sendNumber must build the same bytes from
            // UnitagHceService.UNITAG_APP_AID.
            data.hex() == "00A4040007F0554E49544147" -> ok
            // PUT DATA passes only when its length byte matches the data: "UNITAG:42" is 9 bytes,
            // the command is 14 bytes and data[4] is 9; the reply is "Task for 42" followed by OK.
            data.hex().startsWith("00DA0000") && data[4].toInt() == data.size - 5 ->
                "Task for ${String(data, 5, data.size - 5).removePrefix("UNITAG:")}".toByteArray() + ok
            else -> byteArrayOf(0x6D, 0)
        }
    }
}

/** Builds a tag the way the NFC service hands one over: techs with their extras. */
fun tag(tech: Int, extras: Bundle = Bundle()): Tag = Tag.createMockTag(byteArrayOf(1), intArrayOf(tech), arrayOf(extras), 0L)

/**
 * Ndef.get reads these extras to build its object, so cachedNdefMessage returns this record
 * without any I/O.
 */
fun ndefTag(record: NdefRecord) = tag(TagTechnology.NDEF, Bundle().apply {
    putParcelable(Ndef.EXTRA_NDEF_MSG, NdefMessage(record))
    putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024)
    putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY)
    putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_4)
})

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TaskDeviceShadow::class])
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val adapter get() = shadowOf(NfcAdapter.getDefaultAdapter(activity))

    private fun view(id: Int) = activity.findViewById<TextView>(id)!!
    private fun text(id: Int) = view(id).text.toString()
    private fun click(id: Int) = view(id).performClick()
    private fun string(id: Int, vararg args: Any) = activity.getString(id, *args)

    @Before
    fun start() {
        TaskDeviceShadow.failing = false
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        // setup runs create, start and resume, so showState has already run.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @Test
    fun screenShowsState() {
        assertEquals("No employee number yet: read your card.", text(R.id.status))
        assertEquals("", text(R.id.currentValue))
        assertEquals("Version 1.0", text(R.id.versionLabel))
        assertEquals("Unitag NFC", text(R.id.title))
        saveNumber("42")
        // saveNumber writes without the activity knowing, so the number only appears once a resume
        // runs showState again.
        controller.pause().resume()
        assertEquals("Ready: readers get UNITAG:42.", text(R.id.status))
        assertEquals("42", text(R.id.currentValue))
        adapter.setEnabled(false)
        controller.pause().resume()
        assertEquals("NFC is off. Turn it on in the settings.", text(R.id.status))
        // With NFC off, the read button shows the problem text and reader mode stays off.
        click(R.id.btnReadCard)
        assertEquals(string(R.string.nfc_disabled), text(R.id.readerStatus))
        assertFalse(adapter.isInReaderMode)
    }

    @Test
    fun readCardSavesNumberThatReadersGet() {
        click(R.id.btnReadCard)
        assertEquals(string(R.string.reader_prompt), text(R.id.readerStatus))
        assertEquals("Cancel", text(R.id.btnReadCard))
        // On the test's main thread runOnUiThread runs at once, so results can be checked right
        // after dispatch.
        adapter.dispatchTagDiscovered(ndefTag(NdefRecord.createTextRecord("en", "UNITAG:77")))
        assertEquals("Saved number 77.", text(R.id.readerStatus))
        assertEquals("77", text(R.id.currentValue))
        assertEquals("Read card", text(R.id.btnReadCard))
        assertFalse(adapter.isInReaderMode)
        // A freshly built service reads the number the way a reader would, showing that the card
        // read reaches the HCE answers.
        assertEquals("UNITAG:77", readTagText(Robolectric.buildService(UnitagHceService::class.java).create().get()))

        // An empty number after the prefix and a URI record both fail, and each leaves the stored
        // 77 in place.
        for (record in listOf(NdefRecord.createTextRecord("en", "UNITAG:"), NdefRecord.createUri("https://x/UNITAG:5"))) {
            click(R.id.btnReadCard)
            adapter.dispatchTagDiscovered(ndefTag(record))
            assertEquals(string(R.string.reader_failed), text(R.id.readerStatus))
            assertEquals("77", text(R.id.currentValue))
        }
        // The second click cancels the pending read and clears its status.
        click(R.id.btnReadCard)
        click(R.id.btnReadCard)
        assertFalse(adapter.isInReaderMode)
        assertEquals("Read card", text(R.id.btnReadCard))
        assertEquals("", text(R.id.readerStatus))
    }

    @Test
    fun taskScanSendsNumberAndShowsReply() {
        assertFalse(view(R.id.btnTaskScan).isEnabled)
        click(R.id.switchTaskMode)
        assertTrue(view(R.id.btnTaskScan).isEnabled)
        assertEquals(string(R.string.task_mode_card_disabled), text(R.id.taskModeDesc))
        // Without a stored number the scan is refused before reader mode starts.
        click(R.id.btnTaskScan)
        assertEquals("Read your card first.", text(R.id.taskResult))

        saveNumber("42")
        click(R.id.btnTaskScan)
        assertEquals(string(R.string.task_scan_prompt), text(R.id.taskResult))
        // An ISO_DEP tag lets IsoDep.get succeed, and the shadow answers both commands.
        adapter.dispatchTagDiscovered(tag(TagTechnology.ISO_DEP))
        assertEquals("Task for 42", text(R.id.taskResult))
        assertFalse(adapter.isInReaderMode)

        TaskDeviceShadow.failing = true
        // A failing device, and then a tag without ISO-DEP, both end in the error text.
        click(R.id.btnTaskScan)
        adapter.dispatchTagDiscovered(tag(TagTechnology.ISO_DEP))
        assertEquals("Task scan failed.", text(R.id.taskResult))
        click(R.id.btnTaskScan)
        adapter.dispatchTagDiscovered(ndefTag(NdefRecord.createTextRecord("en", "UNITAG:1")))
        assertEquals("Task scan failed.", text(R.id.taskResult))
    }
}
