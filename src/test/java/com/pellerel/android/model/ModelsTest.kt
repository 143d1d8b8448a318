/*
 * Checks the model layer through its public behavior. RoutingPolicy must turn raw direct entries
 * and rules into routes, hosts and matchable rules, and each direct-rule form must match domains
 * correctly. A server reply must build a stored VpnProfile and later refresh it, and nodes must be
 * chosen correctly for each NodeSelection. The fixtures mix valid and malformed entries, so each
 * assertion shows both what is kept and what is dropped.
 */
package com.pellerel.android.model

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelsTest {
    /**
     * Holds entries of every kind. "geosite:cn" and "not-an-ip" cannot become routes, and
     * "bad_host!" and "a/b" cannot become hosts. The third rule goes out through "proxy".
     */
    private val policy = RoutingPolicy(
        dnsServers = listOf("1.1.1.1"),
        directDomains = listOf("Domain:Example.COM", "*.cdn.example", "regexp:^api\\d\\.example$", "bad_host!", "a/b"),
        directIPs = listOf("1.2.3.4", "10.0.0.0/8", "geosite:cn", "2001:db8::1", "not-an-ip"),
        rules = listOf(
            RouteRule(ips = listOf("5.6.7.8"), domains = listOf("full:x.example")),
            RouteRule(ips = listOf("6.6.6.6"), outboundTag = "DIRECT"),
            RouteRule(ips = listOf("9.9.9.9"), domains = listOf("proxied.example"), outbound = "proxy"),
        ),
    )

    /**
     * Builds a node through fromJson with host "<id>.example", with any extra fields put on top.
     */
    private fun node(id: String, vararg fields: Pair<String, Any>) =
        RemoteNode.fromJson(JSONObject().put("id", id).put("host", "$id.example").apply { fields.forEach { put(it.first, it.second) } })

    @Test
    fun routingPolicyGivesDirectRoutesHostsAndRules() {
        assertEquals(listOf("1.2.3.4/32", "10.0.0.0/8", "2001:db8::1/128", "5.6.7.8/32", "6.6.6.6/32"), policy.directIPRoutes())
        // "Domain:Example.COM" becomes example.com, "*.cdn.example" becomes cdn.example and the
        // rule's "full:x.example" becomes x.example. The regexp, "bad_host!" and "a/b" are not
        // hosts.
        assertEquals(listOf("example.com", "cdn.example", "x.example"), policy.directDomainHosts())
        // The rule list keeps every direct domain, lowercased and unfiltered, then adds the
        // domains of direct rules; proxied.example is left out.
        assertEquals(
            listOf("domain:example.com", "*.cdn.example", "regexp:^api\\d\\.example$", "bad_host!", "a/b", "full:x.example"),
            policy.directDomainRules(),
        )
        assertTrue(policy.hasProviderRules)
        // A policy that has only DNS servers has no provider rules.
        assertFalse(RoutingPolicy(dnsServers = listOf("1.1.1.1")).hasProviderRules)
        // A rule with neither outbound nor outboundTag counts as direct, and so does outboundTag
        // DIRECT. outbound "proxy" does not.
        assertEquals(listOf(true, true, false), policy.rules.map { it.isDirect })
        // A round trip through JSON text gives an equal policy.
        assertEquals(policy, RoutingPolicy.fromJson(JSONObject(policy.toJson().toString())))
    }

    @Test
    fun directRuleFormsMatchDomains() {
        // Each triple is (rule, domain, expected result), and the assertion message names the pair
        // that failed.
        val cases = listOf(
            Triple(".example.com", "example.com", true),
            Triple(".example.com", "a.example.com", true),
            Triple("*.example.com", "example.com", false),
            Triple("*.example.com", "a.example.com", true),
            Triple("domain:example.com", "Example.COM", true),
            Triple("suffix:example.com", "badexample.com", false),
            Triple("regexp:^api\\d\\.example$", "api7.example", true),
            Triple("regexp:(", "(", false),
            Triple("example.com", "www.example.com", true),
            Triple("example.com", "badexample.com", false),
            Triple("", "example.com", false),
        )
        cases.forEach { (rule, domain, matches) -> assertEquals("$rule ~ $domain", matches, domainMatchesDirectRule(domain, rule)) }
    }

    @Test
    fun aRemoteProfileMakesAndRefreshesTheStoredProfile() {
        // Transport and cipher are given in non-canonical forms so that normalization shows in the
        // result.
        val remote = RemoteProfile.fromJson(
            JSONObject()
                .put("status", "ok")
                .put("username", "anna")
                .put("active_sessions", 2)
                .put("transport", " TCP ")
                .put("cipher", "chacha")
                .put("referral_balance", 1.5)
                .put("connection_blocked", true)
                .put("routing", policy.toJson())
                .put("nodes", JSONArray().put(node("n1").toJson())),
        )
        val profile = VpnProfile.from("127.0.0.1:4430", "secret", remote)
        // The reply has no separate field for registeredDevices, and it comes out as 2, the
        // active_sessions value. " TCP " becomes tcp and chacha becomes the full cipher name.
        assertEquals(listOf("anna", 2, 2, "tcp", "chacha20-poly1305"), listOf(profile.username, profile.activeSessions, profile.registeredDevices, profile.transport, profile.cipher))
        assertTrue(profile.connectionBlocked)
        assertEquals(policy, profile.providerRouting)

        // A sparse reply: status ok and an unknown transport.
        val refreshed = profile.refreshed(RemoteProfile.fromJson(JSONObject().put("status", "ok").put("transport", "smtp")))
        // Username and session counts missing from the reply are kept from the old profile, and so
        // are nodes and routing below.
        assertEquals(listOf("anna", 2, 2), listOf(refreshed.username, refreshed.activeSessions, refreshed.registeredDevices))
        assertEquals(profile.nodes, refreshed.nodes)
        assertEquals(policy, refreshed.providerRouting)
        // Transport, cipher, referral balance and the blocked flag are not kept. smtp falls back
        // to udp, the missing cipher gives aes-128-gcm, and balance and block reset to 0.0 and
        // false.
        assertEquals(listOf("udp", "aes-128-gcm", 0.0, false), listOf(refreshed.transport, refreshed.cipher, refreshed.referralBalance, refreshed.connectionBlocked))
        assertEquals(refreshed, VpnProfile.fromJson(JSONObject(refreshed.toJson().toString())))
        // A stored profile with no client-routing field loads with default ClientRoutingSettings.
        assertEquals(ClientRoutingSettings(), VpnProfile.fromJson(JSONObject().put("server", "s")).clientRouting)
    }

    @Test
    fun nodeSelectionChoosesAnAllowedNode() {
        // busy has 9 sessions, and idle has 1 session at load 50. fallback is marked for automatic
        // fallback only, and offline is offline. wifi is limited to WiFi by a mixed-case value,
        // and disabled is switched off.
        val busy = node("busy", "online" to true, "active_sessions" to 9)
        val idle = node("idle", "online" to true, "active_sessions" to 1, "load_percent" to 50)
        val fallback = node("fallback", "online" to true, "active_sessions" to 0, "auto_fallback_only" to true)
        val offline = node("offline", "online" to false, "active_sessions" to 0)
        val wifiOnly = node("wifi", "online" to true, "active_sessions" to 0, "wifi" to "WiFi_Only")
        val disabled = node("disabled", "enabled" to false)
        val profile = VpnProfile(server = "main.example:999", secretKey = "s", nodes = listOf(busy, fallback, offline, idle, wifiOnly, disabled))

        // Auto passes over busy, fallback, offline, the WiFi-only node (the device is off WiFi)
        // and the disabled node, and picks idle.
        assertEquals("idle", profile.selectedNode(NodeSelection.Auto)?.id)
        // On WiFi, the WiFi-only node with 0 sessions wins over idle with 1.
        assertEquals("wifi", profile.selectedNode(NodeSelection.Auto, onWifi = true)?.id)
        // Primary gives the first node's host with the main server's port 999.
        assertEquals("busy.example:999", profile.tunnelServer(NodeSelection.Primary))
        // A node named explicitly is returned even though it is offline.
        assertEquals("offline", profile.selectedNode(NodeSelection.Node("offline"))?.id)
        // An unknown node id falls back to the Auto choice.
        assertEquals("idle", profile.selectedNode(NodeSelection.Node("gone"))?.id)
        // When no node can be used, the main server is the tunnel endpoint.
        assertEquals("main.example:999", VpnProfile(server = "main.example:999", secretKey = "s", nodes = listOf(disabled)).tunnelServer(NodeSelection.Auto))
        assertNull(profile.availableNodes(onWifi = false).firstOrNull { it.id == "wifi" })

        // Stored values are trimmed, and an id containing a space is kept. "node:" with an empty
        // id gives Auto, and so does null.
        assertEquals(listOf(NodeSelection.Primary, NodeSelection.Node("a b"), NodeSelection.Auto, NodeSelection.Auto), listOf(" primary ", "node:a b", "node:", null).map(NodeSelection::fromStorage))
        assertEquals("node:x", NodeSelection.Node("x").storageValue)
        // Transport names are read trimmed and without regard to case.
        assertEquals(TransportPreference.Quic, TransportPreference.fromStorage(" QUIC "))
    }
}
