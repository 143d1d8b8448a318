/*
 * Parses and normalizes server data for the model layer. Transport and cipher names are forced to
 * fixed values. JSON fields are read so that absent, null or blank collapse to null, and JSON
 * arrays become lists of strings, nodes or rules. Direct-routing entries are either matched
 * against a host or turned into CIDR routes and bare hosts, with null for entries that cannot be
 * expressed. Regexp rules compile through a process-wide cache keyed by pattern text.
 */
package com.pellerel.android.model

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Trims and lowercases, then keeps udp, tcp or quic. Null and every other value become udp, so "
 * TCP " gives tcp and "smtp" gives udp.
 */
internal fun normalizeTransport(value: String?): String {
    return when (val normalized = value?.trim()?.lowercase()) {
        "udp", "tcp", "quic" -> normalized
        else -> "udp"
    }
}

/**
 * "chacha", the full chacha20-poly1305 name and a blank value (which trims to "") give
 * chacha20-poly1305. Every other value, null included, gives aes-128-gcm.
 */
internal fun normalizeCipher(value: String?): String {
    return when (value?.trim()?.lowercase()) {
        "chacha", "", "chacha20-poly1305" -> "chacha20-poly1305"
        else -> "aes-128-gcm"
    }
}

/**
 * Returns the host part of a host:port string. "[::1]:8443" gives "::1" and "vpn.example:443"
 * gives "vpn.example". A value with no colon comes back whole, while a bare "::1" gives "" because
 * the cut is at the first colon.
 */
internal fun endpointHostWithoutPort(value: String): String {
    val trimmed = value.trim()
    // Brackets are checked first so that the colons inside an IPv6 literal are not taken for the
    // port separator.
    if (trimmed.startsWith("[") && trimmed.contains("]")) {
        return trimmed.substringAfter("[").substringBefore("]")
    }
    return trimmed.substringBefore(":")
}

/**
 * Absent, JSON null and blank values all give null. A non-blank value is returned untrimmed.
 */
internal fun JSONObject.optStringOrNull(name: String): String? =
    if (has(name) && !isNull(name)) optString(name).takeIf { it.isNotBlank() } else null

/**
 * Null only when the key is absent or JSON null. A present value that optInt cannot read as a
 * number comes back as 0, not null.
 */
internal fun JSONObject.optNullableInt(name: String): Int? =
    if (has(name) && !isNull(name)) optInt(name) else null

internal fun JSONObject.optNullableLong(name: String): Long? =
    if (has(name) && !isNull(name)) optLong(name) else null

internal fun JSONObject.optNullableBoolean(name: String): Boolean? =
    if (has(name) && !isNull(name)) optBoolean(name) else null

/**
 * A null array gives an empty list. Each entry is trimmed and empty ones are dropped, and the rest
 * keep their order.
 */
internal fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            optString(index).trim().takeIf { it.isNotEmpty() }?.let(::add)
        }
    }
}

/**
 * Entries that are not JSON objects are skipped rather than failing the whole list.
 */
internal fun JSONArray?.toRemoteNodes(): List<RemoteNode> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            optJSONObject(index)?.let { add(RemoteNode.fromJson(it)) }
        }
    }
}

/**
 * Same shape as toRemoteNodes: non-object entries are skipped and the rest keep their order.
 */
internal fun JSONArray?.toRouteRules(): List<RouteRule> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            optJSONObject(index)?.let { add(RouteRule.fromJson(it)) }
        }
    }
}

private const val MAX_DIRECT_RULE_REGEXP_LENGTH = 256
/**
 * Shared by all threads and keyed by the raw pattern text; nothing here ever removes an entry.
 */
private val directRuleRegexCache = ConcurrentHashMap<String, Regex>()

/**
 * Gives null for empty patterns, patterns over 256 characters and patterns that fail to compile.
 * Failures are not cached, so a bad pattern is compiled again on every call. Two threads may both
 * compile a new pattern, and the later put replaces the earlier one.
 */
private fun compiledDirectRuleRegex(pattern: String): Regex? {
    if (pattern.isEmpty() || pattern.length > MAX_DIRECT_RULE_REGEXP_LENGTH) return null
    directRuleRegexCache[pattern]?.let { return it }
    val parsed = runCatching { pattern.toRegex() }.getOrNull() ?: return null
    directRuleRegexCache[pattern] = parsed
    return parsed
}

/**
 * Both sides are trimmed and lowercased, and an empty side never matches. Each prefixed form is
 * tested before the bare else branch, which would otherwise read "domain:x" as a literal host.
 */
fun domainMatchesDirectRule(domain: String, rule: String): Boolean {
    val host = domain.trim().lowercase()
    val pattern = rule.trim().lowercase()
    if (host.isEmpty() || pattern.isEmpty()) return false
    return when {
        // ".example.com" matches example.com itself as well as a.example.com.
        pattern.startsWith(".") -> host == pattern.removePrefix(".") || host.endsWith(pattern)
        // "*.example.com" matches a.example.com but not example.com itself.
        pattern.startsWith("*.") -> host.endsWith("." + pattern.removePrefix("*."))
        pattern.startsWith("domain:") -> {
            val suffix = pattern.removePrefix("domain:")
            host == suffix || host.endsWith("." + suffix)
        }
        // Same test as domain:. The dot before the suffix keeps suffix:example.com from matching
        // badexample.com.
        pattern.startsWith("suffix:") -> {
            val suffix = pattern.removePrefix("suffix:")
            host == suffix || host.endsWith("." + suffix)
        }
        // The pattern is cut from the trimmed rule rather than the lowercased one, so its letter
        // case is kept while the host is lowercase. containsMatchIn leaves the pattern unanchored
        // unless it uses ^ and $.
        pattern.startsWith("regexp:") -> {
            // Malformed or oversized patterns are treated as a non-match.
            compiledDirectRuleRegex(rule.trim().drop("regexp:".length))?.containsMatchIn(host) == true
        }
        else -> host == pattern || host.endsWith("." + pattern)
    }
}

internal fun normalizeDirectIPRoute(value: String): String? {
    val trimmed = value.trim()
    if (trimmed.isEmpty()) return null
    val lower = trimmed.lowercase()
    if (lower.startsWith("geosite:") ||
        lower.startsWith("domain:") ||
        lower.startsWith("full:")
    ) {
        return null
    }

    // Only the address before any "/" is checked; a prefix length that is present is returned as
    // written.
    val candidate = trimmed.substringBefore("/")
    val isIPv4 = Regex("""\d{1,3}(\.\d{1,3}){3}""").matches(candidate)
    // Needs at least one colon, and only hex digits, colons and dots, to count as IPv6.
    val isIPv6 = candidate.contains(":") && candidate.all {
        it == ':' || it == '.' || it in '0'..'9' || it.lowercaseChar() in 'a'..'f'
    }
    if (!isIPv4 && !isIPv6) return null
    if (trimmed.contains("/")) return trimmed
    return trimmed + if (isIPv4) "/32" else "/128"
}

/**
 * Returns a bare lowercase host or null. The prefixes are removed in this order, each at most
 * once, so "domain:*.x.example" becomes "x.example" and "Domain:Example.COM" becomes
 * "example.com".
 */
internal fun normalizeDirectDomainHost(value: String): String? {
    val host = value.trim().lowercase()
    if (host.isEmpty()) return null
    if (host.startsWith("regexp:") || host.startsWith("geosite:")) return null
    val cleaned = host
        .removePrefix("domain:")
        .removePrefix("suffix:")
        .removePrefix("full:")
        .removePrefix("*.")
        .removePrefix(".")
    // Inner wildcards, paths and ports cannot be written as a plain host, so they give null; "a/b"
    // is one such case.
    if (cleaned.isEmpty() || cleaned.contains("*") || cleaned.contains("/") || cleaned.contains(":")) return null
    val label = Regex("[a-z0-9-]+")
    // Every dot-separated label must be non-empty and use only a-z, 0-9 and hyphens, so
    // "bad_host!" and "a..b" give null.
    if (!cleaned.split(".").all { it.isNotEmpty() && label.matches(it) }) return null
    return cleaned
}
