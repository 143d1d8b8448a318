package com.pellerel.android.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.pellerel.android.model.NodeSelection
import com.pellerel.android.model.TransportPreference
import com.pellerel.android.model.VpnProfile
import com.pellerel.stubs.N9StandInServer
import com.pellerel.stubs.ShadowVpnBuilder
import java.net.DatagramPacket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class N9VpnServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val broadcasts = mutableListOf<Intent>()
    private var server: N9StandInServer? = null
    private var service: N9VpnService? = null

    @After
    fun tearDown() {
        service?.onStartCommand(N9VpnService.disconnectIntent(context), 0, 99)
        server?.close()
    }

    @Test
    fun connectsOverUdpAndCarriesPackets() {
        val server = startServer()
        start(config(server, TransportPreference.Udp))
        awaitState("connected")
        val tunnel = ShadowVpnBuilder.last()!!
        tunnel.device.soTimeout = 5_000
        val request = icmpEcho()
        tunnel.device.send(DatagramPacket(request, request.size))
        val buffer = ByteArray(2048)
        val reply = DatagramPacket(buffer, buffer.size)
        tunnel.device.receive(reply)
        assertEquals(0, buffer[20].toInt())
    }

    private fun startServer(limit: Int? = null): N9StandInServer =
        N9StandInServer(mapOf(SECRET to limit)).also { server = it }

    private fun config(server: N9StandInServer, transport: TransportPreference, secret: String = SECRET) =
        TunnelConfig.fromProfile(
            profile = VpnProfile(server = "127.0.0.1:${server.controlPort}", secretKey = secret),
            deviceID = "device-1",
            clientVersion = "test",
            nodeSelection = NodeSelection.Auto,
            transportPreference = transport,
            autoReconnectEnabled = true,
        )

    private fun start(config: TunnelConfig) {
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcasts += intent
            }
        }, IntentFilter(N9VpnService.ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED)
        service = Robolectric.buildService(N9VpnService::class.java).create().get()
        service!!.onStartCommand(N9VpnService.connectIntent(context, config), 0, 1)
    }

    private fun awaitState(state: String, timeoutMs: Long = 20_000): Intent {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            broadcasts.lastOrNull { it.getStringExtra(N9VpnService.EXTRA_STATE) == state }?.let { return it }
            Thread.sleep(20)
        }
        fail("no $state status; got ${broadcasts.map { it.getStringExtra(N9VpnService.EXTRA_STATE) }}")
        throw AssertionError()
    }

    private fun icmpEcho(): ByteArray {
        val packet = ByteArray(28 + 4)
        packet[0] = 0x45
        packet[3] = packet.size.toByte()
        packet[8] = 64
        packet[9] = 1
        byteArrayOf(10, 9, 0, 2).copyInto(packet, 12)
        byteArrayOf(8, 8, 8, 8).copyInto(packet, 16)
        packet[20] = 8
        "ping".toByteArray().copyInto(packet, 28)
        return packet
    }

    private companion object {
        const val SECRET = "secret-1"
    }
}
