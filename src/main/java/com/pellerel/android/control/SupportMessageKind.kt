package com.pellerel.android.control

/**
 * PelleRel support message kinds.
 */
enum class SupportMessageKind(val value: String) {
    Text("text"),

    /**
     * Request for the client to submit runtime diagnostics.
     */
    LogRequest("log_request"),

    /**
     * Runtime diagnostic report submitted by the client.
     */
    LogReport("log_report"),
}
