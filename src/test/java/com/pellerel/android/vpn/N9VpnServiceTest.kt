/*
 * Runs N9VpnService under Robolectric against a local N9StandInServer and ShadowVpnBuilder
 * tunnels, driven by connect and disconnect intents. Each test watches the status broadcasts the
 * service sends. The tests cover each transport carrying an ICMP echo both ways, closing and
 * blocking sessions, and readable errors on a failed first attempt. They also cover recovery after
 * a dropped data channel or a lost session, a disconnect that races an open, excluded routes,
 * per-app filters, and routes learned from DNS answers. Broadcasts land on the main looper while
 * the test thread reads them, so every wait idles the looper and polls a synchronized list.
 */
package com.pellerel.android.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import com.pellerel.android.model.ClientRoutingSettings
import com.pellerel.android.model.NodeSelection
import com.pellerel.android.model.RoutingPolicy
import com.pellerel.android.model.TransportPreference
import com.pellerel.android.model.VpnProfile
import com.pellerel.stubs.N9StandInServer
import com.pellerel.stubs.ShadowLanvatia
import com.pellerel.stubs.ShadowVpnBuilder
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class N9VpnServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Receivers append on the main looper while tests read from the test thread, so every read
     * locks the list.
     */
    private val broadcasts = java.util.Collections.synchronizedList(mutableListOf<Intent>())
    /**
     * Set by startServer, or by controlPort on first use; the handover test replaces it with a new
     * server.
     */
    private lateinit var server: N9StandInServer
    private val service: N9VpnService by lazy { Robolectric.buildService(N9VpnService::class.java).create().get() }

    @After
    fun tearDown() {
        // Disconnects whatever is running so that no tunnel outlives the test. The server is
        // closed only if the test started one.
        service.onStartCommand(N9VpnService.disconnectIntent(context), 0, 99)
        if (::server.isInitialized) server.close()
    }

    @Test
    fun connectsOverUdpAndCarriesPacketsBothWays() {
        connectAndPing(TransportPreference.Udp)
    }

    @Test
    fun connectsOverTcpAndCarriesPacketsBothWays() {
        connectAndPing(TransportPreference.Tcp)
    }

    @Test
    fun connectsOverQuicThroughTheNativeCore() {
        // The shadowed native core must report itself available, with ShadowLanvatia's version
        // code.
        assertTrue(N9NativeCoreBridge.isAvailable())
        assertEquals(ShadowLanvatia.STAND_IN_VERSION_CODE.toInt(), N9NativeCoreBridge.versionCode())
        // QUIC is run with the AES cipher.
        val connected = connectAndPing(TransportPreference.Quic, cipher = "aes-128-gcm")
        assertTrue(connected.getBooleanExtra(N9VpnService.EXTRA_NATIVE_CORE_LOADED, false))
    }

    @Test
    fun disconnectClosesTheControlSession() {
        connect(config())
        // Exactly one session is open on the server after connecting.
        val sessionId = server.sessionIds().single()
        service.onStartCommand(N9VpnService.disconnectIntent(context), 0, 2)
        awaitState("stopped")
        // The close request names the connected session, and afterwards the server holds no
        // session.
        assertEquals(sessionId, server.requests.last { it.optString("action") == "close" }.optString("session_id"))
        assertTrue(server.sessionIds().isEmpty())
    }

    @Test
    fun aBlockedProfileOpensNoSession() {
        startServer()
        // The profile is already marked blocked, with a reason.
        start(config(profile().copy(connectionBlocked = true, connectionBlockedReason = "Оплатите подписку")))
        val blocked = awaitState("blocked")
        assertEquals("Оплатите подписку", blocked.getStringExtra(N9VpnService.EXTRA_ERROR))
        // No request of any kind reached the server.
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun aFirstAttemptThatFailsStopsWithAReadableError() {
        // Allows a single device for the secret.
        startServer(limit = 1)
        // Another device takes the only slot first and keeps its session open, so the service's
        // attempt hits the limit.
        N9DataSession.open(config(deviceID = "other-device"), openDataChannel = false)
        start(config())
        assertEquals("Достигнут лимит устройств: 1.", awaitState("stopped").getStringExtra(N9VpnService.EXTRA_ERROR))

        // A wrong secret and a port that is not a number both end with the generic error.
        for (failing in listOf(config(profile(secret = "wrong")), config(profile(server = "127.0.0.1:port")))) {
            broadcasts.clear()
            // Sent straight to the service, without registering another receiver.
            service.onStartCommand(N9VpnService.connectIntent(context, failing), 0, 2)
            assertEquals("Ошибка подключения.", awaitState("stopped").getStringExtra(N9VpnService.EXTRA_ERROR))
        }
    }

    @Test
    fun aDroppedDataChannelRecoversOnTheSameSession() {
        connect(config(transport = TransportPreference.Tcp))
        val sessionId = server.sessionIds().single()
        broadcasts.clear()
        // Only the data channel is dropped; the session itself stays.
        server.dropDataChannel(sessionId)
        awaitState("waiting")
        awaitState("connected")
        ping(ShadowVpnBuilder.last()!!)
        // Recovery reused the same session: there is still one id and only one open request.
        assertEquals(listOf(sessionId), server.sessionIds())
        assertEquals(1, server.requests.count { it.optString("action") == "open" })
    }

    @Test
    fun aLostSessionIsHandedOverByAFullReconnect() {
        connect(config(transport = TransportPreference.Tcp))
        val sessionId = server.sessionIds().single()
        val firstTunnel = ShadowVpnBuilder.last()
        broadcasts.clear()
        // Dropping the whole session forces a new open, which names the old id in
        // replace_session_id and builds a new tunnel interface.
        server.dropSession(sessionId)
        awaitState("connected")
        val reopen = server.requests.last { it.optString("action") == "open" }
        assertEquals(sessionId, reopen.optString("replace_session_id"))
        assertTrue(ShadowVpnBuilder.last() !== firstTunnel)
        ping(ShadowVpnBuilder.last()!!)
    }

    @Test
    fun aHandoverThatFailsToOpenIsHandedOverAgain() {
        connect(config(transport = TransportPreference.Tcp))
        val sessionId = server.sessionIds().single()
        // The ports are saved so that a new server can start in the same place.
        val ports = server.controlPort to server.dataPort
        broadcasts.clear()
        server.close()
        // Waits for a waiting state after a connecting one, which shows a reopen that failed while
        // no server was up.
        awaitThat("a failed reopen") { states().dropWhile { it != "connecting" }.contains("waiting") }
        // A new server on the same ports, whose request log starts empty.
        server = N9StandInServer(mapOf(SECRET to null), controlPort = ports.first, dataPort = ports.second)
        awaitState("connected")
        // The first open on the new server still replaces the old session, and the old session
        // gets exactly one close.
        assertEquals(sessionId, server.requests.first { it.optString("action") == "open" }.optString("replace_session_id"))
        assertEquals(sessionId, server.requests.single { it.optString("action") == "close" }.optString("session_id"))
    }

    @Test
    fun aDisconnectWhileTheSessionOpensClosesIt() {
        startServer()
        val hold = CountDownLatch(1)
        // The server holds its answers until the latch opens, so the disconnect arrives while the
        // open is still pending.
        server.holdAnswers = hold
        start(config())
        awaitThat("the open request") { server.requests.isNotEmpty() }
        service.onStartCommand(N9VpnService.disconnectIntent(context), 0, 2)
        awaitState("stopped")
        server.holdAnswers = null
        hold.countDown()
        // Once answers flow again, the late session is closed and none is left. No connected state
        // was ever broadcast.
        awaitThat("the session closed") { server.requests.any { it.optString("action") == "close" } }
        assertTrue(server.sessionIds().isEmpty())
        assertFalse("connected" in states())
    }

    @Test
    fun providerDirectRoutesAreExcludedWhenServerRoutingIsOn() {
        val providerRouting = RoutingPolicy(directIPs = listOf("198.51.100.0/24"), directDomains = listOf("localhost"))
        startServer(routing = JSONObject().put("direct_ips", org.json.JSONArray().put("203.0.113.7")))
        connect(config(profile().copy(providerRouting = providerRouting)))
        val excluded = ShadowVpnBuilder.last()!!.excludedRoutes
        // The provider range, the server's IP and the resolved domain are all excluded from the
        // tunnel.
        assertTrue(excluded.containsAll(listOf("198.51.100.0/24", "203.0.113.7/32", "127.0.0.1/32")))

        service.onStartCommand(N9VpnService.disconnectIntent(context), 0, 2)
        awaitState("stopped")
        broadcasts.clear()
        // With server routing off, neither provider nor server routes are excluded.
        val off = profile().copy(providerRouting = providerRouting, clientRouting = ClientRoutingSettings(useServerRouting = false))
        connect(config(off))
        assertTrue(ShadowVpnBuilder.last()!!.excludedRoutes.isEmpty())
    }

    @Test
    fun appFiltersChooseWhichAppsUseTheTunnel() {
        // Only com.example.chat is installed; com.example.gone is not.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.chat" })
        val apps = listOf("com.example.chat", "com.example.gone")
        startServer()
        for (mode in listOf("selected", "excluded", "all")) {
            broadcasts.clear()
            connect(config(appFilterMode = mode, apps = apps))
            val tunnel = ShadowVpnBuilder.last()!!
            // In selected mode only the installed listed app is allowed and nothing is disallowed.
            // In excluded mode the app itself and the installed listed app are disallowed. In all
            // mode only the app itself is disallowed.
            when (mode) {
                "selected" -> assertEquals(listOf("com.example.chat") to emptyList<String>(), tunnel.allowedApps to tunnel.disallowedApps)
                "excluded" -> assertEquals(listOf("com.pellerel.android", "com.example.chat"), tunnel.disallowedApps)
                else -> assertEquals(listOf("com.pellerel.android"), tunnel.disallowedApps)
            }
            service.onStartCommand(N9VpnService.disconnectIntent(context), 0, 2)
            awaitState("stopped")
        }
        broadcasts.clear()
        // A selection whose only app is not installed ends stopped and never reaches connected.
        start(config(appFilterMode = "selected", apps = listOf("com.example.gone")))
        awaitState("stopped")
        assertFalse(broadcasts.any { it.getStringExtra(N9VpnService.EXTRA_STATE) == "connected" })
    }

    @Test
    fun dnsAnswersForDirectDomainsAreLearnedForTheNextTunnel() {
        val dns = DatagramSocket(InetSocketAddress("127.0.0.2", 53))
        Thread {
            val buffer = ByteArray(512)
            val query = DatagramPacket(buffer, buffer.size)
            runCatching { dns.receive(query) }.onSuccess {
                // Echoes the query, sets the reply flags and an answer count of 1, and appends one
                // answer. That answer holds the address the final assertion expects.
                val answer = buffer.copyOf(query.length) +
                    byteArrayOf(0xc0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 198.toByte(), 51, 100, 20)
                answer[2] = 0x81.toByte()
                answer[3] = 0x80.toByte()
                answer[7] = 1
                dns.send(DatagramPacket(answer, answer.size, query.socketAddress))
            }
        }.start()
        // A regexp direct rule that matches dns.example.
        val rules = RoutingPolicy(directDomains = listOf("regexp:^dns\\.example$"))
        startServer()
        connect(config(profile().copy(providerRouting = rules)))
        val tunnel = ShadowVpnBuilder.last()!!
        tunnel.device.soTimeout = 5_000
        // A DNS question for dns.example, type 1 and class 1, behind a 12-byte header with id
        // 0x1234.
        val question = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 3) + "dns".toByteArray() +
            byteArrayOf(7) + "example".toByteArray() + byteArrayOf(0, 0, 1, 0, 1)
        // A UDP datagram from port 0x9c40 to port 53 on the test DNS server, wrapped in IPv4. The
        // UDP length is the 8-byte header plus the question.
        val query = ipv4(17, InetAddress.getByName("127.0.0.2"), byteArrayOf(0x9c.toByte(), 0x40, 0, 53, 0, (8 + question.size).toByte(), 0, 0) + question)
        tunnel.device.send(DatagramPacket(query, query.size))
        // Waits for the DNS reply to come back through the tunnel.
        tunnel.device.receive(DatagramPacket(ByteArray(2048), 2048))
        dns.close()

        service.onStartCommand(N9VpnService.disconnectIntent(context), 0, 2)
        awaitState("stopped")
        broadcasts.clear()
        connect(config(profile().copy(providerRouting = rules)))
        // After reconnecting, the address learned from the answer is excluded as a /32.
        assertTrue("198.51.100.20/32" in ShadowVpnBuilder.last()!!.excludedRoutes)
    }

    /**
     * Shared by the transport tests. It connects and checks the reported transport and the state
     * saved in preferences, then pings. It then waits for a status broadcast with both byte
     * counters above 0 and returns the connected broadcast.
     */
    private fun connectAndPing(transport: TransportPreference, cipher: String = "chacha20-poly1305"): Intent {
        startServer(cipher = cipher)
        val connected = connect(config(transport = transport))
        assertEquals(transport.storageValue, connected.getStringExtra(N9VpnService.EXTRA_TRANSPORT))
        assertEquals(
            "connected",
            context.getSharedPreferences(N9VpnService.PREFS_TUNNEL_STATUS, Context.MODE_PRIVATE)
                .getString(N9VpnService.KEY_TUNNEL_STATE, null),
        )
        ping(ShadowVpnBuilder.last()!!)
        awaitStatus("traffic counted") {
            it.getLongExtra(N9VpnService.EXTRA_UPLOADED, 0) > 0 && it.getLongExtra(N9VpnService.EXTRA_DOWNLOADED, 0) > 0
        }
        return connected
    }

    private fun startServer(limit: Int? = null, cipher: String = "chacha20-poly1305", routing: JSONObject? = null) {
        server = N9StandInServer(mapOf(SECRET to limit), cipher = cipher, routing = routing)
    }

    /**
     * The default server calls controlPort, which starts a server if none is running.
     */
    private fun profile(server: String = "127.0.0.1:${controlPort()}", secret: String = SECRET) =
        VpnProfile(server = server, secretKey = secret)

    private fun config(
        profile: VpnProfile = profile(),
        transport: TransportPreference = TransportPreference.Auto,
        deviceID: String = "device-1",
        appFilterMode: String = "all",
        apps: List<String> = emptyList(),
    ) = TunnelConfig.fromProfile(
        profile = profile,
        deviceID = deviceID,
        clientVersion = "test",
        nodeSelection = NodeSelection.Auto,
        transportPreference = transport,
        autoReconnectEnabled = true,
        appFilterMode = appFilterMode,
        allowedAppPackages = apps,
    )

    private fun controlPort(): Int {
        if (!::server.isInitialized) startServer()
        return server.controlPort
    }

    private fun connect(config: TunnelConfig): Intent {
        start(config)
        return awaitState("connected")
    }

    private fun start(config: TunnelConfig) {
        // Each call registers one more receiver, so after several starts a broadcast is recorded
        // once per receiver. The waits only look for a matching entry, which the repeats do not
        // change.
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcasts += intent
            }
        }, IntentFilter(N9VpnService.ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED)
        service.onStartCommand(N9VpnService.connectIntent(context, config), 0, 1)
    }

    /**
     * Returns the latest broadcast carrying this state.
     */
    private fun awaitState(state: String): Intent = awaitStatus(state) { it.getStringExtra(N9VpnService.EXTRA_STATE) == state }

    private fun awaitStatus(what: String, matches: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        awaitThat("status: $what") {
            // Takes the list's lock, since receivers append to it from the looper.
            found = synchronized(broadcasts) { broadcasts.lastOrNull(matches) }
            found != null
        }
        return found!!
    }

    private fun awaitThat(what: String, condition: () -> Boolean) {
        // Allows 20 seconds in all, checking every 20 ms.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            // Idling the looper delivers any broadcasts queued on it before each check.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        // On timeout, the error lists every state seen, in order.
        throw AssertionError("no $what; got ${states()}")
    }

    private fun states() = synchronized(broadcasts) { broadcasts.map { it.getStringExtra(N9VpnService.EXTRA_STATE) } }

    private fun ping(tunnel: ShadowVpnBuilder.Tunnel) {
        tunnel.device.soTimeout = 5_000
        val request = ipv4(1, InetAddress.getByName("8.8.8.8"), byteArrayOf(8, 0, 0, 0, 0, 1, 0, 1) + "ping".toByteArray())
        tunnel.device.send(DatagramPacket(request, request.size))
        val buffer = ByteArray(2048)
        tunnel.device.receive(DatagramPacket(buffer, buffer.size))
        // In the reply, byte 9 is the protocol (ICMP, 1) and byte 20, the first after a 20-byte
        // header, is the echo-reply type 0. Byte 12, the first source octet, is 8.
        assertEquals("an ICMP echo reply from 8.8.8.8", listOf(1, 0, 8), listOf(buffer[9].toInt(), buffer[20].toInt(), buffer[12].toInt()))
    }

    private fun ipv4(protocol: Int, destination: InetAddress, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(20 + payload.size)
            .put(0x45).put(0).putShort((20 + payload.size).toShort()).putInt(0)
            .put(64).put(protocol.toByte()).putShort(0)
            .put(byteArrayOf(10, 9, 0, 2)).put(destination.address)
            .put(payload)
            .array()

    private companion object {
        const val SECRET = "secret-1"
    }
}
