/*
 * Checks N9DataSession's framing, endpoint parsing, nonce-direction check and socket cleanup.
 * Private members are called through reflection, so the tests depend on their names and argument
 * counts. failure() turns each N9DataException into its message, so every bad input is asserted by
 * the exact text it fails with. The last two tests open real sessions, against a local server or a
 * refused port.
 */
package com.pellerel.android.vpn

import com.pellerel.android.model.NodeSelection
import com.pellerel.android.model.TransportPreference
import com.pellerel.android.model.VpnProfile
import com.pellerel.stubs.N9StandInServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.lang.reflect.InvocationTargetException
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the data path rests on, reached as N9DataSession holds them. */
@RunWith(RobolectricTestRunner::class)
class N9DataSessionTest {
    private fun call(target: Any, name: String, vararg args: Any): Any? {
        // Picks the first declared method with this name and argument count; overloads with the
        // same count are not told apart.
        val method = target.javaClass.declaredMethods.first { it.name == name && it.parameterCount == args.size }
        // Needed before private members can be invoked.
        method.isAccessible = true
        try {
            return method.invoke(target, *args)
        } catch (error: InvocationTargetException) {
            // Rethrows the exception the method itself threw, so failure() sees the
            // N9DataException and not the reflection wrapper.
            throw error.targetException
        }
    }

    /**
     * Gives null on success and the message on N9DataException. Any other exception still fails
     * the test.
     */
    private fun failure(block: () -> Any?): String? =
        try {
            block()
            null
        } catch (error: N9DataException) {
            error.message
        }

    private fun config(port: Int, transport: TransportPreference) = TunnelConfig.fromProfile(
        profile = VpnProfile(server = "127.0.0.1:$port", secretKey = "secret"),
        deviceID = "device-1",
        clientVersion = "test",
        nodeSelection = NodeSelection.Auto,
        transportPreference = transport,
        autoReconnectEnabled = true,
    )

    /**
     * Each Int is cut to its low byte, so 0xaa becomes -86.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun replyBatchesAndTheirBadForms() {
        @Suppress("UNCHECKED_CAST")
        val packets = call(N9DataSession, "decodeIPv4Batch", bytes(0, 2, 0, 3, 0xaa, 0xbb, 0xcc, 0, 1, 0xdd)) as List<ByteArray>
        assertEquals(listOf(listOf<Byte>(-86, -69, -52), listOf<Byte>(-35)), packets.map { it.toList() })

        // Maps each expected message to a batch that must fail: a count of 0 or 65, a length of 0,
        // a length of 3 with only 2 bytes left, and 2 bytes left over after the one packet.
        val bad = mapOf(
            "batch too short" to bytes(1),
            "invalid batch count 0" to bytes(0, 0),
            "invalid batch count 65" to bytes(0, 65),
            "missing packet length" to bytes(0, 1, 0),
            "invalid packet length 0" to bytes(0, 1, 0, 0),
            "invalid packet length 3" to bytes(0, 1, 0, 3, 1, 2),
            "trailing batch bytes 1" to bytes(0, 1, 0, 1, 9, 9),
        )
        bad.forEach { (message, batch) -> assertEquals(message, failure { call(N9DataSession, "decodeIPv4Batch", batch) }) }
    }

    @Test
    fun streamFramesAreLengthPrefixedWithinTheirBounds() {
        val written = ByteArrayOutputStream()
        call(N9DataSession, "writeStreamDataFrame", DataOutputStream(written), bytes(7, 8))
        // A frame is a 4-byte big-endian length (here 2) followed by the payload.
        assertArrayEquals(bytes(0, 0, 0, 2, 7, 8), written.toByteArray())
        assertArrayEquals(bytes(7, 8), call(N9DataSession, "readStreamDataFrame", DataInputStream(ByteArrayInputStream(written.toByteArray()))) as ByteArray)

        // One byte over 2 MiB.
        val tooLarge = 2 * 1024 * 1024 + 1
        assertEquals("invalid data frame size 0", failure { call(N9DataSession, "writeStreamDataFrame", DataOutputStream(written), ByteArray(0)) })
        assertEquals("invalid data frame size $tooLarge", failure { call(N9DataSession, "writeStreamDataFrame", DataOutputStream(written), ByteArray(tooLarge)) })
        // Reading checks the length prefix against the same bounds, and a negative length is
        // rejected too.
        for (length in listOf(0, -1, tooLarge)) {
            val input = DataInputStream(ByteArrayInputStream(java.nio.ByteBuffer.allocate(4).putInt(length).array()))
            assertEquals("invalid data frame size $length", failure { call(N9DataSession, "readStreamDataFrame", input) })
        }
    }

    @Test
    fun serverPortIsParsedStrictly() {
        // Spaces around the value are trimmed, and a bracketed IPv6 host loses its brackets.
        assertEquals(Endpoint("vpn.example", 443), call(N9DataSession, "parseEndpoint", " vpn.example:443 "))
        assertEquals(Endpoint("::1", 8443), call(N9DataSession, "parseEndpoint", "[::1]:8443"))
        // Rejected here: a bare IPv6 address, a host with no port, an empty host, port 0 or 65536,
        // and a named port. All of them give the same message.
        for (raw in listOf("::1", "vpn.example", ":443", "vpn.example:0", "vpn.example:65536", "vpn.example:https")) {
            assertEquals(raw, "Неверный server:port.", failure { call(N9DataSession, "parseEndpoint", raw) })
        }
    }

    @Test
    fun packetsInTheClientsOwnDirectionAreRejected() {
        N9StandInServer(mapOf("secret" to null)).use { server ->
            val session = N9DataSession.open(config(server.controlPort, TransportPreference.Udp), openDataChannel = false)
            val ownPacket = call(session, "encrypt", bytes(1, 2, 3)) as ByteArray
            // A packet this client sealed carries the client's own nonce direction, so decrypting
            // it as an incoming packet is refused.
            assertEquals("unexpected nonce direction", failure { call(session, "decrypt", ownPacket) })
            // 27 bytes is below the smallest accepted packet.
            assertEquals("packet too short", failure { call(session, "decrypt", ownPacket.copyOf(27)) })
            session.close()
        }
    }

    @Test
    fun theSocketsOfAFailedOpenAreClosed() {
        val sockets = java.util.Collections.synchronizedList(mutableListOf<Socket>())
        // Binds a free port and closes it at once, leaving a port that should refuse connections.
        val refusingPort = ServerSocket(0).use { it.localPort }
        assertTrue(runCatching { N9DataSession.open(config(refusingPort, TransportPreference.Udp), protectSocket = sockets::add) }.isFailure)
        // The failed UDP open handed three sockets to the protector.
        assertEquals(3, sockets.size)
        N9StandInServer(mapOf("secret" to null)).use { server ->
            val notTheDataSocket = { socket: Socket -> sockets.add(socket) && sockets.size == 4 }
            assertEquals(
                "Не удалось вывести TCP socket из системного туннеля.",
                failure { N9DataSession.open(config(server.controlPort, TransportPreference.Tcp), protectSocket = notTheDataSocket) },
            )
        }
        // One more socket was handed over, and every socket from both failed opens is closed.
        assertEquals(5, sockets.size)
        assertTrue(sockets.all { it.isClosed })
    }
}
