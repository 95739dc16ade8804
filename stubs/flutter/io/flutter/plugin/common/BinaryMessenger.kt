// Stand-in for the Flutter embedding's BinaryMessenger (no registry here serves Flutter): it keeps the
// handler that each channel name was given, and delivers the Dart side's calls to it.
package io.flutter.plugin.common

class BinaryMessenger {

    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** What the Dart side does: a call on [channel], answered through [result]. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel]
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }
}
