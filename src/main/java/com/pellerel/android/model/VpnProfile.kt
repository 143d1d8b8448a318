/*
 * Holds one VPN account profile: server address, secret key, account and traffic counters,
 * optional service details, remote nodes and routing settings. A profile is first built from a
 * server response with from, then replaced by copies from refreshed as new responses arrive. It is
 * stored through toJson and read back with fromJson, so those two must use the same keys.
 * selectedNode chooses which allowed node the tunnel uses, and tunnelServer turns that choice into
 * an address, falling back to the profile's own server.
 */
package com.pellerel.android.model

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The record is immutable and every change goes through copy; refreshed never touches id, server,
 * secretKey or clientRouting.
 */
data class VpnProfile(
    val id: String = UUID.randomUUID().toString(),
    val server: String,
    val secretKey: String,
    val username: String = "",
    val expiresAt: String = "",
    val maxConnections: Int = 0,
    val activeSessions: Int = 0,
    val registeredDevices: Int = 0,
    val trafficLimitBytes: Long = 0L,
    val trafficUsedBytes: Long = 0L,
    val trafficRemainingBytes: Long = 0L,
    val sessionUploadedBytes: Long = 0L,
    val sessionDownloadedBytes: Long = 0L,
    val transport: String = "udp",
    val cipher: String = "aes-128-gcm",
    val supportPort: Int? = null,
    val supportUrl: String? = null,
    val subscriptionUrl: String? = null,
    val currentTariffName: String? = null,
    val currentTariffDays: Int? = null,
    val personalPromoCode: String? = null,
    val referralLink: String? = null,
    val referralBalance: Double = 0.0,
    val serviceName: String? = null,
    val connectionBlocked: Boolean = false,
    val connectionBlockedReason: String? = null,
    val nodes: List<RemoteNode> = emptyList(),
    val clientRouting: ClientRoutingSettings = ClientRoutingSettings(),
    val providerRouting: RoutingPolicy? = null,
) {
    /**
     * Display name is the username, or the server address when the username is empty or only
     * whitespace.
     */
    val title: String get() = username.ifBlank { server }

    /**
     * Returns the chosen node's server, or the profile's own server when no allowed node exists or
     * the selection finds none.
     */
    fun tunnelServer(selection: NodeSelection, onWifi: Boolean = false): String =
        selectedNode(selection, onWifi)?.server ?: server

    /**
     * Only nodes passing isAllowed for the current network are considered; with none left the
     * result is null, so tunnelServer falls back to the profile server.
     */
    fun selectedNode(selection: NodeSelection, onWifi: Boolean = false): RemoteNode? {
        val allowedNodes = nodes.filter { it.isAllowed(onWifi) }
        if (allowedNodes.isEmpty()) return null
        // A requested node that is missing or filtered out falls through to Auto; Auto never
        // recurses, so this ends after at most one extra call.
        return when (selection) {
            // Primary means the first allowed node in list order, not the first node overall.
            NodeSelection.Primary -> allowedNodes.firstOrNull()
            is NodeSelection.Node -> allowedNodes.firstOrNull { it.stableID == selection.id }
                ?: selectedNode(NodeSelection.Auto, onWifi)
            // Auto takes the smallest node by four keys in turn: nodes not marked autoFallbackOnly
            // beat fallback-only ones, online == true beats false or unknown, then fewer active
            // sessions, then lower load, with unknown counts sorted last as Int.MAX_VALUE.
            // Example: A online with 5 sessions, B online with 2 and C fallback-only online with 0
            // gives B; C is chosen only when every allowed node is fallback-only.
            NodeSelection.Auto -> allowedNodes.minWithOrNull(
                compareBy<RemoteNode> { if (it.autoFallbackOnly) 1 else 0 }
                    .thenBy { if (it.online == true) 0 else 1 }
                    .thenBy { it.activeSessions ?: Int.MAX_VALUE }
                    .thenBy { it.loadPercent ?: Int.MAX_VALUE },
            )
        }
    }

    /**
     * Uses the same filter as selectedNode, so the list offered matches the nodes a selection can
     * resolve to.
     */
    fun availableNodes(onWifi: Boolean): List<RemoteNode> = nodes.filter { it.isAllowed(onWifi) }

    /**
     * Merges a fresh server response into a copy: nullable remote fields keep the current value
     * when absent, while transport, cipher, referralBalance and connectionBlocked are always taken
     * from the response. An empty remote node list keeps the old nodes. registeredDevices falls
     * back to the remote activeSessions before the old value, so remote registeredDevices null
     * with activeSessions 3 gives 3 even if the old value was 5.
     */
    fun refreshed(remote: RemoteProfile): VpnProfile = copy(
        username = remote.username ?: username,
        expiresAt = remote.expiresAt ?: expiresAt,
        maxConnections = remote.maxConnections ?: maxConnections,
        activeSessions = remote.activeSessions ?: activeSessions,
        registeredDevices = remote.registeredDevices ?: remote.activeSessions ?: registeredDevices,
        trafficLimitBytes = remote.trafficLimitBytes ?: trafficLimitBytes,
        trafficUsedBytes = remote.trafficUsedBytes ?: trafficUsedBytes,
        trafficRemainingBytes = remote.trafficRemainingBytes ?: trafficRemainingBytes,
        sessionUploadedBytes = remote.sessionUploadedBytes ?: sessionUploadedBytes,
        sessionDownloadedBytes = remote.sessionDownloadedBytes ?: sessionDownloadedBytes,
        transport = normalizeTransport(remote.transport),
        cipher = normalizeCipher(remote.cipher),
        supportPort = remote.supportPort ?: supportPort,
        supportUrl = remote.supportUrl ?: supportUrl,
        subscriptionUrl = remote.subscriptionUrl ?: subscriptionUrl,
        currentTariffName = remote.currentTariffName ?: currentTariffName,
        currentTariffDays = remote.currentTariffDays ?: currentTariffDays,
        personalPromoCode = remote.personalPromoCode ?: personalPromoCode,
        referralLink = remote.referralLink ?: referralLink,
        referralBalance = remote.referralBalance,
        serviceName = remote.serviceName ?: serviceName,
        connectionBlocked = remote.connectionBlocked,
        connectionBlockedReason = remote.connectionBlockedReason ?: connectionBlockedReason,
        nodes = remote.nodes.ifEmpty { nodes },
        providerRouting = remote.routing ?: providerRouting,
    )

    /**
     * Writes every field under its own name, with clientRouting nested as a plain object and nodes
     * as an array of each node's toJson. In org.json, putting a null value removes the key, so
     * unset optional fields are absent from the output.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("server", server)
        .put("secretKey", secretKey)
        .put("username", username)
        .put("expiresAt", expiresAt)
        .put("maxConnections", maxConnections)
        .put("activeSessions", activeSessions)
        .put("registeredDevices", registeredDevices)
        .put("trafficLimitBytes", trafficLimitBytes)
        .put("trafficUsedBytes", trafficUsedBytes)
        .put("trafficRemainingBytes", trafficRemainingBytes)
        .put("sessionUploadedBytes", sessionUploadedBytes)
        .put("sessionDownloadedBytes", sessionDownloadedBytes)
        .put("transport", transport)
        .put("cipher", cipher)
        .put("supportPort", supportPort)
        .put("supportUrl", supportUrl)
        .put("subscriptionUrl", subscriptionUrl)
        .put("currentTariffName", currentTariffName)
        .put("currentTariffDays", currentTariffDays)
        .put("personalPromoCode", personalPromoCode)
        .put("referralLink", referralLink)
        .put("referralBalance", referralBalance)
        .put("serviceName", serviceName)
        .put("connectionBlocked", connectionBlocked)
        .put("connectionBlockedReason", connectionBlockedReason)
        .put("nodes", JSONArray().apply { nodes.forEach { put(it.toJson()) } })
        .put("providerRouting", providerRouting?.toJson())
        .put(
            "clientRouting",
            JSONObject()
                .put("dnsServersText", clientRouting.dnsServersText)
                .put("useServerRouting", clientRouting.useServerRouting)
                .put("serverDirectEnabled", clientRouting.serverDirectEnabled)
                .put("clientDirectCoreEnabled", clientRouting.clientDirectCoreEnabled)
                .put("clientDirectTCPEnabled", clientRouting.clientDirectTCPEnabled),
        )

    companion object {
        // Builds a profile from a first server response: missing counters become 0, missing
        // username and expiry become empty strings, id is a new random UUID and clientRouting
        // starts at its defaults.
        fun from(server: String, secretKey: String, remote: RemoteProfile): VpnProfile = VpnProfile(
            server = server,
            secretKey = secretKey,
            username = remote.username.orEmpty(),
            expiresAt = remote.expiresAt.orEmpty(),
            maxConnections = remote.maxConnections ?: 0,
            activeSessions = remote.activeSessions ?: 0,
            registeredDevices = remote.registeredDevices ?: remote.activeSessions ?: 0,
            trafficLimitBytes = remote.trafficLimitBytes ?: 0L,
            trafficUsedBytes = remote.trafficUsedBytes ?: 0L,
            trafficRemainingBytes = remote.trafficRemainingBytes ?: 0L,
            sessionUploadedBytes = remote.sessionUploadedBytes ?: 0L,
            sessionDownloadedBytes = remote.sessionDownloadedBytes ?: 0L,
            transport = normalizeTransport(remote.transport),
            cipher = normalizeCipher(remote.cipher),
            supportPort = remote.supportPort,
            supportUrl = remote.supportUrl,
            subscriptionUrl = remote.subscriptionUrl,
            currentTariffName = remote.currentTariffName,
            currentTariffDays = remote.currentTariffDays,
            personalPromoCode = remote.personalPromoCode,
            referralLink = remote.referralLink,
            referralBalance = remote.referralBalance,
            serviceName = remote.serviceName,
            connectionBlocked = remote.connectionBlocked,
            connectionBlockedReason = remote.connectionBlockedReason,
            nodes = remote.nodes,
            providerRouting = remote.routing,
        )

        // Reads back what toJson writes; a key renamed on one side must be renamed on the other.
        fun fromJson(json: JSONObject): VpnProfile {
            // providerRouting stays null when the key is absent or does not hold an object.
            val providerRouting = json.optJSONObject("providerRouting")?.let(RoutingPolicy::fromJson)
            // A missing clientRouting object yields the default settings, while a present object
            // with a missing flag reads that flag as true.
            val routingJson = json.optJSONObject("clientRouting")
            val clientRouting = routingJson?.let {
                ClientRoutingSettings(
                    dnsServersText = it.optString("dnsServersText"),
                    useServerRouting = it.optBoolean("useServerRouting", true),
                    serverDirectEnabled = it.optBoolean("serverDirectEnabled", true),
                    clientDirectCoreEnabled = it.optBoolean("clientDirectCoreEnabled", true),
                    clientDirectTCPEnabled = it.optBoolean("clientDirectTCPEnabled", true),
                )
            } ?: ClientRoutingSettings()

            // Missing numeric keys read as 0, and missing transport or cipher as "udp" and
            // "aes-128-gcm", matching the constructor defaults. A stored profile without an id
            // gets a new random one on every load.
            return VpnProfile(
                id = json.optString("id", UUID.randomUUID().toString()),
                server = json.optString("server"),
                secretKey = json.optString("secretKey"),
                username = json.optString("username"),
                expiresAt = json.optString("expiresAt"),
                maxConnections = json.optInt("maxConnections"),
                activeSessions = json.optInt("activeSessions"),
                registeredDevices = json.optInt("registeredDevices"),
                trafficLimitBytes = json.optLong("trafficLimitBytes"),
                trafficUsedBytes = json.optLong("trafficUsedBytes"),
                trafficRemainingBytes = json.optLong("trafficRemainingBytes"),
                sessionUploadedBytes = json.optLong("sessionUploadedBytes"),
                sessionDownloadedBytes = json.optLong("sessionDownloadedBytes"),
                transport = json.optString("transport", "udp"),
                cipher = json.optString("cipher", "aes-128-gcm"),
                supportPort = json.optNullableInt("supportPort"),
                supportUrl = json.optStringOrNull("supportUrl"),
                subscriptionUrl = json.optStringOrNull("subscriptionUrl"),
                currentTariffName = json.optStringOrNull("currentTariffName"),
                currentTariffDays = json.optNullableInt("currentTariffDays"),
                personalPromoCode = json.optStringOrNull("personalPromoCode"),
                referralLink = json.optStringOrNull("referralLink"),
                referralBalance = json.optDouble("referralBalance", 0.0),
                serviceName = json.optStringOrNull("serviceName"),
                connectionBlocked = json.optBoolean("connectionBlocked", false),
                connectionBlockedReason = json.optStringOrNull("connectionBlockedReason"),
                nodes = json.optJSONArray("nodes").toRemoteNodes(),
                clientRouting = clientRouting,
                providerRouting = providerRouting,
            )
        }
    }
}
