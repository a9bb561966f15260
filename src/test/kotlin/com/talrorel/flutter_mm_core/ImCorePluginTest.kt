/*
 * Drives ImCorePlugin through the stub messenger the way the Flutter engine and a Dart caller
 * would, under Robolectric. Before each test a fresh plugin is attached and given an event sink
 * that collects progress events into events; after each test it is detached. The call helper finds
 * the method handler by its channel name, sends a MethodCall and records whichever Result callback
 * fires as a list, idling the main looper until that happens. Tests then check that list, the
 * files written under a temporary folder and the collected progress events.
 */
package com.talrorel.flutter_mm_core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ImCorePluginTest {
    /**
     * TemporaryFolder gives each test its own directory and deletes it afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()

    private val messenger = BinaryMessenger()
    private val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
    private val plugin = ImCorePlugin()
    /**
     * JUnit makes a new instance for each test, so the messenger, plugin and collected events
     * start fresh every time.
     */
    private val events = mutableListOf<Any?>()

    @Before
    fun attach() {
        plugin.onAttachedToEngine(binding)
        // The sink is registered before any call is made, so progress sent during a call is
        // captured.
        stream().onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events += event }
        })
    }

    @After
    fun detach() = plugin.onDetachedFromEngine(binding)

    /**
     * The cast fails if whatever is registered under EVENTS is not a stream handler.
     */
    private fun stream() = messenger.handlers[EVENTS] as EventChannel.StreamHandler

    /** Sends a call as the Dart side would and idles the main looper until it is answered. */
    private fun call(method: String, vararg args: Pair<String, Any?>): List<Any?> {
        // Stays null until one of the Result callbacks fires.
        var answer: List<Any?>? = null
        (messenger.handlers[METHODS] as MethodChannel.MethodCallHandler).onMethodCall(
            MethodCall(method, mapOf(*args)),
            object : MethodChannel.Result {
                override fun success(result: Any?) { answer = listOf("success", result) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    answer = listOf("error", errorCode)
                }
                override fun notImplemented() { answer = listOf("notImplemented") }
            },
        )
        // If nothing answers within 10 seconds, answer!! throws and the test fails.
        val deadline = System.currentTimeMillis() + 10_000
        while (answer == null && System.currentTimeMillis() < deadline) {
            // Idling runs the tasks posted to the main looper, where an answer posted from another
            // thread is delivered.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return answer!!
    }

    private fun png(width: Int, height: Int): ByteArray {
        val out = ByteArrayOutputStream()
        // Encodes a blank bitmap as a real PNG of known size, so the plugin receives decodable
        // bytes.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    private fun assertJpeg(bytes: ByteArray, width: Int, height: Int) {
        // A JPEG starts with the bytes FF D8; "and 0xFF" undoes Kotlin's signed Byte, which would
        // otherwise turn 0xFF into -1.
        assertEquals(listOf(0xFF, 0xD8), bytes.take(2).map { it.toInt() and 0xFF })
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(width to height, decoded.width to decoded.height)
    }

    @Test
    fun attachRegistersBothHandlersAndDetachRemovesThem() {
        assertEquals(setOf(METHODS, EVENTS), messenger.handlers.keys)
        plugin.onDetachedFromEngine(binding)
        assertTrue(messenger.handlers.isEmpty())
    }

    @Test
    fun compressVideoReportsProgressAndKeepsTheSourceWhenTheCopyIsNotSmaller() {
        // A 20,000-byte counting pattern; the expected answer is the source path, no file at
        // outputPath, four progress events tagged v1 and a last progress of 1.0.
        val source = tmp.newFile("in.mp4").apply { writeBytes(ByteArray(20_000) { it.toByte() }) }
        val output = File(tmp.root, "out/v.mp4")
        val answer = call("compressVideo", "path" to source.path, "outputPath" to output.path, "id" to "v1")
        assertEquals(listOf("success", mapOf("compressedFilePath" to source.absolutePath)), answer)
        assertFalse(output.exists())
        assertEquals(4, events.size)
        assertTrue(events.all { (it as Map<*, *>)["id"] == "v1" })
        assertEquals(1.0, (events.last() as Map<*, *>)["progress"])
    }

    @Test
    fun compressVideoToItsOwnPathLeavesTheFileUnchanged() {
        val bytes = ByteArray(100) { 7 }
        val source = tmp.newFile("same.mp4").apply { writeBytes(bytes) }
        // outputPath equals path; the answer is that path and the bytes must be left as they were.
        val answer = call("compressVideo", "path" to source.path, "outputPath" to source.path, "id" to "s")
        assertEquals(listOf("success", mapOf("compressedFilePath" to source.absolutePath)), answer)
        assertArrayEquals(bytes, source.readBytes())
    }

    @Test
    fun compressVideoErrors() {
        val out = File(tmp.root, "o.mp4").path
        // A blank path is rejected before the file is looked up.
        assertEquals(listOf("error", "INVALID_ARGUMENT"), call("compressVideo", "path" to " ", "outputPath" to out))
        val missing = File(tmp.root, "missing.mp4").path
        assertEquals(listOf("error", "VIDEO_NOT_FOUND"), call("compressVideo", "path" to missing, "outputPath" to out))
        val broken = tmp.newFile("broken.mp4").apply { writeBytes(ByteArray(10)) }.path
        // Makes Robolectric's metadata retriever throw for this path, as it would for a file that
        // is not media.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), IllegalArgumentException("not media"))
        assertEquals(listOf("error", "COMPRESSION_ERROR"), call("compressVideo", "path" to broken, "outputPath" to out))
        // Reading /proc/self/mem from its start fails (nothing is mapped there): no partial output stays.
        assertEquals(listOf("error", "COMPRESSION_ERROR"), call("compressVideo", "path" to "/proc/self/mem", "outputPath" to out))
        // After both failures, no partial output file is left at out.
        assertFalse(File(out).exists())
    }

    @Test
    fun compressImageBytesFitsTheBoxWithoutEnlarging() {
        // Scale is min(192/400, 108/300) = min(0.48, 0.36) = 0.36, so 400x300 becomes 144x108;
        // with no limits the size stays 400x300.
        val fitted = call("compressImageBytes", "bytes" to png(400, 300), "maxWidth" to 192, "maxHeight" to 108)
        assertJpeg(fitted[1] as ByteArray, 144, 108)
        val unscaled = call("compressImageBytes", "bytes" to png(400, 300))
        assertJpeg(unscaled[1] as ByteArray, 400, 300)
    }

    @Test
    fun compressImageBytesErrors() {
        // An empty byte array counts as a missing argument.
        assertEquals(listOf("error", "INVALID_ARGUMENT"), call("compressImageBytes", "bytes" to ByteArray(0)))
        // Without this, Robolectric's BitmapFactory decodes arbitrary bytes into a bitmap, and the
        // error path would never run.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        assertEquals(
            listOf("error", "IMAGE_COMPRESSION_ERROR"),
            call("compressImageBytes", "bytes" to "not an image".toByteArray()),
        )
    }

    @Test
    fun compressImageFileWritesTheJpegAtTargetPath() {
        val source = tmp.newFile("a.png").apply { writeBytes(png(400, 300)) }
        val target = File(tmp.root, "new/dir/b.jpg")
        // With only maxWidth 200, 400x300 becomes 200x150 with its aspect kept; new/dir does not
        // exist beforehand, and the test expects the file to be written there anyway.
        val answer = call("compressImageFile", "sourcePath" to source.path, "targetPath" to target.path, "maxWidth" to 200)
        assertEquals(listOf("success", target.absolutePath), answer)
        assertJpeg(target.readBytes(), 200, 150)
        // Leaving out targetPath gives INVALID_ARGUMENT.
        assertEquals(listOf("error", "INVALID_ARGUMENT"), call("compressImageFile", "sourcePath" to source.path))
    }

    @Test
    fun unknownMethodAnswersNotImplemented() {
        // Any method name the plugin does not handle must answer notImplemented.
        assertEquals(listOf("notImplemented"), call("compressAudio"))
    }

    @Test
    fun progressIsClampedAndDroppedAfterCancel() {
        // 1.5 is expected to become 1.0 and -0.5 to become 0.0; events reach the sink only once
        // the main looper is idled, and after onCancel further progress is dropped.
        val handler = stream() as ImMediaCompressorEventHandler
        handler.progress("p", 1.5)
        handler.progress("p", -0.5)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(mapOf("id" to "p", "progress" to 1.0), mapOf("id" to "p", "progress" to 0.0)), events)
        handler.onCancel(null)
        handler.progress("p", 0.5)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, events.size)
    }

    @Test
    fun resourceIdKeepsItsValue() {
        // Pins the generated resource constant to a fixed value, so any shift in the resource ids
        // fails here.
        assertEquals(2131296279, io.flutter.ijkplayer_java.R.string.ijkplayer_dummy)
    }

    private companion object {
        /**
         * Both names must match the channels the plugin registers, or the handler lookups return
         * null and the casts fail.
         */
        const val METHODS = "flutter_mm_core/media_compressor"
        const val EVENTS = "flutter_mm_core/media_compressor/events"
    }
}
