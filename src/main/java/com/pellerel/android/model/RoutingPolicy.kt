/*
 * Describes routing setup as DNS servers, flat direct and proxy domain and IP lists, and RouteRule
 * entries, with a JSON round trip under snake_case keys. The direct helpers merge the flat direct
 * lists with the lists of every rule whose isDirect is true, then clean and deduplicate them;
 * proxy lists and non-direct rules never feed them.
 */
package com.pellerel.android.model

import org.json.JSONArray
import org.json.JSONObject

data class RoutingPolicy(
    val dnsServers: List<String> = emptyList(),
    val directDomains: List<String> = emptyList(),
    val proxyDomains: List<String> = emptyList(),
    val directIPs: List<String> = emptyList(),
    val proxyIPs: List<String> = emptyList(),
    val rules: List<RouteRule> = emptyList()
) {
    /**
     * True when any list other than dnsServers is non-empty, so DNS servers alone do not count.
     */
    val hasProviderRules: Boolean
        get() = directDomains.isNotEmpty() ||
            proxyDomains.isNotEmpty() ||
            directIPs.isNotEmpty() ||
            proxyIPs.isNotEmpty() ||
            rules.isNotEmpty()

    /**
     * Entries the normalizer maps to null are dropped, and distinct runs after normalizing, so
     * inputs that normalize alike collapse into one entry.
     */
    fun directIPRoutes(): List<String> {
        return (directIPs + rules.filter { it.isDirect }.flatMap { it.ips })
            .mapNotNull { normalizeDirectIPRoute(it) }
            .distinct()
    }

    fun directDomainHosts(): List<String> {
        return (directDomains + rules.filter { it.isDirect }.flatMap { it.domains })
            .mapNotNull { normalizeDirectDomainHost(it) }
            .distinct()
    }

    /**
     * Unlike directDomainHosts, this skips the normalizer and only trims and lowercases; for
     * example " Example.COM " and "example.com" both become a single "example.com", and blank
     * entries are removed.
     */
    fun directDomainRules(): List<String> {
        return (directDomains + rules.filter { it.isDirect }.flatMap { it.domains })
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .distinct()
    }

    fun toJson(): JSONObject {
        return JSONObject()
            .put("dns_servers", JSONArray().apply { dnsServers.forEach { put(it) } })
            .put("direct_domains", JSONArray().apply { directDomains.forEach { put(it) } })
            .put("proxy_domains", JSONArray().apply { proxyDomains.forEach { put(it) } })
            .put("direct_ips", JSONArray().apply { directIPs.forEach { put(it) } })
            .put("proxy_ips", JSONArray().apply { proxyIPs.forEach { put(it) } })
            .put("rules", JSONArray().apply { rules.forEach { put(it.toJson()) } })
    }

    companion object {
        fun fromJson(json: JSONObject): RoutingPolicy {
            return RoutingPolicy(
                dnsServers = json.optJSONArray("dns_servers").toStringList(),
                directDomains = json.optJSONArray("direct_domains").toStringList(),
                proxyDomains = json.optJSONArray("proxy_domains").toStringList(),
                directIPs = json.optJSONArray("direct_ips").toStringList(),
                proxyIPs = json.optJSONArray("proxy_ips").toStringList(),
                rules = json.optJSONArray("rules").toRouteRules()
            )
        }
    }
}
