/*
 * Plays a script against MainActivity under Robolectric. Each kept line either changes the
 * simulated phone (NFC state, boot count, pause or resume, a discovered tag) or becomes a Dart
 * call on the named channel through the stub messenger, and the call's reply is printed. After
 * every line, the messages the app pushed to Dart are printed and cleared. Tag answers travel
 * through the shared FedIsoDep.responses list, and fromJson turns the script's JSON into maps and
 * byte arrays.
 */
package pl.czaspracy.czaspracy

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.provider.Settings
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.Security
import keystore.AndroidKeyStore
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowNfcAdapter

/**
 * The app's start: builds MainActivity to resumed, then plays the Dart side and the phone from a
 * calls file (-Dcalls=FILE), printing every reply and every message the app sends to Dart.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FedIsoDep::class])
class StartExample {
    @Test
    fun start() {
        // Registered before setup() so keystore lookups made while the activity starts find the
        // in-memory provider.
        Security.addProvider(AndroidKeyStore())
        // setup() runs creation through resume, so channel handlers set in configureFlutterEngine
        // exist before the first line.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val file = File(System.getProperty("calls") ?: "src/test/resources/calls.txt")
        // Lines are trimmed first, so indented # comments and blank lines are skipped too.
        for (line in file.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            // Limit 3 keeps JSON arguments whole: "ch get {"a": 1}" gives ch, get and {"a": 1}.
            val words = line.split(" ", limit = 3)
            println("> $line")
            when (words[0]) {
                "nfc" -> activity.setNfc(words[1])
                "boot_count" -> Settings.Global.putInt(activity.contentResolver, "boot_count", words[1].toInt())
                "pause" -> controller.pause()
                "resume" -> controller.resume()
                "tag", "isodep" -> {
                    // Reads the rest as JSON values, where the answers array is optional: "isodep
                    // [1,2] [[3,4],[5]]" gives id 1,2 and two exchanges, answered 3,4 then 5.
                    val values = JSONTokener(line.substringAfter(" "))
                    val id = fromJson(values.nextValue()) as ByteArray
                    val answers = if (values.more()) values.nextValue() as JSONArray else JSONArray()
                    // Set before discover, since FedIsoDep copies the list when the tag's IsoDep
                    // is built.
                    FedIsoDep.responses = (0 until answers.length()).map { fromJson(answers.get(it)) as ByteArray }
                    activity.discover(id, words[0] == "isodep")
                }
                else -> println(activity.dart(words[0], words[1], words.getOrNull(2)?.let { fromJson(JSONTokener(it).nextValue()) }))
            }
            // Cleared after printing so each line shows only the messages it caused.
            val sent = activity.flutterEngine.binaryMessenger.sent
            sent.forEach { (channel, method, arguments) -> println("< $channel $method ${JSONObject.wrap(arguments)}") }
            sent.clear()
        }
    }
}

/** Robolectric's IsoDep shadow, fed the answers that the phone's next tag gives, one an exchange. */
@Implements(IsoDep::class)
class FedIsoDep : ShadowIsoDep() {
    /**
     * Each IsoDep gets its own queue copied from responses, so every later tag replays the same
     * answers until a line resets them.
     */
    @Implementation
    override fun __constructor__(tag: Tag) = setTransceiveResponseQueue(java.util.ArrayDeque(responses))

    companion object {
        var responses = listOf<ByteArray>()
    }
}

/** A JSON value as Dart would send it: objects become maps, arrays of numbers byte arrays. */
fun fromJson(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
    is JSONArray -> ByteArray(value.length()) { value.getInt(it).toByte() }
    // Numbers pass through toByte, so 200 becomes -56; JSON null becomes Kotlin null.
    JSONObject.NULL -> null
    else -> value
}

/** Calls the app from the Dart side and answers its reply as a line. */
fun MainActivity.dart(channel: String, method: String, arguments: Any?): String {
    // Stays "no reply" if the handler answers only after returning, because the stub messenger's
    // call is synchronous.
    var reply = "no reply"
    flutterEngine.binaryMessenger.call(channel, method, arguments, object : MethodChannel.Result {
        override fun success(result: Any?) { reply = "success ${JSONObject.wrap(result)}" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode: $errorMessage" }
        override fun notImplemented() { reply = "not implemented" }
    })
    return reply
}

/** The phone discovers a tag with this id, plain or ISO-DEP, while reader mode is on. */
fun MainActivity.discover(id: ByteArray, isoDep: Boolean) = shadowOf(NfcAdapter.getDefaultAdapter(this)).dispatchTagDiscovered(
    Tag.createMockTag(id, if (isoDep) intArrayOf(TagTechnology.ISO_DEP) else intArrayOf(), if (isoDep) arrayOf(Bundle()) else arrayOf(), 0),
)

/** The phone's NFC: absent, disabled or enabled. */
fun MainActivity.setNfc(state: String) {
    // "disabled", or any word other than absent and enabled, leaves NFC present but off; the ?.let
    // skips a null adapter.
    ShadowNfcAdapter.setNfcHardwareExists(state != "absent")
    shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_NFC, state != "absent")
    NfcAdapter.getDefaultAdapter(this)?.let { shadowOf(it).setEnabled(state == "enabled") }
}
