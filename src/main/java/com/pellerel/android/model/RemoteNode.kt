/*
 * Holds one remote node as exchanged in JSON and derives its connection endpoint, a stable id and
 * display labels from it. The endpoint from server feeds stableID, displayName, detailText and
 * isUsable, and isAllowed adds the Wi-Fi mode on top of isUsable.
 */
package com.pellerel.android.model

import org.json.JSONObject

data class RemoteNode(
    val id: String?,
    val name: String?,
    val host: String?,
    val controlPort: Int?,
    val serverOverride: String?,
    val enabled: Boolean,
    val country: String?,
    val city: String?,
    val online: Boolean?,
    val loadPercent: Int?,
    val activeSessions: Int?,
    val maxClients: Int?,
    val wifiMode: String?,
    val autoFallbackOnly: Boolean,
    val localRoutingEnabled: Boolean?,
) {
    val server: String
        get() {
            val override = serverOverride?.trim().orEmpty()
            if (override.isNotEmpty()) return override
            val cleanHost = host?.trim().orEmpty()
            if (cleanHost.isEmpty()) return ""
            // A non-blank override wins; otherwise a missing controlPort defaults to 999, so host
            // " h1 " with no port gives "h1:999", and a blank host yields "", which makes the node
            // unusable.
            return "$cleanHost:${controlPort ?: 999}"
        }

    /**
     * Prefers a non-blank id, then the server endpoint, then the name, so the result can still be
     * an empty string.
     */
    val stableID: String
        get() = id?.takeIf { it.isNotBlank() } ?: server.ifBlank { name.orEmpty() }

    val displayName: String
        get() {
            name?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            // Without a name, joins whichever of city and country are non-blank, e.g. "Oslo +
            // Norway"; if neither is set, falls back to endpointHostWithoutPort of the server and
            // finally to stableID.
            val location = listOfNotNull(
                city?.takeIf { it.isNotBlank() },
                country?.takeIf { it.isNotBlank() },
            ).joinToString(" + ")
            if (location.isNotBlank()) return location
            return endpointHostWithoutPort(server).ifBlank { stableID }
        }

    val detailText: String
        get() = if (server.isBlank()) stableID else server

    fun isUsable(): Boolean = enabled && server.isNotBlank()

    // The Wi-Fi mode limits the node to Wi-Fi or to non-Wi-Fi networks; unknown modes allow both.
    fun isAllowed(onWifi: Boolean): Boolean {
        if (!isUsable()) return false
        val mode = wifiMode?.trim()?.lowercase().orEmpty()
        if (mode.isEmpty()) return true
        // Matching is case-insensitive after trimming, so "WiFi_Only" restricts to Wi-Fi, while
        // "off", "disabled", "disable" and both cellular modes restrict to non-Wi-Fi networks.
        return when (mode) {
            "off", "disabled", "disable" -> !onWifi
            "wifi_only" -> onWifi
            "cellular_only", "mobile_only" -> !onWifi
            else -> true
        }
    }

    /**
     * Writes serverOverride under "server", not the derived endpoint; with org.json, putting a
     * null value removes the key, so null fields are left out.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("host", host)
        .put("control_port", controlPort)
        .put("server", serverOverride)
        .put("enabled", enabled)
        .put("country", country)
        .put("city", city)
        .put("online", online)
        .put("load_percent", loadPercent)
        .put("active_sessions", activeSessions)
        .put("max_clients", maxClients)
        .put("wifi", wifiMode)
        .put("auto_fallback_only", autoFallbackOnly)
        .put("local_routing_enabled", localRoutingEnabled)

    companion object {
        // An absent "enabled" defaults to true and an absent "auto_fallback_only" to false; the
        // Wi-Fi mode is read from "wifi", then from "wifi_mode".
        fun fromJson(json: JSONObject): RemoteNode = RemoteNode(
            id = json.optStringOrNull("id"),
            name = json.optStringOrNull("name"),
            host = json.optStringOrNull("host"),
            controlPort = json.optNullableInt("control_port"),
            serverOverride = json.optStringOrNull("server"),
            enabled = json.optBoolean("enabled", true),
            country = json.optStringOrNull("country"),
            city = json.optStringOrNull("city"),
            online = json.optNullableBoolean("online"),
            loadPercent = json.optNullableInt("load_percent"),
            activeSessions = json.optNullableInt("active_sessions"),
            maxClients = json.optNullableInt("max_clients"),
            wifiMode = json.optStringOrNull("wifi") ?: json.optStringOrNull("wifi_mode"),
            autoFallbackOnly = json.optBoolean("auto_fallback_only", false),
            localRoutingEnabled = json.optNullableBoolean("local_routing_enabled"),
        )
    }
}
