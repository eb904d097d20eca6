package com.alrerio.vpn

import java.io.File
import org.json.JSONObject

/**
 * Points the core's error and access logs at app-private files for one capture, and feeds the
 * lines written there into XrayTransportDiagnostics.
 */
object NativeXrayLogCapture {
    private class Sink(val file: File, val source: String, var offset: Long = 0L)

    private val sinks = mutableMapOf<String, List<Sink>>()

    @Synchronized
    fun prepare(captureId: String, cacheDir: File, config: String): String {
        val error = Sink(File(cacheDir, "xray-$captureId-error.log"), "xray_error_file")
        val access = Sink(File(cacheDir, "xray-$captureId-access.log"), "xray_access_file")
        listOf(error, access).forEach { it.file.delete() }
        sinks[captureId] = listOf(error, access)
        val root = JSONObject(config)
        root.put(
            "log",
            (root.optJSONObject("log") ?: JSONObject())
                .put("loglevel", "debug")
                .put("error", error.file.absolutePath)
                .put("access", access.file.absolutePath)
        )
        return root.toString()
    }

    /**
     * Records the lines added to each log file since the last drain; returns how many.
     */
    @Synchronized
    fun drain(captureId: String): Int = sinks[captureId].orEmpty().sumOf { sink ->
        if (!sink.file.exists() || sink.file.length() <= sink.offset) return@sumOf 0
        val text = sink.file.inputStream().use { input ->
            input.skip(sink.offset)
            input.readBytes()
        }
        // Only whole lines are taken, so a line the core is still writing waits for the next drain.
        val complete = text.lastIndexOf('\n'.code.toByte()) + 1
        sink.offset += complete
        val lines = String(text, 0, complete, Charsets.UTF_8).lines().filter { it.isNotBlank() }
        lines.forEach { XrayTransportDiagnostics.record(captureId, sink.source, it) }
        lines.size
    }

    @Synchronized
    fun finish(captureId: String): JSONObject {
        val drained = drain(captureId)
        val files = sinks.remove(captureId).orEmpty()
        return JSONObject()
            .put("lines_drained_at_finish", drained)
            .put("log_files_deleted", files.all { !it.file.exists() || it.file.delete() })
    }
}
