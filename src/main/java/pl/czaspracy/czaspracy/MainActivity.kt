package pl.czaspracy.czaspracy

import android.nfc.NfcAdapter
import io.flutter.embedding.FlutterActivity
import io.flutter.embedding.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import nfc.reader.PluginMethodCallHandler

class MainActivity : FlutterActivity() {
    var readerMode: String? = null
    var challenge: ByteArray? = null
    var activeSessionId: String? = null
    // Reader mode can only be enabled while the activity is resumed.
    var nfcReady = false
    var channel: MethodChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.binaryMessenger
        MethodChannel(messenger, "czaspracy/keep_awake").setMethodCallHandler(PluginMethodCallHandler(this, 0))
        MethodChannel(messenger, "czaspracy/clock").setMethodCallHandler(PluginMethodCallHandler(this, 1))
        channel = MethodChannel(messenger, "czaspracy/nfc_reader")
        channel!!.setMethodCallHandler(PluginMethodCallHandler(this, 2))
    }

    override fun onResume() {
        super.onResume()
        nfcReady = true
    }

    override fun onPause() {
        nfcReady = false
        super.onPause()
    }

    fun stopActiveReaderMode() {
        NfcAdapter.getDefaultAdapter(this)?.disableReaderMode(this)
        readerMode = null
        challenge = null
        activeSessionId = null
    }

    fun sendReadIfCurrent(sessionId: String, mode: String?, result: Map<String, Any?>) {
        if (sessionId == activeSessionId && mode == readerMode) channel?.invokeMethod("onRead", result)
    }
}
