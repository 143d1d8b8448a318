/*
 * One history event; id and createdAtMs each default to a separate clock read.
 */
package com.pellerel.android.vpn

data class SessionHistoryEntry(
    val id: Long = System.currentTimeMillis(),
    val title: String,
    val detail: String = "",
    val state: String = "",
    val createdAtMs: Long = System.currentTimeMillis()
)
