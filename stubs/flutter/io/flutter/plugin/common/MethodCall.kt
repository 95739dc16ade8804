// Stand-in for the Flutter embedding's MethodCall (no registry here serves Flutter): a method name
// and its arguments as Flutter's codec decodes them, here a Map or null.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {

    /** The argument under [key] when [arguments] is a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
