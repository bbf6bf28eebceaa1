package pl.czaspracy.czaspracy

import android.nfc.NfcAdapter
import android.provider.Settings
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import nfc.reader.NfcReaderCallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FedIsoDep::class])
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val sent = activity.flutterEngine.binaryMessenger.sent

    private fun nfc(method: String, vararg arguments: Pair<String, Any?>) =
        activity.dart("czaspracy/nfc_reader", method, mapOf(*arguments))

    @Test
    fun keepAwake() {
        assertEquals("success null", activity.dart("czaspracy/keep_awake", "keepAwake", true))
        assertTrue(activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        activity.dart("czaspracy/keep_awake", "keepAwake", false)
        assertEquals(0, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        assertEquals("error bad-argument: Expected boolean", activity.dart("czaspracy/keep_awake", "keepAwake", "yes"))
        assertEquals("not implemented", activity.dart("czaspracy/keep_awake", "sleep", null))
    }

    @Test
    fun clockKeepsItsEpochPerBoot() {
        assertEquals("error clock-unavailable: Boot identity unavailable", activity.dart("czaspracy/clock", "sample", null))
        Settings.Global.putInt(activity.contentResolver, "boot_count", 3)
        val sample = { JSONObject(activity.dart("czaspracy/clock", "sample", null).removePrefix("success ")) }
        val first = sample()
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        val second = sample()
        assertEquals(first.getString("bootId"), second.getString("bootId"))
        assertEquals(500, second.getLong("uptimeMs") - first.getLong("uptimeMs"))
        Settings.Global.putInt(activity.contentResolver, "boot_count", 4)
        assertNotEquals(first.getString("bootId"), sample().getString("bootId"))
    }

    @Test
    fun statusAndStartRefusalsInOrder() {
        activity.setNfc("absent")
        assertEquals("success {\"available\":false,\"enabled\":false}", nfc("status"))
        assertEquals("error : Invalid reader mode", nfc("start", "sessionId" to "s", "mode" to "tag"))
        assertEquals("error bad-session: Invalid session", nfc("start", "mode" to "card"))
        assertEquals("error nfc-unavailable: NFC unavailable", nfc("start", "sessionId" to "s"))
        activity.setNfc("disabled")
        assertEquals("error nfc-disabled: NFC disabled", nfc("start", "sessionId" to "s"))
        activity.setNfc("enabled")
        assertEquals("success {\"available\":true,\"enabled\":true}", nfc("status"))
        controller.pause()
        assertEquals("error reader-not-ready: Reader not ready", nfc("start", "sessionId" to "s"))
        controller.resume()
        assertEquals("success null", nfc("start", "sessionId" to "s", "mode" to "phone"))
        assertTrue(shadowOf(NfcAdapter.getDefaultAdapter(activity)).isInReaderMode)
        assertEquals("error reader-busy: Reader already active", nfc("start", "sessionId" to "t"))
    }

    @Test
    fun challengeOnlyForTheActivePhoneSession() {
        activity.setNfc("enabled")
        nfc("start", "sessionId" to "c", "mode" to "card")
        assertEquals("error bad-challenge: Reader challenge unavailable", nfc("setChallenge", "sessionId" to "c"))
        nfc("stop", "sessionId" to "c")
        nfc("start", "sessionId" to "p", "mode" to "phone")
        assertEquals("error bad-challenge: Reader challenge unavailable", nfc("setChallenge", "sessionId" to "p", "challenge" to ByteArray(121)))
        assertEquals("error bad-challenge: Reader challenge unavailable", nfc("setChallenge", "sessionId" to "q", "challenge" to ByteArray(122)))
        assertEquals("success null", nfc("setChallenge", "sessionId" to "p", "challenge" to ByteArray(122) { 7 }))
        assertEquals(7, activity.challenge!![121].toInt())
    }

    @Test
    fun stopEndsOnlyTheActiveSession() {
        activity.setNfc("enabled")
        nfc("start", "sessionId" to "s")
        assertEquals("success null", nfc("stop", "sessionId" to "other"))
        assertEquals("s", activity.activeSessionId)
        nfc("stop", "sessionId" to "s")
        assertEquals(null, activity.activeSessionId)
        assertTrue(!shadowOf(NfcAdapter.getDefaultAdapter(activity)).isInReaderMode)
    }

    @Test
    fun tagReadsReachDart() {
        activity.setNfc("enabled")
        val read = { id: ByteArray, isoDep: Boolean, answers: List<ByteArray> ->
            FedIsoDep.responses = answers
            activity.discover(id, isoDep)
            JSONObject.wrap(sent.removeAt(0).third).toString()
        }
        nfc("start", "sessionId" to "c", "mode" to "card")
        assertEquals("{\"sessionId\":\"c\",\"bytes\":[4,1,2,255]}", read(byteArrayOf(4, 1, 2, -1), false, listOf()))
        assertEquals("{\"sessionId\":\"c\",\"kind\":\"not-card\"}", read(byteArrayOf(8, 1, 2, 3), false, listOf()))
        assertEquals("{\"sessionId\":\"c\",\"kind\":\"not-card\"}", read(byteArrayOf(4, 1, 2, 3), true, listOf(byteArrayOf())))
        assertEquals("{\"sessionId\":\"c\",\"kind\":\"phone-error\"}", read(byteArrayOf(4, 1, 2, 3), true, listOf(byteArrayOf(1))))
        assertEquals("{\"sessionId\":\"c\",\"kind\":\"phone-error\"}", read(byteArrayOf(4, 1, 2, 3), true, listOf()))
        nfc("stop", "sessionId" to "c")
        nfc("start", "sessionId" to "p", "mode" to "phone")
        assertEquals("{\"sessionId\":\"p\",\"kind\":\"not-phone\"}", read(byteArrayOf(4, 1, 2, 3), false, listOf()))
        assertEquals("{\"sessionId\":\"p\",\"kind\":\"phone\",\"select\":[],\"sign\":null,\"challenge\":null}",
            read(byteArrayOf(4, 1, 2, 3), true, listOf(byteArrayOf())))
        // A read for a session that is no longer current is not sent.
        NfcReaderCallback(activity, "c").onTagDiscovered(android.nfc.Tag.createMockTag(byteArrayOf(1), intArrayOf(), arrayOf(), 0))
        assertTrue(sent.isEmpty())
    }
}
