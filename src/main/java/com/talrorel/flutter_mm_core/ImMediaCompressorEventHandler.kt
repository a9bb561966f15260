/*
 * Forwards compression progress to the Dart listener of the event channel. The sink is stored on
 * listen and cleared on cancel; each progress call posts to the main thread and clamps its value
 * into 0..1, and the event is dropped when no listener is attached.
 */
package com.talrorel.flutter_mm_core

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel

internal class ImMediaCompressorEventHandler : EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    fun progress(id: String, progress: Double) {
        mainHandler.post {
            eventSink?.success(
                mapOf(
                    "id" to id,
                    "progress" to progress.coerceIn(0.0, 1.0),
                ),
            )
        }
    }
}
