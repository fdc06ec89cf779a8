/*
 * Identifies one process run by its pid and start time; encode and parse round-trip the
 * "pid:startTime" token.
 */
package com.dalvovik.bratvpn

/**
 * One run of one process: a pid and the start time that /proc/<pid>/stat reports for it, so a
 * reused pid is a different instance.
 */
data class ProcessInstance(
    val pid: Int,
    val startTime: Long,
) {
    /** The token written to marker files and intent extras; [parse] reads it back. */
    fun encode(): String = "$pid:$startTime"

    companion object {
        /** Null unless [token] is exactly "<pid>:<startTime>" with both positive. */
        fun parse(token: String): ProcessInstance? {
            // trim tolerates surrounding whitespace, such as a trailing newline from a marker
            // file. For example, " 12:345\n" parses, but "12:0", "12" and "12:3:4" all give null.
            val parts = token.trim().split(':')
            if (parts.size != 2) return null
            val pid = parts[0].toIntOrNull()?.takeIf { it > 0 } ?: return null
            val startTime = parts[1].toLongOrNull()?.takeIf { it > 0L } ?: return null
            return ProcessInstance(pid, startTime)
        }
    }
}
