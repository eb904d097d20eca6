/*
 * Sends each debug, warning or error message to logcat under one tag and also keeps the latest
 * entries in memory, so snapshot can return them as one text block. All access to the deque goes
 * through synchronized methods.
 */
package com.alrerio.vpn

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AlreRioLog {
    private const val TAG = "AlreRio"
    private const val MAX_LINES = 240
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized append.
     */
    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val lines = ArrayDeque<String>()

    @Synchronized
    fun d(message: String) {
        Log.d(TAG, message)
        append("D", message)
    }

    @Synchronized
    fun w(message: String, error: Throwable? = null) {
        Log.w(TAG, message, error)
        append("W", message.withThrowable(error))
    }

    @Synchronized
    fun e(message: String, error: Throwable? = null) {
        Log.e(TAG, message, error)
        append("E", message.withThrowable(error))
    }

    @Synchronized
    fun snapshot(): String =
        if (lines.isEmpty()) {
            "No AlreRio diagnostic events captured in this session."
        } else {
            lines.joinToString(separator = "\n")
        }

    @Synchronized
    private fun append(level: String, message: String) {
        // Keep only the most recent MAX_LINES entries.
        while (lines.size >= MAX_LINES) {
            lines.removeFirst()
        }
        // Each entry is a timestamp, a level letter and the message; a throwable's stack trace
        // adds further lines to the same entry.
        lines.addLast("${timestampFormat.format(Date())} $level $message")
    }

    private fun String.withThrowable(error: Throwable?): String {
        if (error == null) {
            return this
        }
        return "$this\n${Log.getStackTraceString(error)}"
    }
}
