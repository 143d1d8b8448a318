/*
 * Bundles the settings a VPN tunnel is started with and carries them between Android components as
 * a JSON string in an Intent extra. fromProfile builds a config from a VpnProfile plus device and
 * preference values supplied by the caller. putInto serializes it with toJson under EXTRA_CONFIG,
 * and fromIntent parses that string back, applying defaults for keys that are allowed to be
 * absent.
 */
package com.pellerel.android.vpn

import android.content.Intent
import com.pellerel.android.control.DeviceModel
import com.pellerel.android.model.NodeSelection
import com.pellerel.android.model.TransportPreference
import com.pellerel.android.model.VpnProfile
import com.pellerel.android.model.toStringList
import org.json.JSONArray
import org.json.JSONObject

/**
 * The defaults for appFilterMode, dnsServer, localAddress, localPrefixLength and mtu are the same
 * fallbacks fromIntent uses, so a missing key parses to the value a default-constructed config
 * would hold.
 */
data class TunnelConfig(
    val server: String,
    val profileServer: String,
    val secretKey: String,
    val deviceID: String,
    val deviceModel: String,
    val clientVersion: String,
    val transportPreference: TransportPreference,
    val nodeSelection: NodeSelection,
    val autoReconnectEnabled: Boolean,
    val connectionBlocked: Boolean,
    val connectionBlockedReason: String?,
    val useServerRouting: Boolean,
    val clientDirectCoreEnabled: Boolean,
    val clientDirectTCPEnabled: Boolean,
    val appFilterMode: String = "all",
    val allowedAppPackages: List<String> = emptyList(),
    val providerDirectRoutes: List<String> = emptyList(),
    val providerDirectDomains: List<String> = emptyList(),
    val providerDirectDomainRules: List<String> = emptyList(),
    val dnsServer: String = "10.1.1.1",
    val localAddress: String = "10.1.1.2",
    val localPrefixLength: Int = 32,
    val mtu: Int = 1360,
) {
    /**
     * The extra is a JSON string, not a parcelable, so only fromIntent can turn it back into a
     * TunnelConfig.
     */
    fun putInto(intent: Intent) {
        intent.putExtra(EXTRA_CONFIG, toJson().toString())
    }

    /**
     * The enums are written by storageValue and read back with fromStorage. A null
     * connectionBlockedReason goes through org.json's put with a null value, which removes the
     * key. fromIntent then sees an empty string and restores null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("server", server)
        .put("profileServer", profileServer)
        .put("secretKey", secretKey)
        .put("deviceID", deviceID)
        .put("deviceModel", deviceModel)
        .put("clientVersion", clientVersion)
        .put("transportPreference", transportPreference.storageValue)
        .put("nodeSelection", nodeSelection.storageValue)
        .put("autoReconnectEnabled", autoReconnectEnabled)
        .put("connectionBlocked", connectionBlocked)
        .put("connectionBlockedReason", connectionBlockedReason)
        .put("useServerRouting", useServerRouting)
        .put("clientDirectCoreEnabled", clientDirectCoreEnabled)
        .put("clientDirectTCPEnabled", clientDirectTCPEnabled)
        .put("appFilterMode", appFilterMode)
        .put("allowedAppPackages", JSONArray().apply {
            // Each package name becomes one array element, in list order. The three provider lists
            // below are copied the same way.
            allowedAppPackages.forEach(::put)
        })
        .put("providerDirectRoutes", JSONArray().apply {
            providerDirectRoutes.forEach(::put)
        })
        .put("providerDirectDomains", JSONArray().apply {
            providerDirectDomains.forEach(::put)
        })
        .put("providerDirectDomainRules", JSONArray().apply {
            providerDirectDomainRules.forEach(::put)
        })
        .put("dnsServer", dnsServer)
        .put("localAddress", localAddress)
        .put("localPrefixLength", localPrefixLength)
        .put("mtu", mtu)

    companion object {
        // putInto writes under this key and fromIntent reads it, so both sides must agree on it.
        const val EXTRA_CONFIG = "n9.tunnel.config"

        fun fromProfile(
            profile: VpnProfile,
            deviceID: String,
            deviceModel: String = DeviceModel.current(),
            clientVersion: String,
            nodeSelection: NodeSelection,
            transportPreference: TransportPreference,
            autoReconnectEnabled: Boolean,
            appFilterMode: String = "all",
            allowedAppPackages: List<String> = emptyList(),
            onWifi: Boolean = false,
        ) = TunnelConfig(
            server = profile.tunnelServer(nodeSelection, onWifi),
            profileServer = profile.server,
            secretKey = profile.secretKey,
            deviceID = deviceID,
            deviceModel = deviceModel,
            clientVersion = clientVersion,
            transportPreference = transportPreference,
            nodeSelection = nodeSelection,
            autoReconnectEnabled = autoReconnectEnabled,
            connectionBlocked = profile.connectionBlocked,
            connectionBlockedReason = profile.connectionBlockedReason,
            useServerRouting = profile.clientRouting.useServerRouting,
            clientDirectCoreEnabled = profile.clientRouting.clientDirectCoreEnabled,
            clientDirectTCPEnabled = profile.clientRouting.clientDirectTCPEnabled,
            appFilterMode = appFilterMode,
            allowedAppPackages = allowedAppPackages,
            providerDirectRoutes = if (profile.clientRouting.providerTrafficRulesEnabled) profile.providerRouting?.directIPRoutes() ?: emptyList() else emptyList(),
            providerDirectDomains = if (profile.clientRouting.providerTrafficRulesEnabled) profile.providerRouting?.directDomainHosts() ?: emptyList() else emptyList(),
            providerDirectDomainRules = if (profile.clientRouting.providerTrafficRulesEnabled) profile.providerRouting?.directDomainRules() ?: emptyList() else emptyList(),
            dnsServer = profile.clientRouting.dnsServers.firstOrNull() ?: "10.1.1.1",
        )

        // Returns null when there is nothing to read. A present but malformed payload throws
        // instead. Of the keys toJson writes, only server, secretKey, deviceID and clientVersion
        // are required. Every other key falls back to a default.
        fun fromIntent(intent: Intent?): TunnelConfig? {
            // The elvis return covers both a null intent and an intent without the extra.
            val encoded = intent?.getStringExtra(EXTRA_CONFIG) ?: return null
            // org.json throws JSONException here if the string is not a JSON object.
            val json = JSONObject(encoded)
            // getString throws when a required key is missing. profileServer uses optString with
            // no fallback, so an absent key yields an empty string. Missing booleans default to
            // true, except connectionBlocked, which defaults to false. For example, a reason of "
            // " fails isNotBlank, so it becomes null, just like an absent one.
            return TunnelConfig(
                server = json.getString("server"),
                profileServer = json.optString("profileServer"),
                secretKey = json.getString("secretKey"),
                deviceID = json.getString("deviceID"),
                deviceModel = json.optString("deviceModel", DeviceModel.current()),
                clientVersion = json.getString("clientVersion"),
                transportPreference = TransportPreference.fromStorage(
                    json.optString("transportPreference")
                ),
                nodeSelection = NodeSelection.fromStorage(json.optString("nodeSelection")),
                autoReconnectEnabled = json.optBoolean("autoReconnectEnabled", true),
                connectionBlocked = json.optBoolean("connectionBlocked", false),
                connectionBlockedReason = json.optString("connectionBlockedReason").takeIf { it.isNotBlank() },
                useServerRouting = json.optBoolean("useServerRouting", true),
                clientDirectCoreEnabled = json.optBoolean("clientDirectCoreEnabled", true),
                clientDirectTCPEnabled = json.optBoolean("clientDirectTCPEnabled", true),
                appFilterMode = json.optString("appFilterMode", "all"),
                allowedAppPackages = json.optJSONArray("allowedAppPackages").toStringList(),
                providerDirectRoutes = json.optJSONArray("providerDirectRoutes").toStringList(),
                providerDirectDomains = json.optJSONArray("providerDirectDomains").toStringList(),
                providerDirectDomainRules = json.optJSONArray("providerDirectDomainRules").toStringList(),
                dnsServer = json.optString("dnsServer", "10.1.1.1"),
                localAddress = json.optString("localAddress", "10.1.1.2"),
                localPrefixLength = json.optInt("localPrefixLength", 32),
                mtu = json.optInt("mtu", 1360),
            )
        }
    }
}
