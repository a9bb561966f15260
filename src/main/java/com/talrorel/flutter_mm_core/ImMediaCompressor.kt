/*
 * Serves three Flutter method-channel calls for video and image compression. Each call checks its
 * required arguments on the calling thread, then queues its work on a single-thread executor, so
 * requests run one at a time in arrival order. Video work copies the file byte for byte, reporting
 * progress through the event handler. Image work decodes a bitmap, scales it down and encodes it
 * as JPEG. Replies are posted back through a main-looper handler, and dispose stops the executor.
 */
package com.talrorel.flutter_mm_core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.min

internal class ImMediaCompressor(
    private val context: Context,
    private val events: ImMediaCompressorEventHandler,
) : MethodChannel.MethodCallHandler {
    /**
     * There is only one worker thread, so a long video copy delays any image request queued behind
     * it.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Every reply goes through this handler because Flutter channel results are delivered on the
     * platform main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "compressVideo" -> compressVideo(call, result)
            "compressImageBytes" -> compressImageBytes(call, result)
            "compressImageFile" -> compressImageFile(call, result)
            else -> result.notImplemented()
        }
    }

    private fun compressVideo(call: MethodCall, result: MethodChannel.Result) {
        val path = call.argument<String>("path")
        val outputPath = call.argument<String>("outputPath")
        // A missing id becomes an empty string, so progress events are still sent, under that
        // empty id.
        val id = call.argument<String>("id").orEmpty()
        if (path.isNullOrBlank() || outputPath.isNullOrBlank()) {
            result.error("INVALID_ARGUMENT", "path and outputPath are required", null)
            return
        }
        // After the argument checks, all work runs off the main thread, and any exception becomes
        // a COMPRESSION_ERROR reply.
        executor.execute {
            try {
                val source = File(path)
                if (!source.exists() || !source.isFile) {
                    completeError(result, "VIDEO_NOT_FOUND", "Video file not found")
                    return@execute
                }
                // The media retriever throws if it cannot open the file, so unreadable media fails
                // here before any output is written.
                validateReadableVideo(path)
                val output = File(outputPath)
                output.parentFile?.mkdirs()
                // Opening the output would truncate the file being read, so a matching path is
                // reported as finished and returned unchanged.
                if (source.absolutePath == output.absolutePath) {
                    events.progress(id, 1.0)
                    completeSuccess(result, output.absolutePath)
                    return@execute
                }
                copyWithProgress(source, output, id)
                events.progress(id, 1.0)
                // The output is kept only if it is under 95% of the source size. For example, a
                // 1000-byte source needs an output below 950 bytes. Because the copy is byte for
                // byte, the sizes are normally equal, so the copy is deleted and the source path
                // is returned.
                val outputIsUseful = output.length() * 100 < source.length() * 95
                if (!outputIsUseful) {
                    output.delete()
                    completeSuccess(result, source.absolutePath)
                } else {
                    completeSuccess(result, output.absolutePath)
                }
            } catch (error: Exception) {
                completeError(
                    result,
                    "COMPRESSION_ERROR",
                    error.message ?: "Video compression failed",
                )
            }
        }
    }

    /**
     * The duration is read only to force a failure on unreadable media, and its value is
     * discarded. The retriever is released even when reading throws.
     */
    private fun validateReadableVideo(sourcePath: String) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(sourcePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        } finally {
            retriever.release()
        }
    }

    private fun compressImageBytes(call: MethodCall, result: MethodChannel.Result) {
        val bytes = call.argument<ByteArray>("bytes")
        if (bytes == null || bytes.isEmpty()) {
            result.error("INVALID_ARGUMENT", "bytes are required", null)
            return
        }
        executor.execute {
            try {
                // A null decode result is turned into an exception so that it reaches the error
                // reply.
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: throw IllegalStateException("Unable to decode image")
                // If a limit is omitted, the defaults are 1920x1080 at quality 85.
                val maxWidth = call.argument<Int>("maxWidth") ?: 1920
                val maxHeight = call.argument<Int>("maxHeight") ?: 1080
                val quality = call.argument<Int>("quality") ?: 85
                val compressed = compressBitmap(bitmap, maxWidth, maxHeight, quality)
                // Unlike the video path, this replies with the raw JPEG bytes rather than a map.
                mainHandler.post { result.success(compressed) }
            } catch (error: Exception) {
                completeError(
                    result,
                    "IMAGE_COMPRESSION_ERROR",
                    error.message ?: "Image compression failed",
                )
            }
        }
    }

    private fun compressImageFile(call: MethodCall, result: MethodChannel.Result) {
        val sourcePath = call.argument<String>("sourcePath")
        val targetPath = call.argument<String>("targetPath")
        if (sourcePath.isNullOrBlank() || targetPath.isNullOrBlank()) {
            result.error("INVALID_ARGUMENT", "sourcePath and targetPath are required", null)
            return
        }
        executor.execute {
            try {
                val bitmap = BitmapFactory.decodeFile(sourcePath)
                    ?: throw IllegalStateException("Unable to decode image")
                val maxWidth = call.argument<Int>("maxWidth") ?: 1920
                val maxHeight = call.argument<Int>("maxHeight") ?: 1080
                val quality = call.argument<Int>("quality") ?: 85
                val compressed = compressBitmap(bitmap, maxWidth, maxHeight, quality)
                val output = File(targetPath)
                output.parentFile?.mkdirs()
                // A write that fails deletes the partial file, then the error falls through to the
                // catch below.
                writeOrDelete(output) { it.write(compressed) }
                mainHandler.post { result.success(output.absolutePath) }
            } catch (error: Exception) {
                completeError(
                    result,
                    "IMAGE_COMPRESSION_ERROR",
                    error.message ?: "Image compression failed",
                )
            }
        }
    }

    private fun compressBitmap(
        bitmap: Bitmap,
        maxWidth: Int,
        maxHeight: Int,
        quality: Int,
    ): ByteArray {
        // The scale fits the bitmap inside the limits and never enlarges it. For example,
        // 4000x3000 with limits of 1920x1080 gives min(0.48, 0.36) = 0.36, which yields 1440x1080.
        // The 0.01 floor stops zero or negative limits from collapsing the scale.
        val scale = min(
            1f,
            min(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height),
        ).coerceAtLeast(0.01f)
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        } else {
            bitmap
        }
        val output = ByteArrayOutputStream()
        // Quality is clamped into 1..100, so 150 becomes 100 and 0 becomes 1. The output is always
        // JPEG, whatever the input format.
        scaled.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(1, 100), output)
        // Both bitmaps are freed after encoding, and the identity check frees an unscaled bitmap
        // only once. The caller's bitmap cannot be used after this call.
        if (scaled !== bitmap) scaled.recycle()
        bitmap.recycle()
        return output.toByteArray()
    }

    private fun copyWithProgress(source: File, output: File, id: String) {
        // The floor of 1 prevents division by zero. An empty source reads nothing, so the loop
        // sends no progress.
        val total = source.length().coerceAtLeast(1)
        val buffer = ByteArray(8192)
        source.inputStream().use { input ->
            writeOrDelete(output) { stream ->
                var copied = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    stream.write(buffer, 0, read)
                    copied += read
                    // The fraction is updated after each chunk of up to 8192 bytes. For example,
                    // 16384 of 65536 bytes reports 0.25.
                    events.progress(id, copied.toDouble() / total.toDouble())
                }
            }
        }
    }

    /**
     * The file is deleted while the stream is still open, the original exception is rethrown, and
     * the stream is then closed on every path.
     */
    private inline fun writeOrDelete(output: File, write: (OutputStream) -> Unit) {
        output.outputStream().use { stream ->
            try {
                write(stream)
            } catch (error: Exception) {
                // A write that fails midway leaves no partial output behind.
                output.delete()
                throw error
            }
        }
    }

    /**
     * Video replies wrap the path in a map under the key compressedFilePath.
     */
    private fun completeSuccess(result: MethodChannel.Result, path: String) {
        mainHandler.post { result.success(mapOf("compressedFilePath" to path)) }
    }

    private fun completeError(result: MethodChannel.Result, code: String, message: String) {
        mainHandler.post { result.error(code, message, null) }
    }

    /**
     * shutdownNow interrupts the running task and drops queued tasks. After that, the executor
     * accepts no new work.
     */
    fun dispose() {
        executor.shutdownNow()
    }
}
