/*
 * Runs the client side of a tunnel session with two channels: TLS JSON requests open, ping and
 * close a session on the server, and a separate data channel carries encrypted frames to the data
 * port. The companion open sends the open request with retries and turns the JSON reply into a
 * session: id, key, cipher, port, transport, tunnel address, MTU and merged direct-routing lists.
 * It can also open the data channel right away. Outgoing frames are a type byte plus payload,
 * sealed with a nonce and sent as a length-prefixed TCP record, a native QUIC packet or a UDP
 * datagram. Incoming frames go the reverse way, and a reply batch is split into single reply
 * frames that are queued for later reads. closeDataChannel clears every channel handle so that
 * connectDataChannel or reconnectDataChannel can open a fresh one.
 */
package com.pellerel.android.vpn

import android.util.Base64
import android.util.Log

import com.pellerel.android.model.RoutingPolicy

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

import org.json.JSONObject

/**
 * Сессия N9: TLS control channel (`open`, `ping`, `close`) и зашифрованный data channel
 * на `data_port` (UDP, TCP или QUIC) с AES-128-GCM или ChaCha20-Poly1305.
 */
class N9DataSession private constructor(
    private val config: TunnelConfig,
    private val controlEndpoint: Endpoint,
    private val sessionID: Long,
    private val sessionKey: ByteArray,
    private val cipherName: String,
    private val dataPort: Int,
    val transport: String,
    val tunnelIP: String,
    val tunnelMTU: Int,
    private val dnsServers: List<String>,
    val providerDirectRoutes: List<String>,
    val providerDirectDomains: List<String>,
    val providerDirectDomainRules: List<String>,
    private val protectSocket: (Socket) -> Boolean,
    private val protectDatagramSocket: (DatagramSocket) -> Boolean,
    private val protectSocketFd: (Int) -> Boolean
) : Closeable {
    /**
     * Only the handle that matches the transport is set by openDataChannel; all are nulled
     * together in closeDataChannel.
     */
    private var udpSocket: DatagramSocket? = null
    private var tcpSocket: Socket? = null
    private var nativeQUICSession: Any? = null
    private var tcpInput: DataInputStream? = null
    private var tcpOutput: DataOutputStream? = null

    /**
     * Next nonce counter value; it starts at 1 and only ever grows through nextSequence.
     */
    private var sequence = 1L
    /**
     * Serializes writes so that two threads cannot interleave the length prefix and body of a TCP
     * record, or packets on the other channels.
     */
    private val writeLock = Any()
    private val pendingFramesLock = Any()
    /**
     * Reply frames already split out of a batch but not yet returned; guarded by
     * pendingFramesLock.
     */
    private val pendingFrames = ArrayDeque<N9Frame>()

    /**
     * Prefers the first DNS server from the routing policy of the open reply; a missing or blank
     * entry falls back to the server in the passed config.
     */
    fun dnsServer(config: TunnelConfig): String =
        dnsServers.firstOrNull()?.takeIf { it.isNotBlank() } ?: config.dnsServer

    fun sendIPv4Packet(packet: ByteArray, size: Int = packet.size) {
        // copyOf(size) keeps only the first size bytes, so a reusable read buffer can be passed
        // with the count of bytes actually filled.
        sendFrame(FrameIPv4Packet, packet.copyOf(size))
    }

    fun readFrame(): N9Frame {
        // Queued frames from an earlier batch are served first, before any new read from the
        // channel.
        synchronized(pendingFramesLock) {
            if (pendingFrames.isNotEmpty()) {
                return pendingFrames.removeFirst()
            }
        }
        while (true) {
            val encrypted = readEncryptedPacket()
            // A packet that fails any check in decrypt (length, direction, authentication tag) is
            // dropped and the loop reads the next one, so one bad packet does not end the read.
            val plain = runCatching { decrypt(encrypted) }.getOrNull() ?: continue
            if (plain.isEmpty()) continue
            val type = plain[0].toInt() and 0xff
            val payload = plain.copyOfRange(1, plain.size)
            // Every type except a reply batch goes straight back to the caller with the type byte
            // stripped.
            if (type != FrameIPv4ReplyBatch) {
                return N9Frame(type = type, payload = payload)
            }
            synchronized(pendingFramesLock) {
                // decodeIPv4Batch builds the whole list before anything is queued, and its
                // exceptions are not caught here. A malformed batch therefore queues nothing and
                // propagates out of readFrame.
                decodeIPv4Batch(payload).forEach { packet ->
                    pendingFrames.add(N9Frame(FrameIPv4Reply, packet))
                }
                // The first packet of a batch is returned now and the rest stay queued. For a
                // batch of 3, this call returns packet 1 and the next two calls return packets 2
                // and 3 without reading the channel.
                if (pendingFrames.isNotEmpty()) {
                    return pendingFrames.removeFirst()
                }
            }
        }
    }

    fun ping() {
        // Total budget of 8000 ms, split into 1000 ms read slices, so roughly eight ping attempts
        // fit before giving up.
        val deadline = System.nanoTime() + DATA_HANDSHAKE_TIMEOUT_MS * 1_000_000L
        var lastTimeout: Throwable? = null
        while (System.nanoTime() < deadline) {
            try {
                // A fresh ping is sent in each slice, so a lost ping or pong only costs one slice
                // rather than the whole budget.
                withReadTimeout(DATA_HANDSHAKE_READ_SLICE_MS) {
                    sendFrame(FramePing, "ping".toByteArray(Charsets.UTF_8))
                    val frame = readFrame()
                    // Any first frame other than a pong ends the handshake with an error. Its
                    // message does not match isHandshakeTimeout, so it is rethrown rather than
                    // retried.
                    if (frame.type != FramePong) {
                        throw N9DataException(
                            "unexpected ping response frame 0x${frame.type.toString(16)}"
                        )
                    }
                }
                return
            } catch (error: Throwable) {
                // Only errors that look like timeouts are retried; connection or crypto errors
                // fail at once.
                if (!isHandshakeTimeout(error)) {
                    throw error
                }
                lastTimeout = error
            }
        }
        // The last timeout is rethrown when there was one. The generic error is used only if the
        // deadline had already passed before the first attempt.
        throw lastTimeout ?: N9DataException("N9 data handshake timed out")
    }

    fun sendFrame(type: Int, payload: ByteArray) {
        // Plain frame layout: byte 0 is the type, followed by the payload. A 40-byte packet
        // becomes 41 plain bytes and 41 + 12 + 16 = 69 bytes once sealed.
        val plain = ByteArray(payload.size + 1)
        plain[0] = type.toByte()
        payload.copyInto(plain, 1)
        // Encryption takes its counter from nextSequence under the instance lock, before writeLock
        // is taken.
        val encrypted = encrypt(plain)
        synchronized(writeLock) {
            val output = tcpOutput
            // Checks run in the order TCP stream, then native QUIC session, then UDP socket; the
            // first handle that is set receives the frame.
            if (output != null) {
                writeStreamDataFrame(output, encrypted)
                return
            }
            nativeQUICSession?.let { session ->
                N9NativeCoreBridge.writeQUICPacket(session, encrypted)
                return
            }
            val socket = udpSocket ?: throw N9DataException("$transport data connection is not established")
            socket.send(DatagramPacket(encrypted, encrypted.size))
        }
    }

    override fun close() {
        // A failed close request to the server is ignored so that the local channel is still torn
        // down.
        runCatching { closeControlSession() }
        closeDataChannel()
    }

    fun closeDataChannel() {
        // Each close is wrapped separately so that one failure does not keep the other handles
        // open.
        runCatching { udpSocket?.close() }
        runCatching { tcpSocket?.close() }
        runCatching { N9NativeCoreBridge.closeQUICDataSession(nativeQUICSession) }
        // Nulling every handle lets connectDataChannel open a new channel later and makes
        // sendFrame and readFrame report that no connection exists.
        udpSocket = null
        tcpSocket = null
        tcpInput = null
        tcpOutput = null
        nativeQUICSession = null
    }

    fun connectDataChannel() {
        // Does nothing when any channel handle is already set, so repeated calls do not leak
        // sockets.
        if (udpSocket != null || tcpSocket != null || nativeQUICSession != null) {
            return
        }
        openDataChannel()
    }

    fun reconnectDataChannel() {
        // Always tears down first, so the new channel never coexists with the old handles.
        closeDataChannel()
        openDataChannel()
    }

    fun controlPing(): Boolean {
        // Any failure, including a network error, a TLS error or a bad reply, counts as a failed
        // ping rather than an exception.
        return runCatching {
            controlRequest(
                endpoint = controlEndpoint,
                config = config,
                action = ACTION_PING,
                protectSocket = protectSocket,
                extra = mapOf("session_id" to sessionIDHex())
            ).optString("status") == "ok"
        }.getOrDefault(false)
    }

    private fun openDataChannel() {
        // transport was passed through normalizeTransport, so the else branch covers exactly the
        // UDP case.
        when (transport) {
            "tcp" -> openTCPData()
            "quic" -> openQUICData()
            else -> openUDPData()
        }
    }

    private fun openUDPData() {
        val socket = DatagramSocket()
        // The socket must be protected before connect, otherwise its traffic would be routed back
        // into the VPN interface. A failed step closes it.
        runCatching {
            if (!protectDatagramSocket(socket)) {
                throw N9DataException("Не удалось вывести UDP socket из системного туннеля.")
            }
            // Connecting the datagram socket fixes its peer, so send can use a packet without an
            // address and receive only accepts datagrams from that peer.
            socket.connect(InetSocketAddress(controlEndpoint.host, dataPort))
        }.onFailure { socket.close() }.getOrThrow()
        udpSocket = socket
    }

    private fun openTCPData() {
        val socket = Socket()
        // bind(null) creates the underlying file descriptor, which protectSocket needs before
        // connect. A failed step closes it.
        runCatching {
            socket.bind(null)
            if (!protectSocket(socket)) {
                throw N9DataException("Не удалось вывести TCP socket из системного туннеля.")
            }
            socket.tcpNoDelay = true
            socket.keepAlive = true
            socket.connect(InetSocketAddress(controlEndpoint.host, dataPort), DATA_CONNECT_TIMEOUT_MS)
        }.onFailure { socket.close() }.getOrThrow()
        tcpSocket = socket
        // The streams wrap the connected socket once; readStreamDataFrame and writeStreamDataFrame
        // rely on them for framing.
        tcpInput = DataInputStream(socket.getInputStream())
        tcpOutput = DataOutputStream(socket.getOutputStream())
    }

    private fun openQUICData() {
        // The native bridge dials the data port itself and gets the same fd-level protection
        // callback used for its own socket.
        nativeQUICSession = N9NativeCoreBridge.openQUICDataSession(
            host = controlEndpoint.host,
            port = dataPort,
            timeoutMillis = DATA_CONNECT_TIMEOUT_MS,
            protectSocketFd = protectSocketFd
        )
    }

    private fun readEncryptedPacket(): ByteArray {
        // Read order is QUIC, then TCP, then UDP, which differs from the order in sendFrame; this
        // works because only one handle is set after openDataChannel.
        nativeQUICSession?.let { session ->
            return N9NativeCoreBridge.readQUICPacket(session)
        }
        val input = tcpInput
        if (input != null) {
            return readStreamDataFrame(input)
        }
        val socket = udpSocket ?: throw N9DataException("$transport data connection is not established")
        // 65535 bytes covers the largest possible UDP datagram, and copyOf trims the result to the
        // length actually received.
        val buffer = ByteArray(MAX_PACKET_BYTES)
        val packet = DatagramPacket(buffer, buffer.size)
        socket.receive(packet)
        return buffer.copyOf(packet.length)
    }

    private fun withReadTimeout(timeoutMillis: Int, block: () -> Unit) {
        // The handles are captured once, so the restore in finally applies to the same sockets
        // even if the fields change during block.
        val udpSocket = udpSocket
        val tcpSocket = tcpSocket
        val quicSession = nativeQUICSession
        // Previous timeouts are saved so that a handshake slice does not leave the normal read
        // loop with a 1000 ms timeout. For example, a prior 0 (blocking) is set back to 0
        // afterwards.
        val previousUDPTimeout = udpSocket?.soTimeout
        val previousTCPTimeout = tcpSocket?.soTimeout
        if (udpSocket != null) {
            udpSocket.soTimeout = timeoutMillis
        }
        if (tcpSocket != null) {
            tcpSocket.soTimeout = timeoutMillis
        }
        // The QUIC deadline is set even when quicSession is null; afterwards it is reset to 0
        // instead of being restored to a saved value.
        N9NativeCoreBridge.setQUICDeadlineMillis(quicSession, timeoutMillis)
        try {
            block()
        } finally {
            if (udpSocket != null && previousUDPTimeout != null) {
                udpSocket.soTimeout = previousUDPTimeout
            }
            if (tcpSocket != null && previousTCPTimeout != null) {
                tcpSocket.soTimeout = previousTCPTimeout
            }
            N9NativeCoreBridge.setQUICDeadlineMillis(quicSession, 0)
        }
    }

    private fun isHandshakeTimeout(error: Throwable): Boolean {
        val message = error.localizedMessage.orEmpty()
        // A timeout counts either as a Java SocketTimeoutException or as any error whose message
        // mentions an i/o timeout, a deadline or timing out.
        return error is SocketTimeoutException ||
            message.contains("i/o timeout", ignoreCase = true) ||
            message.contains("deadline", ignoreCase = true) ||
            message.contains("timed out", ignoreCase = true)
    }

    private fun encrypt(plain: ByteArray): ByteArray {
        val counter = nextSequence()
        // Nonce: session id, sequence number, client-to-server marker; sent in clear before the ciphertext.
        val nonce = ByteArray(12)
        // Nonce layout: 4 bytes of the low 32 bits of sessionID, 4 bytes of the low 32 bits of the
        // counter, then 4 bytes of the client-to-server marker, all big-endian. Session 0x0000001f
        // with counter 5 gives 0000001f 00000005 followed by the marker bytes.
        ByteBuffer.wrap(nonce)
            .putInt(sessionID.toInt())
            .putInt(counter.toInt())
            .putInt(NonceClientToServer.toInt())
        // The nonce is copied before it is handed to the cipher, so the clear header stays
        // independent of the array passed to init.
        val header = nonce.copyOf()
        val cipherText = cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(plain)
        // Wire packet: 12 nonce bytes followed by the ciphertext, which includes the 16-byte
        // authentication tag.
        return header + cipherText
    }

    private fun decrypt(packet: ByteArray): ByteArray {
        // 28 bytes is the 12-byte nonce plus the 16-byte tag, the shortest packet that can carry
        // any plaintext.
        if (packet.size < 28) {
            throw N9DataException("packet too short")
        }
        val nonce = packet.copyOfRange(0, 12)
        // Packets carrying this client's own direction marker in bytes 8 to 11 are rejected, so a
        // reflected outgoing packet is never accepted as a reply.
        if (ByteBuffer.wrap(nonce, 8, 4).int == NonceClientToServer.toInt()) {
            throw N9DataException("unexpected nonce direction")
        }
        val cipherText = packet.copyOfRange(12, packet.size)
        // doFinal also checks the tag, and a forged or corrupt packet throws here; readFrame drops
        // such packets.
        return cipher(Cipher.DECRYPT_MODE, nonce).doFinal(cipherText)
    }

    private fun cipher(mode: Int, nonce: ByteArray): Cipher {
        // Only the exact name aes-128-gcm, ignoring case and surrounding spaces, selects AES.
        // Every other value, including the default from the open reply, selects ChaCha20-Poly1305.
        return when (cipherName.trim().lowercase()) {
            "aes-128-gcm" -> {
                Cipher.getInstance("AES/GCM/NoPadding").apply {
                    // AES-128 uses the first 16 key bytes with a 128-bit GCM tag; the ChaCha20
                    // branch passes the whole key.
                    init(mode, SecretKeySpec(sessionKey.copyOfRange(0, 16), "AES"), GCMParameterSpec(128, nonce))
                }
            }
            else -> {
                Cipher.getInstance("ChaCha20-Poly1305").apply {
                    init(mode, SecretKeySpec(sessionKey, "ChaCha20"), IvParameterSpec(nonce))
                }
            }
        }
    }

    @Synchronized
    private fun nextSequence(): Long {
        val current = sequence
        // Values up to 0xffffffff are still handed out because they fit the 4-byte nonce field, so
        // 1 through 0xffffffff can be used once each. The next call throws instead of letting a
        // counter value repeat under the same key.
        if (current > 0xffff_ffffL) {
            throw N9DataException("data channel sequence exhausted")
        }
        sequence += 1
        return current
    }

    fun closeControlSession() {
        controlRequest(controlEndpoint, config, ACTION_CLOSE, protectSocket, mapOf("session_id" to sessionIDHex()))
    }

    /**
     * Zero-padded lowercase hex of at least 8 digits, for example 0x1f becomes 0000001f. This is
     * the form that open and sessionFromControlResponse exchange with the server.
     */
    private fun sessionIDHex(): String = "%08x".format(sessionID)

    companion object {
        private const val TAG = "N9DataSession"
        private const val CONTROL_TIMEOUT_MS = 12_000
        private const val DATA_HANDSHAKE_TIMEOUT_MS = 8_000
        private const val DATA_HANDSHAKE_READ_SLICE_MS = 1_000
        private const val DATA_CONNECT_TIMEOUT_MS = 3_500
        private const val MAX_PACKET_BYTES = 65_535
        // Upper bound of 2 MiB for one length-prefixed record on the TCP data stream, checked in
        // both directions.
        private const val MAX_STREAM_FRAME_BYTES = 2 * 1024 * 1024
        private const val STARTUP_CONTROL_OPEN_MAX_ATTEMPTS = 3
        // Per-attempt timeouts for the open request; index i is used for attempt i + 1.
        private val STARTUP_CONTROL_OPEN_TIMEOUTS_MS = intArrayOf(4_000, 8_000, 12_000)
        // Direction marker placed in the last 4 nonce bytes of outgoing packets and refused on
        // incoming ones.
        private const val NonceClientToServer = 0x43325300L
        private const val FramePing = 0x01
        private const val FrameIPv4Packet = 0x02
        private const val FrameIPv4Batch = 0x03
        private const val FramePong = 0x81
        private const val FrameIPv4Reply = 0x82
        private const val FrameIPv4ReplyBatch = 0x83
        private const val ACTION_OPEN = "open"
        private const val ACTION_PING = "ping"
        private const val ACTION_CLOSE = "close"
        // Advertised in data_features so the server may send reply batches, which readFrame splits
        // up.
        private const val DataFeatureIPv4ReplyBatchV1 = "ipv4_reply_batch_v1"

        fun open(
            config: TunnelConfig,
            protectSocket: (Socket) -> Boolean = { true },
            protectDatagramSocket: (DatagramSocket) -> Boolean = { true },
            protectSocketFd: (Int) -> Boolean = { true },
            openDataChannel: Boolean = true,
            reuseSessionFrom: N9DataSession? = null
        ): N9DataSession {
            val endpoint = parseEndpoint(config.server)
            Log.i(TAG, "control open host=${endpoint.host} port=${endpoint.port} preference=${config.transportPreference.storageValue}")
            // linkedMapOf keeps insertion order, so these keys appear in this order after the base
            // fields in the request JSON.
            val extra = linkedMapOf<String, Any>(
                "transport_preference" to config.transportPreference.storageValue,
                "data_features" to listOf(DataFeatureIPv4ReplyBatchV1)
            )
            if (reuseSessionFrom != null) {
                // Tells the server which earlier session this one replaces, using the same hex
                // form as the ping and close requests.
                extra["replace_session_id"] = reuseSessionFrom.sessionIDHex()
            }
            val json = openControlSessionWithRetry(
                endpoint = endpoint,
                config = config,
                protectSocket = protectSocket,
                extra = extra
            )
            return sessionFromControlResponse(
                config = config,
                endpoint = endpoint,
                json = json,
                protectSocket = protectSocket,
                protectDatagramSocket = protectDatagramSocket,
                protectSocketFd = protectSocketFd,
                openDataChannelImmediately = openDataChannel
            )
        }

        private fun openControlSessionWithRetry(
            endpoint: Endpoint,
            config: TunnelConfig,
            protectSocket: (Socket) -> Boolean,
            extra: Map<String, Any>
        ): JSONObject {
            var lastError: Throwable? = null
            // repeat is inline, so the return inside the lambda returns from
            // openControlSessionWithRetry on the first success.
            repeat(STARTUP_CONTROL_OPEN_MAX_ATTEMPTS) { attemptIndex ->
                val timeoutMillis = startupControlOpenTimeoutMillis(attemptIndex)
                try {
                    return controlRequest(
                        endpoint = endpoint,
                        config = config,
                        action = ACTION_OPEN,
                        protectSocket = protectSocket,
                        extra = extra,
                        timeoutMillis = timeoutMillis
                    )
                } catch (error: Throwable) {
                    lastError = error
                    if (attemptIndex + 1 < STARTUP_CONTROL_OPEN_MAX_ATTEMPTS) {
                        Log.w(TAG, "control open attempt=${attemptIndex + 1} timeout=${timeoutMillis}ms failed", error)
                        // Backoff of 500 ms after the first failure and 1000 ms after the second;
                        // there is no sleep after the last attempt.
                        Thread.sleep((attemptIndex + 1L) * 500L)
                    }
                }
            }
            // With three attempts lastError is always set here, so the last real failure is what
            // the caller sees.
            throw lastError ?: N9DataException("control open failed")
        }

        private fun sessionFromControlResponse(
            config: TunnelConfig,
            endpoint: Endpoint,
            json: JSONObject,
            protectSocket: (Socket) -> Boolean,
            protectDatagramSocket: (DatagramSocket) -> Boolean,
            protectSocketFd: (Int) -> Boolean,
            openDataChannelImmediately: Boolean
        ): N9DataSession {
            Log.i(
                TAG,
                "control response status=${json.optString("status")} transport=${json.optString("transport")} dataPort=${json.optInt("data_port", json.optInt("udp_port", 0))}"
            )
            // Any status other than ok becomes an error carrying the server's message, or a
            // default text when none is given.
            if (json.optString("status") != "ok") {
                throw N9DataException(json.optString("message", "Ошибка подключения."))
            }
            // session_id is parsed as hex. A missing or malformed value makes toLongOrNull return
            // null and fails here.
            val sessionID = json.optString("session_id").toLongOrNull(16)
                ?: throw N9DataException("control response is missing session_id")
            val sessionKey = Base64.decode(json.optString("session_key"), Base64.NO_WRAP)
            // Older replies that only carry udp_port are accepted; when neither key is present the
            // 0 fallback fails the check below.
            val dataPort = json.optInt("data_port", json.optInt("udp_port", 0))
            if (dataPort <= 0) {
                throw N9DataException("control response is missing data port")
            }
            // A reply without tunnel_ip uses the locally configured address; only a blank result
            // is an error.
            val tunnelIP = json.optString("tunnel_ip", config.localAddress).takeIf { it.isNotBlank() }
                ?: throw N9DataException("control response is missing tunnel_ip")
            val responseTransport = normalizeTransport(
                json.optString("transport", config.transportPreference.storageValue)
            )
            // Without a routing object, the DNS list is empty and the merged route lists are just
            // the config's own.
            val routingPolicy = json.optJSONObject("routing")?.let { RoutingPolicy.fromJson(it) }
            val cipher = json.optString("cipher", "chacha20-poly1305")
            // The MTU is clamped to 576..1420, so an advertised 1500 becomes 1420 and 500 becomes
            // 576.
            val tunnelMtu = json.optInt("tunnel_mtu", config.mtu)
                .coerceIn(576, 1420)
            val serverDNS = routingPolicy?.dnsServers.orEmpty()
            // Local entries come first and distinct keeps the first occurrence, so policy entries
            // only add new values.
            val providerDirectRoutes = config.providerDirectRoutes
                .plus(routingPolicy?.directIPRoutes().orEmpty())
                .distinct()
            val providerDirectDomains = config.providerDirectDomains
                .plus(routingPolicy?.directDomainHosts().orEmpty())
                .distinct()
            val providerDirectDomainRules = config.providerDirectDomainRules
                .plus(routingPolicy?.directDomainRules().orEmpty())
                .distinct()
            val session = N9DataSession(
                config = config,
                controlEndpoint = endpoint,
                sessionID = sessionID,
                sessionKey = sessionKey,
                cipherName = cipher,
                dataPort = dataPort,
                transport = responseTransport,
                tunnelIP = tunnelIP,
                tunnelMTU = tunnelMtu,
                dnsServers = serverDNS,
                providerDirectRoutes = providerDirectRoutes,
                providerDirectDomains = providerDirectDomains,
                providerDirectDomainRules = providerDirectDomainRules,
                protectSocket = protectSocket,
                protectDatagramSocket = protectDatagramSocket,
                protectSocketFd = protectSocketFd
            )
            // When false the caller must call connectDataChannel before sending or reading frames.
            if (openDataChannelImmediately) {
                Log.i(TAG, "opening data channel transport=$responseTransport host=${endpoint.host} port=$dataPort")
                session.openDataChannel()
            }
            return session
        }

        private fun controlRequest(
            endpoint: Endpoint,
            config: TunnelConfig,
            action: String,
            protectSocket: (Socket) -> Boolean = { true },
            extra: Map<String, Any> = emptyMap(),
            timeoutMillis: Int = CONTROL_TIMEOUT_MS
        ): JSONObject {
            // Base request fields; putAll below replaces any of them that extra repeats under the
            // same key.
            val payload = linkedMapOf<String, Any>(
                "protocol_version" to 2,
                "action" to action,
                "secret_key" to config.secretKey.trim(),
                "device_id" to config.deviceID,
                "device_model" to config.deviceModel,
                "client_version" to config.clientVersion
            )
            payload.putAll(extra)
            // The request is one JSON object terminated by a newline, encoded as UTF-8.
            val body = (JSONObject(payload).toString() + "\n").toByteArray(Charsets.UTF_8)
            return sendTLSControlRequest(endpoint, body, protectSocket, timeoutMillis)
        }

        private fun sendTLSControlRequest(
            endpoint: Endpoint,
            payload: ByteArray,
            protectSocket: (Socket) -> Boolean,
            timeoutMillis: Int
        ): JSONObject {
            val socket = Socket()
            // Until the TLS socket takes it over, a failed step closes the socket here.
            val tlsSocket = runCatching {
                // bind(null) gives the plain socket a descriptor so protectSocket can act on it
                // before connect.
                socket.bind(null)
                if (!protectSocket(socket)) {
                    throw N9DataException("Не удалось вывести control socket из системного туннеля.")
                }
                socket.connect(
                    InetSocketAddress(endpoint.host, endpoint.port),
                    timeoutMillis
                )
                // The same timeout is set as the read timeout, so a server that never answers
                // fails the request instead of blocking.
                socket.soTimeout = timeoutMillis
                (SSLSocketFactory.getDefault() as SSLSocketFactory)
                    .createSocket(socket, endpoint.host, endpoint.port, true) as SSLSocket
            }.onFailure { socket.close() }.getOrThrow()
            // HTTPS endpoint identification makes the handshake check that the certificate matches
            // endpoint.host.
            tlsSocket.sslParameters = tlsSocket.sslParameters.apply {
                endpointIdentificationAlgorithm = "HTTPS"
            }
            tlsSocket.use {
                tlsSocket.startHandshake()
                tlsSocket.getOutputStream().apply {
                    write(payload)
                    flush()
                }
                val response = ByteArrayOutputStream()
                val chunk = ByteArray(4096)
                // The response is one JSON object; stop as soon as the buffered text ends with '}'
                // and parses as a whole object.
                var candidate: String
                do {
                    val read = tlsSocket.getInputStream().read(chunk)
                    // At end of stream, whatever has arrived is parsed as it stands, and an
                    // incomplete body throws a JSON parse error.
                    if (read <= 0) {
                        return JSONObject(response.toString(Charsets.UTF_8.name()))
                    }
                    response.write(chunk, 0, read)
                    candidate = response.toString(Charsets.UTF_8.name())
                } while (!candidate.trimEnd().endsWith("}") || runCatching { JSONObject(candidate) }.isFailure)
                return JSONObject(candidate)
            }
        }

        private fun parseEndpoint(raw: String): Endpoint {
            val normalized = raw.trim()
            val host: String
            val port: String
            // Bracketed IPv6 form: [::1]:443 gives host ::1 and port 443.
            if (normalized.startsWith("[") && normalized.contains("]:")) {
                host = normalized.substringAfter("[").substringBefore("]")
                port = normalized.substringAfter("]:")
            } else {
                // Otherwise the text is split at the first colon, so host:8443 works, while an
                // unbracketed IPv6 address leaves colons in the port and fails the integer parse.
                host = normalized.split(":", limit = 2).getOrElse(0) { "" }
                port = normalized.split(":", limit = 2).getOrElse(1) { "" }
            }
            val parsedPort = port.toIntOrNull()
            // Blank host, non-numeric port or a port outside 1..65535 all give the same error.
            if (host.isBlank() || parsedPort == null || parsedPort !in 1..65_535) {
                throw N9DataException("Неверный server:port.")
            }
            return Endpoint(host = host, port = parsedPort)
        }

        private fun normalizeTransport(value: String): String {
            // Unknown or empty transport names fall back to UDP, so the result is always tcp, quic
            // or udp.
            return when (value.trim().lowercase()) {
                "tcp" -> "tcp"
                "quic" -> "quic"
                else -> "udp"
            }
        }

        private fun startupControlOpenTimeoutMillis(attemptIndex: Int): Int {
            // Indexes beyond the table reuse the last timeout, for example index 5 gives 12000 ms.
            val clamped = attemptIndex.coerceIn(0, STARTUP_CONTROL_OPEN_TIMEOUTS_MS.lastIndex)
            return STARTUP_CONTROL_OPEN_TIMEOUTS_MS[clamped]
        }

        private fun writeStreamDataFrame(output: DataOutputStream, payload: ByteArray) {
            // An empty record is refused as well, matching the length check in
            // readStreamDataFrame.
            if (payload.isEmpty() || payload.size > MAX_STREAM_FRAME_BYTES) {
                throw N9DataException("invalid data frame size ${payload.size}")
            }
            // writeInt is big-endian, so a 69-byte record is sent as 00 00 00 45 followed by the
            // 69 bytes.
            output.writeInt(payload.size)
            output.write(payload)
            output.flush()
        }

        private fun readStreamDataFrame(input: DataInputStream): ByteArray {
            // The length is read as a signed big-endian int, so any value with the top bit set is
            // negative and is rejected by the range check.
            val length = input.readInt()
            if (length <= 0 || length > MAX_STREAM_FRAME_BYTES) {
                throw N9DataException("invalid data frame size $length")
            }
            val payload = ByteArray(length)
            // readFully blocks until every byte arrives and throws EOFException if the stream ends
            // first.
            input.readFully(payload)
            return payload
        }

        // Batch layout: an unsigned 16-bit count of 1..64, then for each packet an unsigned 16-bit
        // length followed by that many bytes, with nothing left over. For example 00 02 | 00 03 a
        // b c | 00 01 d yields two packets.
        private fun decodeIPv4Batch(payload: ByteArray): List<ByteArray> {
            if (payload.size < Short.SIZE_BYTES) {
                throw N9DataException("batch too short")
            }
            val buffer = ByteBuffer.wrap(payload)
            val count = buffer.short.toInt() and 0xffff
            if (count <= 0 || count > 64) {
                throw N9DataException("invalid batch count $count")
            }
            val packets = ArrayList<ByteArray>(count)
            repeat(count) {
                if (buffer.remaining() < Short.SIZE_BYTES) {
                    throw N9DataException("missing packet length")
                }
                val length = buffer.short.toInt() and 0xffff
                // Zero-length packets and lengths that run past the end of the buffer reject the
                // whole batch.
                if (length <= 0 || buffer.remaining() < length) {
                    throw N9DataException("invalid packet length $length")
                }
                val packet = ByteArray(length)
                buffer.get(packet)
                packets += packet
            }
            // Leftover bytes after the counted packets mean the count and the body disagree, so
            // the batch is rejected.
            if (buffer.hasRemaining()) {
                throw N9DataException("trailing batch bytes ${buffer.remaining()}")
            }
            return packets
        }
    }
}
