/*
 * Holds the hex and preference helpers shared with MainActivityTest, and tests UnitagHceService
 * the way a reader reaches it: command APDUs written as hex go into processCommandApdu and the
 * answers are compared as hex. readTagText walks a full Type 4 NDEF read and returns the record's
 * text, so both test classes can check what readers get after a number is saved. The last test
 * checks the manifest entry and the order of the two registered AID filters.
 */
package com.sellanor.nfc

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.cardemulation.HostApduService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.xmlpull.v1.XmlPullParser

/**
 * Uses the same file and key literals as MainActivity, so a number saved here is what the activity
 * and the service read.
 */
fun saveNumber(number: String) = RuntimeEnvironment.getApplication()
    .getSharedPreferences("unitag_nfc", Context.MODE_PRIVATE).edit().putString("employee_number", number).apply()

/**
 * Two hex digits make each byte; an odd-length string leaves a single-digit last chunk.
 */
private fun String.hexBytes() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

fun ByteArray.hex() = joinToString("") { "%02X".format(it) }

/**
 * A null command is passed unchanged to processCommandApdu.
 */
fun UnitagHceService.answer(apdu: String?): String = processCommandApdu(apdu?.hexBytes(), null).hex()

/** A reader's standard Type 4 NDEF read: returns the text of the tag's first record. */
fun readTagText(service: UnitagHceService): String {
    // Follows the standard Type 4 order: select the application, select and read the capability
    // container, then select the NDEF file.
    assertEquals("9000", service.answer("00A4040007D276000085010100"))
    assertEquals("9000", service.answer("00A4000C02E103"))
    assertEquals("000F20003B00340406E104040000FF9000", service.answer("00B000000F"))
    assertEquals("9000", service.answer("00A4000C02E104"))
    // The first four hex digits are the two-byte message length; its low byte becomes the Le of
    // the next read, so a length of 0x0010 gives "00B0000210".
    val nlen = service.answer("00B0000002").take(4)
    // Offset 2 skips the length field itself.
    val message = service.answer("00B00002" + nlen.takeLast(2))
    assertEquals("9000", message.takeLast(4))
    // dropLast(4) removes the four hex digits of the status word.
    val record = NdefMessage(message.dropLast(4).hexBytes()).records.single()
    assertEquals(NdefRecord.TNF_WELL_KNOWN, record.tnf)
    assertEquals("T", String(record.type))
    // Byte 0 is the status byte, bytes 1 and 2 are the language code, and the rest is the text.
    assertEquals("en", String(record.payload, 1, 2))
    return String(record.payload, 3, record.payload.size - 3)
}

@RunWith(RobolectricTestRunner::class)
class UnitagHceServiceTest {
    private val service = Robolectric.buildService(UnitagHceService::class.java).create().get()

    @Test
    fun readerGetsSavedNumberAsTextRecord() {
        saveNumber("42")
        assertEquals("UNITAG:42", readTagText(service))
        assertEquals("9000", service.answer("00A4040007F0554E49544147"))
    }

    @Test
    fun errorAnswers() {
        service.answer("00A4040007D2760000850101")
        // With only the application selected and no file, reads fail.
        assertEquals("6A82", service.answer("00B0000002"))
        assertEquals("6A82", service.answer("00A4000C02E105"))
        assertEquals("6A82", service.answer("00B0000002"))
        service.answer("00A4000C02E103")
        // The capability container is 15 bytes long: a read at offset 15 returns no data with
        // 9000, and a read at offset 16 returns 6B00.
        assertEquals("9000", service.answer("00B0000F01"))
        assertEquals("6B00", service.answer("00B0001001"))
        // Deactivation drops the selected file, so the next read fails again.
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS)
        assertEquals("6A82", service.answer("00B0000002"))
        assertEquals("6D00", service.answer("00D6000001FF"))
        assertEquals("6F00", service.answer(null))
    }

    @Test
    fun manifestRegistersServiceForBothAids() {
        val context = RuntimeEnvironment.getApplication()
        val intent = Intent(HostApduService.SERVICE_INTERFACE).setPackage(context.packageName)
        val info = context.packageManager.resolveService(intent, PackageManager.GET_META_DATA)!!.serviceInfo
        assertEquals(UnitagHceService::class.java.name, info.name)
        assertEquals(Manifest.permission.BIND_NFC_SERVICE, info.permission)
        val xml = context.resources.getXml(info.metaData.getInt(HostApduService.SERVICE_META_DATA))
        val aids = mutableListOf<String>()
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType == XmlPullParser.START_TAG && xml.name == "aid-filter") {
                aids += xml.getAttributeValue("http://schemas.android.com/apk/res/android", "name")
            }
        }
        // This is list equality, so the filters must appear in this order.
        assertEquals(listOf("D2760000850101", "F0554E49544147"), aids)
    }
}
