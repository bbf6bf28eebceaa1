/*
 * Dispatches Flutter method-channel calls to one of three behaviours chosen by handlerId: 0
 * toggles keep-screen-on, 1 samples a clock tied to the current boot, and any other id controls
 * NFC reader mode. The NFC commands share session state on MainActivity: activeSessionId,
 * readerMode and challenge. start sets that state and registers an NfcReaderCallback for the
 * session. setChallenge updates the challenge for the active phone-mode session, and stop calls
 * stopActiveReaderMode for a matching session.
 */
package nfc.reader

import android.nfc.NfcAdapter
import android.os.SystemClock
import android.provider.Settings
import android.view.WindowManager

import java.io.File
import java.util.UUID

import org.json.JSONObject

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import pl.czaspracy.czaspracy.MainActivity

class PluginMethodCallHandler(
    private val activity: MainActivity,
    private val handlerId: Int,
) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        return when(handlerId) {
            // Keeps the screen on while requested.
            0 -> with(activity) {
                // Any method name other than keepAwake gets notImplemented on this handler.
                if (call.method != "keepAwake") return result.notImplemented()
                val arguments = call.arguments
                // Only a Boolean argument is accepted; null or any other type produces
                // bad-argument.
                if (arguments !is Boolean) {
                    return result.error("bad-argument", "Expected boolean", null)
                }
                if (arguments == true) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                result.success(null)
                return
            }
            // Samples a boot-bound monotonic clock.
            1 -> with(activity) {
                if (call.method !="sample") return result.notImplemented()
                try {
                    // Reads boot_count from Settings.Global, defaulting to -1 when the setting is
                    // missing, which is reported as clock-unavailable.
                    val boot = Settings.Global.getInt(contentResolver, "boot_count", -1)
                    if (boot < 0) {
                        result.error("clock-unavailable", "Boot identity unavailable", null)
                        return
                    }

                    // The file keeps the boot count, the elapsedRealtime origin for that boot and
                    // a random UUID that is returned as bootId.
                    val file = File(noBackupFilesDir, "work-clock-epoch-v1.json")
                    val uptimeNow = SystemClock.elapsedRealtime()

                    // The stored epoch is reused only if it has the same boot count and its origin
                    // is not later than now. An unreadable file, invalid JSON or a mismatch yields
                    // a fresh epoch with origin equal to now, which is then written back. Example:
                    // stored boot 7 with origin 1000, sampled at 5000 during boot 7, gives
                    // uptimeMs 4000. After a reboot, uptimeMs restarts at 0.
                    var epoch: JSONObject = try {
                        file
                            .inputStream()
                            .use { input ->
                                input
                                    .reader()
                                    .readText()
                            }
                            .let(::JSONObject)
                    } catch (ignored: Throwable) {
                        null
                    }?.takeIf {
                        it.optInt("boot", -1) == boot &&
                        it.optLong("origin", Long.MAX_VALUE) <= uptimeNow
                    } ?: JSONObject()
                        .put("boot", boot)
                        .put("origin", uptimeNow)
                        .put("", UUID.randomUUID().toString())
                        .also {
                            // A write failure propagates to the outer catch and is reported as
                            // clock-unavailable instead of returning an epoch that was not saved.
                            file.outputStream().use { output -> output.write(it.toString().toByteArray()) }
                        }

                    // uptimeMs is measured from the saved origin with elapsedRealtime, so it keeps
                    // increasing across app restarts within one boot; wallMs is the current
                    // wall-clock time.
                    result.success(mapOf(
                        "bootId" to epoch.getString(""),
                        "uptimeMs" to uptimeNow - epoch.getLong("origin"),
                        "wallMs" to System.currentTimeMillis(),
                    ))
                } catch (ignored: Exception) {
                    result.error("clock-unavailable", "Clock epoch could not be persisted", null)
                }
            }
            // NFC reader control.
            else -> {
                with(activity) {
                    if (call.method == null) return result.notImplemented()
                    // Returns null when the device has no NFC hardware.
                    val adapter = NfcAdapter.getDefaultAdapter(this)
                    when (call.method) {
                        "status" -> result.success(mapOf(
                            "available" to (adapter != null),
                            "enabled" to (adapter?.isEnabled ?: false),
                        ))
                        "start" -> {
                            val sessionId = call.argument<String>("sessionId")
                            // The mode defaults to card when absent; only card and phone are
                            // accepted.
                            val requestedMode = call.argument<String>("mode") ?: "card"
                            if (requestedMode != "card" && requestedMode != "phone") {
                                return result.error("", "Invalid reader mode", null)
                            }
                            // The checks run in this order, so an invalid session is reported
                            // before a busy reader, missing NFC or an unready reader.
                            if (sessionId.isNullOrEmpty() || sessionId.length > 128) {
                                return result.error("bad-session", "Invalid session", null)
                            }
                            // Only one session at a time: start fails while activeSessionId is
                            // set.
                            if (activeSessionId != null) {
                                return result.error("reader-busy", "Reader already active", null)
                            }
                            if (adapter == null) {
                                return result.error("nfc-unavailable", "NFC unavailable", null)
                            }
                            if (!adapter.isEnabled) {
                                return result.error("nfc-disabled", "NFC disabled", null)
                            }
                            if (!nfcReady || channel == null) {
                                return result.error("reader-not-ready", "Reader not ready", null)
                            }
                            // Runs before any session state is set, so an exception here leaves
                            // the activity state unchanged.
                            val auth = KeyStoreManager.getAuthHelper(this)
                            auth.prepare()

                            // Session state is set before enableReaderMode, so a tag discovered at
                            // once reads the new mode. challenge is cleared so a challenge from an
                            // earlier session is never sent.
                            readerMode = requestedMode
                            challenge = null
                            activeSessionId = sessionId
                            try {
                                // Polls NFC-A, B, F and V and skips the NDEF check; the callback
                                // stamps this sessionId on every result.
                                adapter.enableReaderMode(
                                    this,
                                    NfcReaderCallback(this, sessionId),
                                    NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                                        NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V or
                                        NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                                    null,
                                )
                                result.success(null)
                            } catch (ignored: Exception) {
                                stopActiveReaderMode()
                                result.error("reader-failed", "Reader could not start", null)
                            }
                        }
                        "setChallenge" -> {
                            val sessionId = call.argument<String>("sessionId")
                            val newChallenge: ByteArray? = call.argument<ByteArray>("challenge")
                            // A challenge is accepted only for the active session in phone mode,
                            // and it must be null or exactly the 122 bytes NfcReaderCallback
                            // requires. A null challenge clears the stored one.
                            if (
                                sessionId != activeSessionId ||
                                sessionId == null ||
                                readerMode != "phone" ||
                                (newChallenge != null && newChallenge.size != 122)
                            ) {
                                result.error("bad-challenge", "Reader challenge unavailable", null)
                            } else {
                                // Copied so later changes to the caller's array cannot reach the
                                // stored challenge.
                                challenge = newChallenge?.copyOf()
                                result.success(null)
                            }
                        }
                        "stop" -> {
                            val sessionId = call.argument<String>("sessionId")
                            // A sessionId that does not match is ignored but still gets success,
                            // so repeated or stale stops do no harm.
                            if (sessionId == activeSessionId) stopActiveReaderMode()
                            result.success(null)
                        }
                        else -> result.notImplemented()
                    }
                }
            }
        }
    }
}
