/*
 * Turns a server profile reply, held as an org.json JSONObject, into an immutable Kotlin value.
 * The only entry point is fromJson. It reads every snake_case key into the matching property and
 * hands the nested "routing" object and "nodes" array to RoutingPolicy.fromJson and toRemoteNodes.
 */
package com.pellerel.android.model

import org.json.JSONObject

/**
 * Four properties are non-nullable: status, referralBalance, connectionBlocked and nodes. fromJson
 * gives each of them a fallback, and every other property is declared nullable.
 */
data class RemoteProfile(
    val status: String,
    val message: String?,
    val username: String?,
    val expiresAt: String?,
    val maxConnections: Int?,
    val activeSessions: Int?,
    val registeredDevices: Int?,
    val trafficLimitBytes: Long?,
    val trafficUsedBytes: Long?,
    val trafficRemainingBytes: Long?,
    val sessionUploadedBytes: Long?,
    val sessionDownloadedBytes: Long?,
    val transport: String?,
    val cipher: String?,
    val supportPort: Int?,
    val supportUrl: String?,
    val subscriptionUrl: String?,
    val currentTariffName: String?,
    val currentTariffDays: Int?,
    val personalPromoCode: String?,
    val referralLink: String?,
    val referralBalance: Double,
    val serviceName: String?,
    val connectionBlocked: Boolean,
    val connectionBlockedReason: String?,
    val routing: RoutingPolicy?,
    val nodes: List<RemoteNode>,
) {
    companion object {
        /**
         * Fallbacks come from the org.json opt calls. A missing "status" gives an empty string,
         * "referral_balance" defaults to 0.0 and "connection_blocked" defaults to false. For
         * example, {"status":"ok"} yields referralBalance 0.0, connectionBlocked false and routing
         * null.
         */
        fun fromJson(json: JSONObject): RemoteProfile {
            // optJSONObject yields null when "routing" is missing or not an object, so
            // RoutingPolicy.fromJson is skipped. The result of optJSONArray for "nodes" goes
            // straight to toRemoteNodes even when it is null.
            return RemoteProfile(
                status = json.optString("status"),
                message = json.optStringOrNull("message"),
                username = json.optStringOrNull("username"),
                expiresAt = json.optStringOrNull("expires_at"),
                maxConnections = json.optNullableInt("max_connections"),
                activeSessions = json.optNullableInt("active_sessions"),
                registeredDevices = json.optNullableInt("registered_devices"),
                trafficLimitBytes = json.optNullableLong("traffic_limit_bytes"),
                trafficUsedBytes = json.optNullableLong("traffic_used_bytes"),
                trafficRemainingBytes = json.optNullableLong("traffic_remaining_bytes"),
                sessionUploadedBytes = json.optNullableLong("session_uploaded_bytes"),
                sessionDownloadedBytes = json.optNullableLong("session_downloaded_bytes"),
                transport = json.optStringOrNull("transport"),
                cipher = json.optStringOrNull("cipher"),
                supportPort = json.optNullableInt("support_port"),
                supportUrl = json.optStringOrNull("support_url"),
                subscriptionUrl = json.optStringOrNull("subscription_url"),
                currentTariffName = json.optStringOrNull("current_tariff_name"),
                currentTariffDays = json.optNullableInt("current_tariff_days"),
                personalPromoCode = json.optStringOrNull("personal_promo_code"),
                referralLink = json.optStringOrNull("referral_link"),
                referralBalance = json.optDouble("referral_balance", 0.0),
                serviceName = json.optStringOrNull("service_name"),
                connectionBlocked = json.optBoolean("connection_blocked", false),
                connectionBlockedReason = json.optStringOrNull("connection_blocked_reason"),
                routing = json.optJSONObject("routing")?.let(RoutingPolicy::fromJson),
                nodes = json.optJSONArray("nodes").toRemoteNodes(),
            )
        }
    }
}
