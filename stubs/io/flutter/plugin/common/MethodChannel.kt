// Stand-in for Flutter's method channel, call and messenger: the host engine is not served here.
package io.flutter.plugin.common

class MethodCall(val method: String?, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

/** Hands a Dart-side call to the handler registered for its channel; keeps what the app sends back. */
class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val sent = ArrayList<Triple<String, String, Any?>>()

    fun call(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) =
        handlers.getValue(channel).onMethodCall(MethodCall(method, arguments), result)
}

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.sent.add(Triple(name, method, arguments))
    }
}
