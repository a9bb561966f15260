/*
 * Wires the media compressor to Flutter when the plugin attaches to an engine and tears it down on
 * detach. One event handler instance is shared: the compressor pushes progress into it and the
 * event channel uses it as its stream handler, so progress reaches whichever Dart listener is
 * subscribed. Method calls on the media_compressor channel go straight to the compressor.
 */
package com.talrorel.flutter_mm_core

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class ImCorePlugin :
    FlutterPlugin {
    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null
    private var mediaCompressor: ImMediaCompressor? = null
    private var eventHandler: ImMediaCompressorEventHandler? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        attach(binding.binaryMessenger, binding.applicationContext)
    }

    private fun attach(messenger: BinaryMessenger, context: Context) {
        val eventSender = ImMediaCompressorEventHandler()
        val compressor = ImMediaCompressor(context, eventSender)
        methodChannel =
            MethodChannel(messenger, "flutter_mm_core/media_compressor").also {
                it.setMethodCallHandler(compressor)
            }
        eventChannel =
            EventChannel(messenger, "flutter_mm_core/media_compressor/events").also {
                it.setStreamHandler(eventSender)
            }
        eventHandler = eventSender
        mediaCompressor = compressor
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Disposing first stops the background executor before the channel handlers are
        // unregistered and the references dropped.
        mediaCompressor?.dispose()
        methodChannel?.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        mediaCompressor = null
        eventHandler = null
        methodChannel = null
        eventChannel = null
    }
}
