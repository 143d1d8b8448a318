package com.pellerel.android.model

/**
 * Local client-side routing settings.
 *
 * `serverDirectEnabled` controls direct routing of the server-owned direct set.
 */
data class ClientRoutingSettings(
    val dnsServersText: String = "",
    val useServerRouting: Boolean = true,
    val serverDirectEnabled: Boolean = true,
    val clientDirectCoreEnabled: Boolean = true,
    val clientDirectTCPEnabled: Boolean = true,
) {
    /**
     * Normalize editable DNS listener text into non-empty server addresses.
     * Multiple resolvers are entered one per line.
     */
    val dnsServers: List<String>
        get() = dnsServersText
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toList()

    /**
     * True only when both server routing and the server direct set are enabled.
     */
    val providerTrafficRulesEnabled: Boolean
        get() = useServerRouting && serverDirectEnabled

    fun withProviderTrafficRulesEnabled(enabled: Boolean): ClientRoutingSettings =
        copy(
            useServerRouting = enabled,
            serverDirectEnabled = enabled,
        )
}
