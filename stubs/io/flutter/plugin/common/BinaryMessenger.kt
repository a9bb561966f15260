// Stand-in for the Flutter embedding's BinaryMessenger: no codec, no engine. Channels register
// their handlers here under the channel's name, so a caller reaches them by that name.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = mutableMapOf<String, Any>()

    internal fun setHandler(name: String, handler: Any?) {
        if (handler == null) handlers.remove(name) else handlers[name] = handler
    }
}
