/*
 * Checks the VPN package's rules on small hand-built inputs: reading names and IPv4 addresses out
 * of a raw IPv4/UDP DNS response, learning direct /32 routes from answers whose name matches a
 * domain rule, carrying TunnelConfig through an Intent with defaults for fields an older JSON
 * lacks, and the diagnostics text. dnsResponse and aRecord build each packet byte by byte, so a
 * case can set the flags, the answer count or a cut-off end. Robolectric supplies the Android
 * Intent that the config test writes to and reads back.
 */
package com.pellerel.android.vpn

import android.content.Intent
import com.pellerel.android.model.NodeSelection
import com.pellerel.android.model.TransportPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunnelRulesTest {
    /** An IPv4 UDP DNS response from port 53: question, then answers that point back at it. */
    private fun dnsResponse(vararg answers: ByteArray, flags: Int = 0x81): ByteArray {
        // The 12-byte DNS header has flags 0x81 (QR set, so a response), one question and
        // answers.size answers, of which only the low byte is kept (at most 255). The question
        // dns.example, type A, class IN, starts at DNS offset 12.
        val dns = byteArrayOf(0x12, 0x34, flags.toByte(), 0x80.toByte(), 0, 1, 0, answers.size.toByte(), 0, 0, 0, 0) +
            byteArrayOf(3) + "dns".toByteArray() + byteArrayOf(7) + "example".toByteArray() + byteArrayOf(0, 0, 1, 0, 1) +
            answers.fold(ByteArray(0)) { all, answer -> all + answer }
        // 28 bytes are a 20-byte IPv4 header (0x45: version 4, five 32-bit words) and an 8-byte
        // UDP header. Only protocol 17 and source port 53 are set; lengths and checksums stay
        // zero.
        val header = ByteArray(28)
        header[0] = 0x45
        header[9] = 17
        header[21] = 53
        return header + dns
    }

    /**
     * Name 0xc0 0x0c is a compression pointer to offset 12, the question's name, followed by type
     * A, class IN, TTL 60, a 4-byte length and the four address bytes.
     */
    private fun aRecord(vararg address: Int) =
        byteArrayOf(0xc0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4) + ByteArray(4) { address[it].toByte() }

    @Test
    fun dnsResponsesAreReadWithPointersAndTruncation() {
        assertEquals(listOf("dns.example") to listOf("198.51.100.20", "198.51.100.21"), parseDnsResponse(dnsResponse(aRecord(198, 51, 100, 20), aRecord(198, 51, 100, 21))))
        val truncated = dnsResponse(aRecord(198, 51, 100, 20), aRecord(198, 51, 100, 21))
        // Dropping the last 2 bytes leaves the second record with 2 of its 4 address bytes, so
        // only the first address is expected, and the name is still read.
        assertEquals(listOf("dns.example") to listOf("198.51.100.20"), parseDnsResponse(truncated.copyOf(truncated.size - 2)))
        // Flags 0x01 clear QR, which makes the message a query, so null is expected rather than
        // empty lists.
        assertNull(parseDnsResponse(dnsResponse(aRecord(1, 2, 3, 4), flags = 0x01)))

        // The rule domain:example is expected to cover dns.example, and each matched A address
        // comes back as a /32 route.
        val learner = DnsDirectLearner(listOf("domain:example"))
        assertEquals(listOf("198.51.100.20/32"), learner.observe(dnsResponse(aRecord(198, 51, 100, 20))))
        // A non-matching rule gives an empty list, not null.
        assertEquals(emptyList<String>(), DnsDirectLearner(listOf("other.example")).observe(dnsResponse(aRecord(198, 51, 100, 20))))
        assertFalse(DnsDirectLearner(emptyList()).isActive())
    }

    @Test
    fun tunnelConfigTravelsInAnIntent() {
        val config = TunnelConfig(
            server = "127.0.0.1:4430", profileServer = "p:1", secretKey = "s", deviceID = "d", deviceModel = "m",
            clientVersion = "0.4.20", transportPreference = TransportPreference.Tcp, nodeSelection = NodeSelection.Node("n1"),
            autoReconnectEnabled = false, connectionBlocked = true, connectionBlockedReason = "r", useServerRouting = false,
            clientDirectCoreEnabled = false, clientDirectTCPEnabled = false, appFilterMode = "selected",
            allowedAppPackages = listOf("a.b"), providerDirectRoutes = listOf("1.2.3.4/32"), providerDirectDomains = listOf("x.example"),
            providerDirectDomainRules = listOf("domain:x.example"), dnsServer = "9.9.9.9", localAddress = "10.0.0.5", localPrefixLength = 24, mtu = 1280,
        )
        // Equality after the round trip needs every field, lists and the sealed nodeSelection
        // included, to survive putInto and fromIntent.
        assertEquals(config, TunnelConfig.fromIntent(Intent().also(config::putInto)))
        assertNull(TunnelConfig.fromIntent(Intent()))
        // Only four fields are present, so the next line expects the defaults Auto, Auto, true,
        // all and MTU 1360.
        val old = TunnelConfig.fromIntent(Intent().putExtra(TunnelConfig.EXTRA_CONFIG, """{"server":"s:1","secretKey":"k","deviceID":"d","clientVersion":"v"}"""))!!
        assertEquals(listOf(TransportPreference.Auto, NodeSelection.Auto, true, "all", 1360), listOf(old.transportPreference, old.nodeSelection, old.useServerRouting, old.appFilterMode, old.mtu))
    }

    @Test
    fun diagnosticsTextNamesTheErrorOnlyWhenThereIsOne() {
        // In order: state, server, transport, uploaded, downloaded, startedAtMs,
        // autoReconnectEnabled, nativeCoreLoaded; error is left at its default.
        val diagnostics = N9TunnelDiagnostics("connected", "s:1", "udp", 10, 20, 5, true, false)
        assertEquals(
            "n9 android tunnel diagnostics\nstate=connected transport=udp server=s:1\ntraffic uploaded=10 downloaded=20\n" +
                "autoReconnectEnabled=true nativeCoreLoaded=false\nstartedAtMs=5\n",
            diagnostics.toText(),
        )
        assertEquals(diagnostics.toText() + "last_error=boom\n", diagnostics.copy(error = "boom").toText())
        // An error of only whitespace counts as no error, so no last_error line is added.
        assertEquals(diagnostics.toText(), diagnostics.copy(error = "  ").toText())
    }
}
