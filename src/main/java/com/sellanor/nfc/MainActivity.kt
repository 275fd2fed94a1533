/*
 * Reads an employee number from an NFC Forum Text record on a card, stores it in shared
 * preferences, and in task mode sends it to a device over ISO-DEP. Both flows put the adapter into
 * reader mode and get their tag on a binder thread, then move back to the UI thread to update
 * views and leave reader mode. showState shows NFC availability and the stored number, and it runs
 * again on every resume and after a successful card read. The card flow is tracked by readingCard;
 * the task flow keeps no flag and ends once one device's reply or error is shown.
 */
package com.sellanor.nfc

import android.content.Context
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.Ndef
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.sellanor.nfc.databinding.ActivityMainBinding
import java.io.IOException

/**
 * The one screen: shows whether readers can scan this phone, reads the employee number from a
 * card into the preferences that [UnitagHceService] answers from, and in task mode sends that
 * number to a task device.
 */
class MainActivity : AppCompatActivity() {

    /**
     * The test helper saveNumber writes this file name and key literally, so renaming them here
     * breaks those tests; PREFIX is both required on cards and added when sending.
     */
    companion object {
        private const val PREFS = "unitag_nfc"
        private const val KEY_EMPLOYEE_NUMBER = "employee_number"
        private const val PREFIX = "UNITAG:"
    }

    private lateinit var binding: ActivityMainBinding
    private var nfcAdapter: NfcAdapter? = null
    /**
     * True between startReadingCard and stopReadingCard; it decides whether the read button starts
     * a read or cancels one.
     */
    private var readingCard = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        binding.versionLabel.text = getString(R.string.version_label, versionName)

        binding.btnReadCard.setOnClickListener { if (readingCard) stopReadingCard() else startReadingCard() }
        // Task mode only enables the scan button and swaps the description; it does not stop a
        // pending card read.
        binding.switchTaskMode.setOnCheckedChangeListener { _, on ->
            binding.taskModeDesc.setText(if (on) R.string.task_mode_card_disabled else R.string.task_mode_desc)
            binding.btnTaskScan.isEnabled = on
        }
        binding.btnTaskScan.setOnClickListener { startTaskScan() }
    }

    override fun onResume() {
        super.onResume()
        showState()
    }

    private val prefs get() = getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A stored empty string counts the same as no number.
     */
    private fun savedNumber(): String? = prefs.getString(KEY_EMPLOYEE_NUMBER, null)?.ifEmpty { null }

    private fun showState() {
        val number = savedNumber()
        // An NFC problem takes priority, so with NFC off the status never shows the stored number.
        binding.status.text = nfcProblem()?.let { getString(it) }
            ?: if (number == null) getString(R.string.status_missing) else getString(R.string.status_ready, number)
        binding.currentValue.text = number.orEmpty()
    }

    /** The string that says why NFC can't be used now, or null when it can. */
    private fun nfcProblem(): Int? = when {
        nfcAdapter == null -> R.string.nfc_unavailable
        nfcAdapter?.isEnabled != true -> R.string.nfc_disabled
        else -> null
    }

    // ── Read card ─────────────────────────────────────────────────────────────

    private fun startReadingCard() {
        // With NFC missing or off, the reason is shown and reader mode is never entered.
        nfcProblem()?.let {
            binding.readerStatus.setText(it)
            return
        }
        // All four tag types, with the default NDEF check left on, so the tag arrives with its
        // NDEF message already read.
        val flags = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V
        nfcAdapter?.enableReaderMode(this, ::onCardDiscovered, flags, null)
        readingCard = true
        binding.readerStatus.setText(R.string.reader_prompt)
        binding.btnReadCard.setText(R.string.reader_cancel)
    }

    private fun stopReadingCard() {
        nfcAdapter?.disableReaderMode(this)
        readingCard = false
        binding.btnReadCard.setText(R.string.read_card)
        binding.readerStatus.text = ""
    }

    /** Runs on a binder thread: the views are touched on the UI thread. */
    private fun onCardDiscovered(tag: Tag) {
        // Only the first record is examined; a tag without NDEF or without a cached message yields
        // null.
        val number = Ndef.get(tag)?.cachedNdefMessage?.records?.firstOrNull()?.let(::employeeNumber)
        runOnUiThread {
            // stopReadingCard clears readerStatus, so the result text must be set after it.
            stopReadingCard()
            if (number == null) {
                binding.readerStatus.setText(R.string.reader_failed)
            } else {
                // apply updates the in-memory preferences at once, so showState below already sees
                // the new number.
                prefs.edit().putString(KEY_EMPLOYEE_NUMBER, number).apply()
                binding.readerStatus.text = getString(R.string.reader_saved, number)
                showState()
            }
        }
    }

    /** The number in an NFC Forum Text record "UNITAG:<number>", or null for any other record. */
    private fun employeeNumber(record: NdefRecord): String? {
        // Only a well-known Text record qualifies; URI and other records give null.
        if (record.tnf != NdefRecord.TNF_WELL_KNOWN || !record.type.contentEquals(NdefRecord.RTD_TEXT)) return null
        val payload = record.payload
        if (payload.isEmpty()) return null
        // The low six bits of the status byte give the language code length; for "en" the byte is
        // 0x02, so the text starts at index 3.
        val textStart = 1 + (payload[0].toInt() and 0x3F)
        // A language length past the payload is rejected; one ending exactly at the end gives
        // empty text, which is rejected below.
        if (textStart > payload.size) return null
        val text = String(payload, textStart, payload.size - textStart, Charsets.UTF_8)
        // "UNITAG:77" gives "77"; "UNITAG:" gives null because nothing follows; "77" gives null
        // for lack of the prefix.
        return text.removePrefix(PREFIX).takeIf { text.startsWith(PREFIX) && it.isNotEmpty() }
    }

    // ── Task scan ─────────────────────────────────────────────────────────────

    private fun startTaskScan() {
        val number = savedNumber()
        // A missing number is reported before any NFC problem.
        val problem = if (number == null) R.string.task_need_number else nfcProblem()
        if (problem != null) {
            binding.taskResult.setText(problem)
            return
        }
        // Only types A and B, which carry ISO-DEP; the NDEF check is skipped because the device is
        // addressed directly with APDUs.
        val flags = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
        // The number is captured now; it is non-null because a null number makes problem non-null
        // and returns above.
        nfcAdapter?.enableReaderMode(this, { tag -> onTaskDevice(tag, number!!) }, flags, null)
        binding.taskResult.setText(R.string.task_scan_prompt)
    }

    /** Runs on a binder thread: the views are touched on the UI thread. */
    private fun onTaskDevice(tag: Tag, number: String) {
        runOnUiThread { binding.taskResult.text = getString(R.string.task_sending, number) }
        // A tag without ISO-DEP, such as an NDEF-only card, gives null and so the error text.
        val reply = IsoDep.get(tag)?.let { sendNumber(it, number) }
        runOnUiThread {
            binding.taskResult.text = reply ?: getString(R.string.task_error)
            nfcAdapter?.disableReaderMode(this)
        }
    }

    /** SELECTs the UNITAG application, then PUT DATA "UNITAG:<number>": the device's reply, or null. */
    private fun sendNumber(isoDep: IsoDep, number: String): String? {
        val aid = UnitagHceService.UNITAG_APP_AID
        val data = (PREFIX + number).toByteArray(Charsets.UTF_8)
        val answer = try {
            // use closes the connection on every exit, including the early return when SELECT
            // fails.
            isoDep.use {
                it.connect()
                // ISO 7816 SELECT by name with the AID; any status other than OK stops before PUT
                // DATA.
                if (!it.transceive(byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, aid.size.toByte()) + aid).endsWithOk()) {
                    return null
                }
                it.transceive(byteArrayOf(0x00, 0xDA.toByte(), 0x00, 0x00, data.size.toByte()) + data)
            }
        } catch (e: IOException) {
            return null
        }
        // The reply is the UTF-8 text before the two status bytes, so "Task for 42" followed by
        // the OK word gives "Task for 42".
        return if (answer.endsWithOk()) String(answer, 0, answer.size - 2, Charsets.UTF_8) else null
    }

    /**
     * Fewer than two bytes cannot hold a status word, so they count as failure.
     */
    private fun ByteArray.endsWithOk(): Boolean =
        size >= 2 && this[size - 2] == UnitagHceService.SW_OK[0] && this[size - 1] == UnitagHceService.SW_OK[1]
}
