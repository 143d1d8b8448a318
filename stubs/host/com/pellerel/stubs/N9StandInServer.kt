/*
 * Stand-in for the N9 server, which can't be had here, written from N9DataSession's side of the
 * protocol. It listens on 127.0.0.1 only and is started in-process by whatever runs the app.
 * - Control: TLS with the certificate the build makes (target/n9-server.p12); one JSON object a
 *   line in, one JSON object out: open, ping, close.
 * - Data, on data_port: UDP datagrams (also the QUIC stand-in's), and TCP frames with a 4-byte
 *   length; the client's nonce and ciphers, with the server's own direction marker. Ping frames get
 *   pong frames; IPv4 packets are answered for real: an ICMP echo request gets its reply, a UDP
 *   datagram to a 127.0.0.0/8 address is relayed there and its answer comes back; others are
 *   dropped. Replies go out as batches to clients that offered ipv4_reply_batch_v1.
 */
package com.pellerel.stubs

import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FileInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONObject

class N9StandInServer(
    /** The secrets it accepts, each with its device limit (null: no limit). */
    private val secrets: Map<String, Int?>,
    private val cipher: String = "chacha20-poly1305",
    private val tunnelIP: String = "10.9.0.2",
    private val tunnelMtu: Int? = null,
    private val routing: JSONObject? = null,
    controlPort: Int = 0,
    dataPort: Int = 0,
) : Closeable {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val control: ServerSocket = sslContext().serverSocketFactory.createServerSocket(controlPort, 50, loopback)
    private val dataStream: ServerSocket = ServerSocket(dataPort, 50, loopback)
    private val datagrams = DatagramSocket(InetSocketAddress(loopback, dataStream.localPort))
    private val sessions = ConcurrentHashMap<Int, Session>()
    private val devices = ConcurrentHashMap<String, MutableSet<String>>()
    private val random = SecureRandom()

    /** Every control request it was sent, in order. */
    val requests = CopyOnWriteArrayList<JSONObject>()
    val controlPort: Int get() = control.localPort
    val dataPort: Int get() = dataStream.localPort
    /** While set, each control request is recorded and then waits for it before it is answered. */
    @Volatile var holdAnswers: CountDownLatch? = null

    private class Session(val id: Int, val key: ByteArray, val transport: String, val batch: Boolean) {
        val counter = AtomicLong(1)
        @Volatile var datagramPeer: SocketAddress? = null
        @Volatile var stream: Socket? = null
    }

    init {
        thread(isDaemon = true, name = "n9-server-control") {
            while (!control.isClosed) {
                val socket = runCatching { control.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use(::answerControl) }
            }
        }
        thread(isDaemon = true, name = "n9-server-stream") {
            while (!dataStream.isClosed) {
                val socket = runCatching { dataStream.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use(::readStream) }
            }
        }
        thread(isDaemon = true, name = "n9-server-datagrams") {
            val buffer = ByteArray(65_535)
            while (!datagrams.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                runCatching { datagrams.receive(packet) }.getOrNull() ?: break
                receive(buffer.copyOf(packet.length)) { it.datagramPeer = packet.socketAddress }
            }
        }
    }

    /** The live sessions' ids, as the client sends them (8 hex digits). */
    fun sessionIds(): List<String> = sessions.keys.map { "%08x".format(it) }

    /** Drops a session's data channel, as a lost connection would; the session itself lives on. */
    fun dropDataChannel(sessionId: String) {
        sessions[sessionId.toLong(16).toInt()]?.let { session ->
            session.datagramPeer = null
            runCatching { session.stream?.close() }
        }
    }

    /** Forgets a session and drops its data channel. */
    fun dropSession(sessionId: String) {
        dropDataChannel(sessionId)
        sessions.remove(sessionId.toLong(16).toInt())
    }

    override fun close() {
        runCatching { control.close() }
        runCatching { dataStream.close() }
        datagrams.close()
        sessions.keys.toList().forEach { dropSession("%08x".format(it)) }
    }

    private fun answerControl(socket: Socket) {
        val line = socket.getInputStream().bufferedReader(Charsets.UTF_8).readLine() ?: return
        val request = JSONObject(line)
        requests.add(request)
        holdAnswers?.await()
        val session = request.optString("session_id").toLongOrNull(16)?.toInt()?.let(sessions::get)
        val answer = when (request.optString("action")) {
            "open" -> open(request)
            "ping" -> if (session != null) ok() else error("Сессия не найдена.")
            "close" -> if (session != null) ok().also { dropSession(request.optString("session_id")) } else error("Сессия не найдена.")
            else -> error("Неизвестное действие.")
        }
        socket.getOutputStream().apply {
            write((answer.toString() + "\n").toByteArray(Charsets.UTF_8))
            flush()
        }
    }

    private fun open(request: JSONObject): JSONObject {
        val secret = request.optString("secret_key")
        if (secret !in secrets) return error("Неверный секретный ключ.")
        request.optString("replace_session_id").takeIf { it.isNotEmpty() }?.let(::dropSession)
        val known = devices.getOrPut(secret) { ConcurrentHashMap.newKeySet() }
        val limit = secrets[secret]
        synchronized(known) {
            val device = request.optString("device_id")
            if (limit != null && device !in known && known.size >= limit) {
                return error("Достигнут лимит устройств: $limit.")
            }
            known.add(device)
        }
        val preference = request.optString("transport_preference")
        val features = request.optJSONArray("data_features")
        val session = Session(
            id = random.nextInt(),
            key = ByteArray(32).also(random::nextBytes),
            transport = if (preference == "tcp" || preference == "quic") preference else "udp",
            batch = (0 until (features?.length() ?: 0)).any { features?.optString(it) == "ipv4_reply_batch_v1" },
        )
        sessions[session.id] = session
        return ok()
            .put("session_id", "%08x".format(session.id))
            .put("session_key", Base64.getEncoder().encodeToString(session.key))
            .put("data_port", dataPort)
            .put("tunnel_ip", tunnelIP)
            .put("transport", session.transport)
            .put("cipher", cipher)
            .apply {
                tunnelMtu?.let { put("tunnel_mtu", it) }
                routing?.let { put("routing", it) }
            }
    }

    private fun readStream(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        while (true) {
            val length = runCatching { input.readInt() }.getOrNull() ?: return
            if (length <= 0 || length > MAX_STREAM_FRAME_BYTES) return
            val frame = ByteArray(length)
            runCatching { input.readFully(frame) }.getOrNull() ?: return
            receive(frame) { it.stream = socket }
        }
    }

    /** Opens one data frame; a frame that is not a live session's, or fails to open, is dropped. */
    private fun receive(packet: ByteArray, attach: (Session) -> Unit) {
        if (packet.size < 28) return
        val header = ByteBuffer.wrap(packet, 0, 12)
        val session = sessions[header.int] ?: return
        if (ByteBuffer.wrap(packet, 8, 4).int != CLIENT_MARKER) return
        val nonce = packet.copyOfRange(0, 12)
        val plain = runCatching { cipher(session, Cipher.DECRYPT_MODE, nonce).doFinal(packet, 12, packet.size - 12) }
            .getOrNull() ?: return
        attach(session)
        if (plain.isEmpty()) return
        val payload = plain.copyOfRange(1, plain.size)
        when (plain[0].toInt() and 0xff) {
            FRAME_PING -> send(session, FRAME_PONG, payload)
            FRAME_IPV4_PACKET -> answer(session, payload)
        }
    }

    private fun send(session: Session, type: Int, payload: ByteArray) {
        val nonce = ByteBuffer.allocate(12)
            .putInt(session.id)
            .putInt(session.counter.getAndIncrement().toInt())
            .putInt(SERVER_MARKER)
            .array()
        val frame = nonce + cipher(session, Cipher.ENCRYPT_MODE, nonce.copyOf()).doFinal(byteArrayOf(type.toByte()) + payload)
        if (session.transport == "tcp") {
            val stream = session.stream ?: return
            synchronized(stream) {
                runCatching {
                    DataOutputStream(stream.getOutputStream()).apply {
                        writeInt(frame.size)
                        write(frame)
                        flush()
                    }
                }
            }
        } else {
            val peer = session.datagramPeer ?: return
            runCatching { datagrams.send(DatagramPacket(frame, frame.size, peer)) }
        }
    }

    private fun reply(session: Session, packet: ByteArray) {
        if (session.batch) {
            val batch = ByteBuffer.allocate(4 + packet.size).putShort(1).putShort(packet.size.toShort()).put(packet)
            send(session, FRAME_IPV4_REPLY_BATCH, batch.array())
        } else {
            send(session, FRAME_IPV4_REPLY, packet)
        }
    }

    private fun answer(session: Session, packet: ByteArray) {
        if (packet.size < 20 || (packet[0].toInt() ushr 4) and 0x0f != 4) return
        val headerLength = (packet[0].toInt() and 0x0f) * 4
        val totalLength = packet.u16(2).coerceAtMost(packet.size)
        if (totalLength < headerLength + 8) return
        val ip = packet.copyOf(totalLength)
        when (ip[9].toInt()) {
            PROTOCOL_ICMP -> if (ip[headerLength].toInt() == ICMP_ECHO_REQUEST) {
                val answer = swapAddresses(ip)
                answer[headerLength] = 0
                answer.putU16(headerLength + 2, 0)
                answer.putU16(headerLength + 2, checksum(answer, headerLength, totalLength))
                reply(session, withHeaderChecksum(answer))
            }
            PROTOCOL_UDP -> if (ip[16].toInt() == 127) relayUDP(session, ip, headerLength)
        }
    }

    private fun relayUDP(session: Session, ip: ByteArray, headerLength: Int) {
        val destination = InetAddress.getByAddress(ip.copyOfRange(16, 20))
        val sourcePort = ip.u16(headerLength)
        val destinationPort = ip.u16(headerLength + 2)
        val data = ip.copyOfRange(headerLength + 8, ip.size)
        thread(isDaemon = true, name = "n9-server-udp-relay") {
            runCatching {
                DatagramSocket().use { socket ->
                    socket.soTimeout = RELAY_TIMEOUT_MS
                    socket.send(DatagramPacket(data, data.size, destination, destinationPort))
                    val buffer = ByteArray(65_535)
                    val answer = DatagramPacket(buffer, buffer.size)
                    socket.receive(answer)
                    val udpLength = 8 + answer.length
                    val packet = ByteArray(20 + udpLength)
                    packet[0] = 0x45
                    packet.putU16(2, packet.size)
                    packet[8] = 64
                    packet[9] = PROTOCOL_UDP.toByte()
                    ip.copyInto(packet, 12, 16, 20)
                    ip.copyInto(packet, 16, 12, 16)
                    packet.putU16(20, destinationPort)
                    packet.putU16(22, sourcePort)
                    packet.putU16(24, udpLength)
                    buffer.copyInto(packet, 28, 0, answer.length)
                    reply(session, withHeaderChecksum(packet))
                }
            }
        }
    }

    private fun swapAddresses(ip: ByteArray): ByteArray {
        val swapped = ip.copyOf()
        ip.copyInto(swapped, 12, 16, 20)
        ip.copyInto(swapped, 16, 12, 16)
        return swapped
    }

    private fun withHeaderChecksum(ip: ByteArray): ByteArray {
        val headerLength = (ip[0].toInt() and 0x0f) * 4
        ip.putU16(10, 0)
        ip.putU16(10, checksum(ip, 0, headerLength))
        return ip
    }

    private fun checksum(bytes: ByteArray, from: Int, to: Int): Int {
        var sum = 0L
        var index = from
        while (index < to) {
            val high = bytes[index].toInt() and 0xff
            val low = if (index + 1 < to) bytes[index + 1].toInt() and 0xff else 0
            sum += (high shl 8) or low
            index += 2
        }
        while (sum shr 16 != 0L) sum = (sum and 0xffff) + (sum shr 16)
        return sum.inv().toInt() and 0xffff
    }

    private fun ByteArray.u16(at: Int): Int = ((this[at].toInt() and 0xff) shl 8) or (this[at + 1].toInt() and 0xff)

    private fun ByteArray.putU16(at: Int, value: Int) {
        this[at] = (value ushr 8).toByte()
        this[at + 1] = value.toByte()
    }

    private fun cipher(session: Session, mode: Int, nonce: ByteArray): Cipher = when (cipher) {
        "aes-128-gcm" -> Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(session.key.copyOfRange(0, 16), "AES"), GCMParameterSpec(128, nonce))
        }
        else -> Cipher.getInstance("ChaCha20-Poly1305").apply {
            init(mode, SecretKeySpec(session.key, "ChaCha20"), IvParameterSpec(nonce))
        }
    }

    private fun ok() = JSONObject().put("status", "ok")

    private fun error(message: String) = JSONObject().put("status", "error").put("message", message)

    private companion object {
        const val CLIENT_MARKER = 0x43325300
        const val SERVER_MARKER = 0x53324300
        const val FRAME_PING = 0x01
        const val FRAME_IPV4_PACKET = 0x02
        const val FRAME_PONG = 0x81
        const val FRAME_IPV4_REPLY = 0x82
        const val FRAME_IPV4_REPLY_BATCH = 0x83
        const val PROTOCOL_ICMP = 1
        const val PROTOCOL_UDP = 17
        const val ICMP_ECHO_REQUEST = 8
        const val MAX_STREAM_FRAME_BYTES = 2 * 1024 * 1024
        const val RELAY_TIMEOUT_MS = 2_000

        fun sslContext(): SSLContext {
            val password = System.getProperty("n9.server.storepass").toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12")
            FileInputStream(System.getProperty("n9.server.keystore")).use { keyStore.load(it, password) }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keyStore, password) }
                .keyManagers
            return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        }
    }
}
