/*
 * fromStorage trims and lowercases its input, so " UDP " reads as Udp, while null or unrecognized
 * values fall back to Auto.
 */
package com.pellerel.android.model

enum class TransportPreference(val storageValue: String) {
    Auto("auto"),
    Udp("udp"),
    Tcp("tcp"),
    Quic("quic");

    companion object {
        fun fromStorage(value: String?): TransportPreference {
            val normalized = value?.trim()?.lowercase()
            return entries.firstOrNull { it.storageValue == normalized } ?: Auto
        }
    }
}
