// Plays the Flutter engine's and the Dart caller's part for one method call (see README.md).
package com.talrorel.flutter_mm_core

import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Base64
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

/**
 * The Robolectric runner supplies the application context and the main looper that the binding and
 * the answer loop use.
 */
@RunWith(RobolectricTestRunner::class)
class ImCoreExample {
    @Test
    fun run() {
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // The -Dcall property is split on whitespace: the first word names the method and each
        // later word is key=value. For example "compressImageBytes bytes=@a.png maxWidth=200"
        // gives method compressImageBytes, the bytes of a.png and the Int 200; other values stay
        // strings, and a word without '=' maps to an empty string.
        val words = System.getProperty("call").orEmpty().trim().split(Regex("\\s+"))
        val arguments = words.drop(1).associate { word ->
            val value = word.substringAfter('=', "")
            word.substringBefore('=') to when {
                value.matches(Regex("\\d+")) -> value.toInt()
                value.startsWith("@") -> File(value.drop(1)).readBytes()
                else -> value
            }
        }
        val messenger = BinaryMessenger()
        val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
        val plugin = ImCorePlugin()
        // Attaching registers the method and event handlers on the stub messenger under their
        // channel names, which the two lookups below fetch; the event sink prints each progress
        // event.
        plugin.onAttachedToEngine(binding)
        (messenger.handlers["flutter_mm_core/media_compressor/events"] as EventChannel.StreamHandler)
            .onListen(null, object : EventChannel.EventSink {
                override fun success(event: Any?) = println("progress: $event")
            })
        var answered = false
        (messenger.handlers["flutter_mm_core/media_compressor"] as MethodChannel.MethodCallHandler)
            .onMethodCall(MethodCall(words[0], arguments), object : MethodChannel.Result {
                // Byte-array results are printed as Base64, so image bytes fit on one line.
                override fun success(result: Any?) = answer(
                    "success: " + if (result is ByteArray) Base64.getEncoder().encodeToString(result) else result,
                )
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    answer("error: $errorCode $errorMessage")
                override fun notImplemented() = answer("notImplemented")
                fun answer(line: String) {
                    println(line)
                    answered = true
                }
            })
        // Idling runs the tasks posted to the main looper, so an answer delivered on the main
        // thread arrives; this loop has no deadline.
        while (!answered) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        plugin.onDetachedFromEngine(binding)
    }
}
