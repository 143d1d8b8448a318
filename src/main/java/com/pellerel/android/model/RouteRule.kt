/*
 * Holds one routing rule, made of domain and IP match lists plus an outbound target, and converts
 * it to and from a JSON object keyed domain, ip, outbound and outboundTag. optString fills an
 * absent outbound key with an empty string, so a rule read without either key classifies as
 * direct.
 */
package com.pellerel.android.model

import org.json.JSONArray
import org.json.JSONObject

data class RouteRule(
    val domains: List<String> = emptyList(),
    val ips: List<String> = emptyList(),
    val outbound: String = "",
    val outboundTag: String = ""
) {
    // A rule with neither outbound nor outboundTag set counts as direct.
    val isDirect: Boolean
        get() = outbound.equals("direct", ignoreCase = true) ||
            outboundTag.equals("direct", ignoreCase = true) ||
            (outbound.isBlank() && outboundTag.isBlank())

    fun toJson(): JSONObject {
        return JSONObject()
            .put("domain", JSONArray().apply { domains.forEach { put(it) } })
            .put("ip", JSONArray().apply { ips.forEach { put(it) } })
            .put("outbound", outbound)
            .put("outboundTag", outboundTag)
    }

    companion object {
        /**
         * Example: {"outbound":"DIRECT"} gives isDirect true, because the match ignores case.
         */
        fun fromJson(json: JSONObject): RouteRule {
            return RouteRule(
                domains = json.optJSONArray("domain").toStringList(),
                ips = json.optJSONArray("ip").toStringList(),
                outbound = json.optString("outbound"),
                outboundTag = json.optString("outboundTag")
            )
        }
    }
}
