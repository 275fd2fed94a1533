package com.sellanor.nfc

import android.content.Context
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.util.Log

/**
 * UnitagHceService
 *
 * Emulates a Type 4 NFC Tag (ISO 7816-4 over ISO-DEP) so standard NFC
 * readers can scan the phone and receive "UNITAG:<employee_number>"
 * as a plain NDEF Text record.
 *
 * The employee number is read from SharedPreferences on every scan.
 */
class UnitagHceService : HostApduService() {

    companion object {
        private const val TAG = "UnitagHce"

        // NDEF Type 4 Tag application AID (standard, readers already know it)
        private val NDEF_APP_AID = byteArrayOf(
            0xD2.toByte(), 0x76.toByte(), 0x00.toByte(), 0x00.toByte(),
            0x85.toByte(), 0x01.toByte(), 0x01.toByte()
        )

        // Custom app AID, answered the same way as the NDEF app AID
        internal val UNITAG_APP_AID = byteArrayOf(
            0xF0.toByte(), 0x55.toByte(), 0x4E.toByte(), 0x49.toByte(),
            0x54.toByte(), 0x41.toByte(), 0x47.toByte()
        )

        // APDU responses (ISO 7816-4)
        internal val SW_OK                   = byteArrayOf(0x90.toByte(), 0x00.toByte())
        private val SW_ERROR                 = byteArrayOf(0x6F.toByte(), 0x00.toByte())
        private val SW_FILE_NOT_FOUND        = byteArrayOf(0x6A.toByte(), 0x82.toByte())
        private val SW_WRONG_OFFSET          = byteArrayOf(0x6B.toByte(), 0x00.toByte())
        private val SW_INS_NOT_SUPPORTED     = byteArrayOf(0x6D.toByte(), 0x00.toByte())

        // CC file (Capability Container) — describes the NDEF file
        private val CC_FILE = byteArrayOf(
            0x00.toByte(), 0x0F.toByte(),  // CCLEN = 15 bytes
            0x20.toByte(),                  // Mapping version 2.0
            0x00.toByte(), 0x3B.toByte(),  // MLe: max R-APDU data = 59
            0x00.toByte(), 0x34.toByte(),  // MLc: max C-APDU data = 52
            0x04.toByte(),                  // NDEF File Control TLV tag
            0x06.toByte(),                  // Length of NDEF TLV = 6
            0xE1.toByte(), 0x04.toByte(),  // NDEF File ID = E104
            0x04.toByte(), 0x00.toByte(),  // Max NDEF file size = 1024 bytes
            0x00.toByte(),                  // Read access: open
            0xFF.toByte()                   // Write access: denied
        )

        // Currently selected file (set during SELECT, used during READ BINARY)
        private const val FILE_NONE = 0
        private const val FILE_CC   = 1
        private const val FILE_NDEF = 2
        /**
         * This is shared by all service instances. It is reset on every AID select and on
         * deactivation.
         */
        @Volatile private var selectedFile = FILE_NONE
    }

    // ── Called when NFC reader sends a command ────────────────────────────────

    override fun processCommandApdu(apdu: ByteArray?, extras: Bundle?): ByteArray {
        // A null APDU is answered with 6F00.
        if (apdu == null) return SW_ERROR
        Log.d(TAG, "APDU in: ${apdu.toHex()}")

        // The two SELECT forms are told apart by P1: 04 for an AID, 00 or 02 for a file ID.
        return when {
            // SELECT by AID (standard NDEF app)
            apdu.selectsAid(NDEF_APP_AID) -> {
                // Selecting the application clears any file selection, so the reader must select
                // the CC or NDEF file again before reading.
                selectedFile = FILE_NONE
                SW_OK
            }
            // SELECT by AID (our custom app — treat same)
            apdu.selectsAid(UNITAG_APP_AID) -> {
                selectedFile = FILE_NONE
                SW_OK
            }
            // SELECT by file ID: 00 A4 00 0C 02 [fileId_hi] [fileId_lo]
            apdu.selectedFileId() != null -> {
                val fid = apdu.selectedFileId()
                selectedFile = when (fid) {
                    0xE103 -> FILE_CC
                    0xE104 -> FILE_NDEF
                    else   -> FILE_NONE
                }
                // Any other file ID leaves nothing selected, so a later READ BINARY answers 6A82.
                if (selectedFile != FILE_NONE) SW_OK else SW_FILE_NOT_FOUND
            }
            // READ BINARY: 00 B0 offset_hi offset_lo Le
            apdu.size >= 5 && apdu[0] == 0x00.toByte() && apdu[1] == 0xB0.toByte() -> {
                // Offset is big-endian in P1-P2. For example, 00 B0 00 02 10 reads 16 bytes
                // starting at byte 2.
                val offset = ((apdu[2].toInt() and 0xFF) shl 8) or (apdu[3].toInt() and 0xFF)
                val le     = apdu[4].toInt() and 0xFF
                // Le of 00 means 256 bytes, following ISO 7816-4 short Le.
                val maxLe  = if (le == 0) 256 else le

                // With no file selected, the inner return leaves processCommandApdu at once with
                // 6A82.
                val fileData = when (selectedFile) {
                    FILE_CC   -> CC_FILE
                    // The NDEF file is rebuilt on every READ BINARY, so a changed employee number
                    // shows up on the next read.
                    FILE_NDEF -> buildNdefFile()
                    else      -> return SW_FILE_NOT_FOUND
                }

                // An offset equal to the file size is allowed and returns only 9000 with no data.
                if (offset > fileData.size) {
                    SW_WRONG_OFFSET
                } else {
                    // Reads are clipped to the file end. For "UNITAG:42" the file is 18 bytes, so
                    // offset 2 with Le 255 returns bytes 2 to 17.
                    val end = minOf(offset + maxLe, fileData.size)
                    fileData.copyOfRange(offset, end) + SW_OK
                }
            }
            else -> SW_INS_NOT_SUPPORTED
        }
    }

    // ── Called when NFC reader disconnects ────────────────────────────────────

    override fun onDeactivated(reason: Int) {
        // Clearing the selection here means the next tap starts with no file chosen.
        selectedFile = FILE_NONE
    }

    // ── NDEF file content builder ─────────────────────────────────────────────
    //
    // Result: standard NDEF message containing a single Well-Known Text record:
    //   "UNITAG:<employee_number>"
    //
    // Format on the wire (inside the 2-byte NLEN prefix the reader strips):
    //   [0xD1] [0x01] [len] [0x54] [status] [lang "en"] [text bytes]
    //   TNF=0x01 (NFC Forum Well Known Type)
    //   Type="T" (Text Record)
    //   Payload: status byte + "en" + "UNITAG:42"

    private fun buildNdefFile(): ByteArray {
        // A missing preference gives the payload "UNITAG:" with no number after it.
        val empNum = getSharedPreferences("unitag_nfc", Context.MODE_PRIVATE)
            .getString("employee_number", null) ?: ""

        // Standard payload: plain NDEF Text record "UNITAG:42"
        val payload = "UNITAG:$empNum"

        val ndefMessage = buildNdefTextMessage(payload, lang = "en")

        // Prepend 2-byte NLEN
        val nlen = ndefMessage.size
        val fileContent = ByteArray(2 + nlen)
        // NLEN is big-endian. A 16-byte message gives 00 10.
        fileContent[0] = (nlen shr 8 and 0xFF).toByte()
        fileContent[1] = (nlen and 0xFF).toByte()
        System.arraycopy(ndefMessage, 0, fileContent, 2, nlen)

        return fileContent
    }

    /**
     * Build a single NDEF Text record message.
     *
     * NDEF record:
     *   Byte 0:    Header (MB=1, ME=1, SR=1, TNF=001 => 0xD1)
     *   Byte 1:    Type Length = 1 ("T")
     *   Byte 2:    Payload Length
     *   Byte 3:    Type = 0x54 ("T" = Text)
     *   Byte 4:    Status = language code length (UTF-8 encoding)
     *   Bytes 5-6: Language code "en"
     *   Bytes 7+:  UTF-8 text
     */
    private fun buildNdefTextMessage(text: String, lang: String = "en"): ByteArray {
        val langBytes   = lang.toByteArray(Charsets.US_ASCII)
        val textBytes   = text.toByteArray(Charsets.UTF_8)
        // Bits 0 to 5 hold the language code length and bit 7 stays 0 to mark UTF-8, so "en" gives
        // 0x02.
        val langLenByte = (langBytes.size and 0x3F).toByte()

        // Payload = status byte + lang bytes + text bytes
        val payload = ByteArray(1 + langBytes.size + textBytes.size)
        payload[0] = langLenByte
        System.arraycopy(langBytes, 0, payload, 1, langBytes.size)
        System.arraycopy(textBytes, 0, payload, 1 + langBytes.size, textBytes.size)

        // NDEF record with Short Record (SR) flag — payload < 256 bytes
        val header = if (payload.size < 256) {
            // The short record form needs the payload length to fit in one byte. "UNITAG:42" gives
            // 1 + 2 + 9 = 12.
            byteArrayOf(
                0xD1.toByte(),           // MB+ME+SR, TNF=0x01
                0x01.toByte(),           // Type length = 1
                payload.size.toByte(),   // Payload length
                0x54.toByte()            // Type = "T"
            )
        } else {
            // Long record: 4-byte payload length
            byteArrayOf(
                0xC1.toByte(),
                0x01.toByte(),
                (payload.size shr 24 and 0xFF).toByte(),
                (payload.size shr 16 and 0xFF).toByte(),
                (payload.size shr 8  and 0xFF).toByte(),
                (payload.size        and 0xFF).toByte(),
                0x54.toByte()
            )
        }

        // For "UNITAG:42" the record is 4 header bytes plus 12 payload bytes, 16 in all.
        return header + payload
    }

    // ── APDU parsing helpers ──────────────────────────────────────────────────

    /**
     * Check if APDU is a SELECT by AID command:
     * [00] [A4] [04] [00] [len] [aid bytes...]
     */
    private fun ByteArray.selectsAid(aid: ByteArray): Boolean {
        if (size < 5) return false
        if (this[1] != 0xA4.toByte()) return false            // INS = SELECT
        if (this[2] != 0x04.toByte()) return false            // P1 = by name
        val lc = this[4].toInt() and 0xFF
        // Lc must match the AID length exactly, and all Lc data bytes must be present.
        if (lc != aid.size || size < 5 + lc) return false
        return aid.indices.all { this[5 + it] == aid[it] }
    }

    /**
     * Check if APDU is a SELECT by file ID:
     * [00] [A4] [00] [0C] [02] [fid_hi] [fid_lo]
     * Returns file ID as Int, or null if not a file select.
     */
    private fun ByteArray.selectedFileId(): Int? {
        // The 5 header bytes plus a 2-byte file ID make 7 bytes.
        if (size < 7) return null
        if (this[0] != 0x00.toByte()) return null
        if (this[1] != 0xA4.toByte()) return null
        val p1 = this[2].toInt() and 0xFF
        val p2 = this[3].toInt() and 0xFF
        val lc = this[4].toInt() and 0xFF
        if (p1 != 0x00 && p1 != 0x02) return null           // by ID or child DF
        if (p2 != 0x00 && p2 != 0x0C) return null           // first/only occurrence
        if (lc != 2) return null
        return ((this[5].toInt() and 0xFF) shl 8) or (this[6].toInt() and 0xFF)
    }

    private fun ByteArray.toHex(): String =
        joinToString("") { "%02X".format(it) }
}
