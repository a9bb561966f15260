// Stand-in for the Flutter embedding's MethodCall: a method name and a map of arguments.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Map<String, Any?>?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments?.get(key) as T?
}
