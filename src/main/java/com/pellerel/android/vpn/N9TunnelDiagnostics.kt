/*
 * Holds a snapshot of a tunnel's state, server, transport, traffic counters and flags, and renders
 * it as a fixed multi-line plain-text report.
 */
package com.pellerel.android.vpn

data class N9TunnelDiagnostics(
    val state: String,
    val server: String,
    val transport: String,
    val uploaded: Long,
    val downloaded: Long,
    val startedAtMs: Long,
    val autoReconnectEnabled: Boolean,
    val nativeCoreLoaded: Boolean,
    val error: String = ""
) {
    fun toText(): String = buildString {
        appendLine("n9 android tunnel diagnostics")
        appendLine("state=$state transport=$transport server=$server")
        appendLine("traffic uploaded=$uploaded downloaded=$downloaded")
        appendLine("autoReconnectEnabled=$autoReconnectEnabled nativeCoreLoaded=$nativeCoreLoaded")
        appendLine("startedAtMs=$startedAtMs")
        // A blank or whitespace-only error, including the empty default, adds no last_error line,
        // so the report then ends at startedAtMs.
        if (error.isNotBlank()) {
            appendLine("last_error=$error")
        }
    }
}
