/*
 * Runs the device VPN. Each connect request opens an N9DataSession on a worker thread and builds
 * the system tunnel around it. Uplink and downlink threads then copy packets between the tunnel
 * descriptor and the session, while a status thread broadcasts diagnostics every second. Shared
 * atomic flags decide whether a failure stops the service, revives the data channel on the same
 * session, or tears the tunnel down and reruns startTunnel after a delay. When startTunnel reruns,
 * the old session is handed over through reconnectReplacingSession. Every state change is saved to
 * shared preferences and broadcast inside the app package.
 */
package com.pellerel.android.vpn

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.IpPrefix
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import com.pellerel.android.R
import com.pellerel.android.ui.MainActivity
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class N9VpnService : VpnService() {
    private var tunnel: ParcelFileDescriptor? = null
    private var dataSession: N9DataSession? = null
    /**
     * Session carried across a scheduled reconnect so the next startTunnel can open with
     * reuseSessionFrom. Its control session is closed only after the new session pings, and
     * stopTunnel closes it outright.
     */
    private var reconnectReplacingSession: N9DataSession? = null
    private var packetThread: Thread? = null
    private var downlinkThread: Thread? = null
    private var statusThread: Thread? = null
    /**
     * Config from the most recent connect request. scheduleReconnect restarts with it, and when it
     * is null no reconnect happens.
     */
    private var lastConfig: TunnelConfig? = null
    /**
     * True while the pump and status loops may run. It is set by compareAndSet in startTunnel and
     * cleared by compareAndSet in handleTunnelFailure, so only one thread handles a given failure.
     */
    private val running = AtomicBoolean(false)
    /**
     * Whether a connection is still wanted. Auto-reconnect, recovery and the delayed restart all
     * proceed only while this is true.
     */
    private val desiredConnected = AtomicBoolean(false)
    /**
     * Set when a tunnel reached the connected state. Together with reconnectArmed it lets a
     * failure reconnect, so a first attempt that never connected stops instead of retrying
     * forever.
     */
    private val establishedOnce = AtomicBoolean(false)
    /**
     * Set when a failure schedules a reconnect. It keeps the next startTunnel from resetting
     * establishedOnce, so a failure during the retry can retry again.
     */
    private val reconnectArmed = AtomicBoolean(false)
    /**
     * Ensures that uplink and downlink failing together start only one
     * recoverDataChannelAfterFailure.
     */
    private val recoveryInProgress = AtomicBoolean(false)
    /**
     * Routes collected by DnsDirectLearner from downlink traffic. They take effect only when
     * applyProviderDirectRoutes runs on the next tunnel build.
     */
    private val learnedDirectRoutes = CopyOnWriteArraySet<String>()
    /**
     * Snapshot sent by publishStatus. It is replaced by copy from the start, pump, recovery and
     * failure threads; the copies that can run at once (counters, failure and stop) hold the
     * service's lock, so none overwrites another's update.
     */
    private var diagnostics = N9TunnelDiagnostics(
        state = "stopped",
        server = "-",
        transport = "-",
        uploaded = 0,
        downloaded = 0,
        startedAtMs = 0,
        autoReconnectEnabled = true,
        nativeCoreLoaded = false,
    )

    /**
     * A null action is handled as a connect request. If TunnelConfig.fromIntent yields no config,
     * startTunnel only clears desiredConnected. START_STICKY asks the system to restart the
     * service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_DISCONNECT -> stopTunnel()
            ACTION_CONNECT, null -> startTunnel(TunnelConfig.fromIntent(intent))
        }
        return START_STICKY
    }

    override fun onDestroy() {
        stopTunnel()
        super.onDestroy()
    }

    override fun onRevoke() {
        Log.i(TAG, "VPN permission revoked by system")
        stopTunnel()
        super.onRevoke()
    }

    /**
     * Records the config and the wish to connect before checking running, so a later reconnect
     * uses the newest config even when this call returns early. A blocked config publishes
     * "blocked" and stops the service without opening a session.
     */
    private fun startTunnel(config: TunnelConfig?) {
        if (config == null) {
            desiredConnected.set(false)
            return
        }
        desiredConnected.set(true)
        lastConfig = config
        if (running.get()) return
        if (config.connectionBlocked) {
            // Enters the foreground with the connecting notification even on this short path, then
            // removes it when stopping.
            startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.vpn_notification_connecting)))
            desiredConnected.set(false)
            reconnectArmed.set(false)
            establishedOnce.set(false)
            recoveryInProgress.set(false)
            diagnostics = diagnostics.copy(
                state = "blocked",
                server = config.server,
                error = config.connectionBlockedReason ?: "",
            )
            publishStatus(config.connectionBlockedReason ?: getString(R.string.device_limit_reached))
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.vpn_notification_connecting)))
        // The compareAndSet lets only one of two concurrent calls that passed the earlier running
        // check continue.
        if (!running.compareAndSet(false, true)) return
        // During a reconnect establishedOnce is kept, so a failure in this attempt still qualifies
        // for another reconnect.
        if (!reconnectArmed.get()) {
            establishedOnce.set(false)
        }
        diagnostics = diagnostics.copy(
            state = "connecting",
            server = config.server,
            transport = config.transportPreference.storageValue,
            autoReconnectEnabled = config.autoReconnectEnabled,
            nativeCoreLoaded = N9NativeCoreBridge.isAvailable(),
            error = "",
        )
        publishStatus()

        // All session and tunnel setup runs off the caller's thread. Any exception, including the
        // N9DataExceptions thrown below, goes to handleTunnelFailure.
        thread(name = "n9-android-start") {
            runCatching {
                Log.i(
                    TAG,
                    "opening tunnel server=${config.server} transport=${config.transportPreference.storageValue} nativeCore=${N9NativeCoreBridge.isAvailable()}",
                )
                // If a reconnect handed over the previous session, the new one is opened with
                // reuseSessionFrom; otherwise a fresh session is opened. In both cases the data
                // channel stays closed until the tunnel exists.
                val replacingSession = reconnectReplacingSession
                val session = N9DataSession.open(
                    config = config,
                    protectSocket = ::protectSocket,
                    protectDatagramSocket = ::protectDatagramSocket,
                    protectSocketFd = ::protectSocketFd,
                    openDataChannel = false,
                    reuseSessionFrom = replacingSession,
                )
                dataSession = session
                // A disconnect while the session was opening has already run stopTunnel, so this
                // session is closed here instead of carried on.
                if (!running.get()) {
                    dataSession = null
                    session.close()
                    return@thread
                }
                // Sends all IPv4 traffic into the tunnel, using the MTU, address and DNS server
                // supplied by the session.
                val builder = Builder()
                    .setSession("n9'witch")
                    .setMtu(session.tunnelMTU)
                    .addAddress(session.tunnelIP, config.localPrefixLength)
                    .addDnsServer(session.dnsServer(config))
                    .addRoute("0.0.0.0", 0)
                // Also claims all IPv6 traffic. The uplink forwards only IPv4 packets, so IPv6
                // entering the tunnel goes nowhere. If the builder rejects these calls, the tunnel
                // stays IPv4-only.
                runCatching {
                    builder
                        .addAddress("fd00::1", 8)
                        .addRoute("::", 0)
                }.onFailure { error ->
                    Log.w(TAG, "failed to blackhole IPv6", error)
                }
                // The app filter can throw when no app is selected, which aborts the start through
                // handleTunnelFailure.
                applyAppVpnFilter(builder, config)
                applyProviderDirectRoutes(builder, config, session)
                // In blocking mode, reads in tunToN9 wait for a packet. A read that returns zero
                // or less ends the uplink loop.
                builder.setBlocking(true)
                // A null list tells the system the VPN runs over whatever the default network is.
                configureUnderlyingNetworks(builder, null)

                // establish returns null when the app is not prepared for VPN use; that case
                // becomes an N9DataException.
                val descriptor = builder.establish()
                    ?: throw N9DataException("Не удалось создать системный туннель.")

                tunnel = descriptor
                // The same holds for a disconnect while the tunnel was being built.
                if (!running.get()) {
                    tunnel = null
                    dataSession = null
                    runCatching { descriptor.close() }
                    session.close()
                    return@thread
                }
                // The data channel is connected only after the tunnel exists, and a ping confirms
                // it. Only then is the handed-over session's control session closed, so a failure
                // before this point leaves it open.
                session.connectDataChannel()
                session.ping()
                replacingSession?.closeControlSession()
                reconnectReplacingSession = null
                establishedOnce.set(true)
                reconnectArmed.set(false)
                recoveryInProgress.set(false)
                // A fresh diagnostics object resets the byte counters and the start time for this
                // connection.
                diagnostics = N9TunnelDiagnostics(
                    state = "connected",
                    server = config.server,
                    transport = session.transport,
                    uploaded = 0,
                    downloaded = 0,
                    startedAtMs = System.currentTimeMillis(),
                    autoReconnectEnabled = config.autoReconnectEnabled,
                    nativeCoreLoaded = N9NativeCoreBridge.isAvailable(),
                    error = "",
                )
                startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.vpn_notification_connected)))
                publishStatus()
                statusThread = thread(name = "n9-android-status") {
                    publishStatusLoop()
                }
                startDataThreads(descriptor, session)
            }.onFailure { error ->
                handleTunnelFailure(error)
            }
        }
    }

    /**
     * The session calls these helpers on its own sockets so their traffic bypasses the tunnel
     * instead of looping back into it.
     */
    private fun protectSocket(socket: Socket): Boolean = protect(socket)

    private fun protectDatagramSocket(socket: DatagramSocket): Boolean = protect(socket)

    private fun protectSocketFd(fd: Int): Boolean = protect(fd)

    /**
     * A failure of setUnderlyingNetworks is only logged and the tunnel build continues.
     */
    private fun configureUnderlyingNetworks(builder: Builder, networks: Array<Network>?) {
        runCatching {
            builder.setUnderlyingNetworks(networks)
        }.onFailure { error ->
            Log.w(TAG, "failed to clear VPN underlying networks", error)
        }
    }

    /**
     * Excludes provider routes from the tunnel. The route list merges session routes, host routes
     * resolved from provider domains and learned DNS routes, then removes duplicates. Nothing is
     * excluded unless useServerRouting is set and the device runs API 33 or later, which
     * excludeRoute needs. Each route that fails to parse is logged and skipped.
     */
    private fun applyProviderDirectRoutes(
        builder: Builder,
        config: TunnelConfig,
        session: N9DataSession,
    ) {
        // Domain resolution runs synchronously on the start thread, before the useServerRouting
        // and API checks.
        val routes = (
            session.providerDirectRoutes +
                resolveProviderDirectDomains(session.providerDirectDomains) +
                learnedDirectRoutes
            )
            .distinct()
        if (!config.useServerRouting || routes.isEmpty()) return
        if (Build.VERSION.SDK_INT < 33) {
            Log.i(TAG, "provider direct routes require Android 13+")
            return
        }

        routes.forEach { route ->
            runCatching {
                builder.excludeRoute(ipPrefixFromRoute(route))
            }.onFailure { error ->
                Log.w(TAG, "invalid provider direct route $route", error)
            }
        }
    }

    /**
     * In "selected" mode, only the chosen apps plus the dependency packages use the tunnel, and
     * the start fails if none of them is accepted. In "excluded" mode, this app and the listed
     * apps bypass the tunnel. In any other mode only this app bypasses it. Each branch uses one
     * kind of builder call, allowed or disallowed, never both.
     */
    private fun applyAppVpnFilter(builder: Builder, config: TunnelConfig) {
        when (config.appFilterMode) {
            "selected" -> {
                val packages = expandAllowedVpnPackages(config.allowedAppPackages)
                if (packages.isEmpty()) {
                    throw N9DataException("Выберите приложения для работы через VPN.")
                }
                // Tracks whether the builder accepted at least one package. A package the builder
                // rejects, for example because it is not installed, is logged and skipped.
                var added = false
                packages.forEach { packageName ->
                    runCatching {
                        builder.addAllowedApplication(packageName)
                        added = true
                    }.onFailure { error ->
                        Log.w(TAG, "invalid VPN app package $packageName", error)
                    }
                }
                if (!added) {
                    throw N9DataException("Выберите приложения для работы через VPN.")
                }
            }
            "excluded" -> {
                // A failure to exclude this app is ignored without logging.
                runCatching {
                    builder.addDisallowedApplication(packageName)
                }
                config.allowedAppPackages
                    .map { it.trim() }
                    .filter { it.isNotEmpty() && it != packageName }
                    .distinct()
                    .forEach { excluded ->
                        runCatching {
                            builder.addDisallowedApplication(excluded)
                        }.onFailure { error ->
                            Log.w(TAG, "invalid excluded VPN app package $excluded", error)
                        }
                    }
            }
            else -> {
                runCatching {
                    builder.addDisallowedApplication(packageName)
                }
            }
        }
    }

    /**
     * Trims, drops blanks and this app's own package, and removes duplicates. For example, [" a ",
     * "", "a"] becomes ["a"] followed by the dependency packages.
     */
    private fun expandAllowedVpnPackages(packages: List<String>): List<String> =
        (packages + SELECTED_APP_DEPENDENCY_PACKAGES)
            .map { it.trim() }
            .filter { it.isNotEmpty() && it != packageName }
            .distinct()

    private fun resolveProviderDirectDomains(domains: List<String>): List<String> {
        val routes = mutableListOf<String>()
        domains.take(MAX_PROVIDER_DIRECT_DOMAINS_TO_RESOLVE).forEach { domain ->
            runCatching {
                InetAddress.getAllByName(domain).mapNotNull { address ->
                    val suffix = when (address.address.size) {
                        4 -> "/32"
                        16 -> "/128"
                        else -> null
                    }
                    val hostAddress = address.hostAddress ?: return@mapNotNull null
                    suffix?.let { hostAddress + it }
                }
            }.onFailure { error ->
                Log.w(TAG, "failed to resolve provider direct domain $domain", error)
            }.onSuccess { resolved ->
                routes.addAll(resolved)
            }
        }
        return routes.distinct()
    }

    private fun ipPrefixFromRoute(route: String): IpPrefix {
        val parts = route.trim().split("/", limit = 2)
        val address = InetAddress.getByName(parts.first())
        val prefix = parts.getOrNull(1)?.toIntOrNull()
            ?: if (parts.first().contains(":")) 128 else 32
        return IpPrefix(address, prefix)
    }

    /**
     * Uplink loop: each blocking read returns one packet from the tunnel, and IPv4 packets are
     * sent through the session and counted as uploaded bytes. An exception hands off to
     * handleTunnelFailure, while a read of zero or less just ends the loop.
     */
    private fun tunToN9(descriptor: ParcelFileDescriptor, session: N9DataSession) {
        val input = FileInputStream(descriptor.fileDescriptor)
        val buffer = ByteArray(32767)
        runCatching {
            while (running.get()) {
                val length = input.read(buffer)
                if (length <= 0) break
                // Only IPv4 packets (version nibble 4) are forwarded.
                if ((buffer[0].toInt() ushr 4) and 0x0f != 4) continue
                session.sendIPv4Packet(buffer, length)
                synchronized(this) { diagnostics = diagnostics.copy(uploaded = diagnostics.uploaded + length) }
            }
        }.onFailure { error ->
            handleTunnelFailure(error)
        }
    }

    /**
     * Downlink loop: reads session frames and writes only IPv4 reply payloads back to the tunnel,
     * silently dropping all other frame types. When the learner is active, reply payloads are also
     * inspected for provider domain answers.
     */
    private fun n9ToTun(descriptor: ParcelFileDescriptor, session: N9DataSession) {
        val output = FileOutputStream(descriptor.fileDescriptor)
        val dnsLearner = DnsDirectLearner(session.providerDirectDomainRules)
        runCatching {
            while (running.get()) {
                val frame = session.readFrame()
                if (frame.type == FRAME_IPV4_REPLY) {
                    if (dnsLearner.isActive()) {
                        val learned = dnsLearner.observe(frame.payload)
                        if (learned.isNotEmpty()) {
                            // Learned routes are not applied to the live tunnel; they join the
                            // exclusions at the next build.
                            learnedDirectRoutes.addAll(learned)
                        }
                    }
                    output.write(frame.payload)
                    synchronized(this) {
                        diagnostics = diagnostics.copy(
                            downloaded = diagnostics.downloaded + frame.payload.size,
                        )
                    }
                }
            }
        }.onFailure { error ->
            handleTunnelFailure(error)
        }
    }

    /**
     * The compareAndSet makes the first failing thread the only handler. It also makes failures
     * raised after stopTunnel or an earlier failure cleared running return immediately.
     */
    private fun handleTunnelFailure(error: Throwable) {
        if (!running.compareAndSet(true, false)) return
        val message = error.localizedMessage ?: error.javaClass.simpleName
        Log.w(
            TAG,
            "tunnel failure state=${diagnostics.state} server=${diagnostics.server} transport=${diagnostics.transport}",
            error,
        )
        // Reconnecting needs three things: a connection is still wanted, auto-reconnect is on, and
        // a tunnel was connected once or a reconnect is already underway. Example: a first attempt
        // that fails before connecting has both flags false, so the service stops.
        val shouldReconnect = desiredConnected.get() &&
            diagnostics.autoReconnectEnabled &&
            (establishedOnce.get() || reconnectArmed.get())

        stopStatusThread()
        synchronized(this) { diagnostics = diagnostics.copy(state = "waiting", error = message) }

        if (shouldReconnect) {
            reconnectArmed.set(true)
            startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.vpn_notification_reconnecting)))
            publishStatus()
            // If a recovery is already running, the new failure only publishes the reconnecting
            // state.
            if (recoveryInProgress.compareAndSet(false, true)) {
                recoverDataChannelAfterFailure(error, message)
            }
            return
        }

        // Final stop path: closes the session and tunnel, clears every flag, publishes a readable
        // error and leaves the foreground.
        runCatching { dataSession?.close() }
        runCatching { tunnel?.close() }
        dataSession = null
        tunnel = null
        desiredConnected.set(false)
        reconnectArmed.set(false)
        establishedOnce.set(false)
        recoveryInProgress.set(false)
        synchronized(this) { diagnostics = diagnostics.copy(state = "stopped", error = message) }
        publishStatus(friendlyConnectionError(error))
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * With no session or tunnel, a full reconnect is scheduled straight away. Otherwise a worker
     * thread pings the control channel, reconnects the data channel and pings again, all on the
     * same session and tunnel. On success the pump threads restart; on failure, or if the
     * connection is no longer wanted, the session is handed to scheduleReconnect.
     */
    private fun recoverDataChannelAfterFailure(error: Throwable, lastFailureMessage: String) {
        val session = dataSession
        val descriptor = tunnel
        if (session == null || descriptor == null) {
            scheduleReconnect()
            return
        }

        thread(name = "n9-android-data-recovery") {
            // Try to revive the data channel on the existing session before a full reconnect.
            val recovered = runCatching {
                if (!session.controlPing()) {
                    throw N9DataException("control ping failed during recovery")
                }
                session.reconnectDataChannel()
                session.ping()
            }.onFailure { recoveryError ->
                Log.w(TAG, "same-session data recovery failed after $lastFailureMessage", recoveryError)
            }.isSuccess

            if (!recovered || !desiredConnected.get()) {
                Log.w(TAG, "scheduling fresh handover reconnect after data failure", error)
                scheduleReconnect(session)
                return@thread
            }

            // running must be true before the threads start, because the pump and status loops
            // exit as soon as it is false.
            running.set(true)
            recoveryInProgress.set(false)
            diagnostics = diagnostics.copy(
                state = "connected",
                transport = session.transport,
                error = "",
            )
            startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.vpn_notification_connected)))
            publishStatus()
            // A status thread is started only if the previous one has ended, so two never publish
            // at once.
            if (statusThread?.isAlive != true) {
                statusThread = thread(name = "n9-android-status") {
                    publishStatusLoop()
                }
            }
            startDataThreads(descriptor, session)
        }
    }

    /**
     * A pump thread is started only if its predecessor is not alive, so recovery never puts two
     * readers on the same descriptor or session.
     */
    private fun startDataThreads(descriptor: ParcelFileDescriptor, session: N9DataSession) {
        if (packetThread?.isAlive != true) {
            packetThread = thread(name = "n9-android-tun-uplink") {
                tunToN9(descriptor, session)
            }
        }
        if (downlinkThread?.isAlive != true) {
            downlinkThread = thread(name = "n9-android-tun-downlink") {
                n9ToTun(descriptor, session)
            }
        }
    }

    /**
     * Clears all flags before closing anything. Because running is already false, errors caused by
     * the closes reach handleTunnelFailure and return at its compareAndSet. Both the active and
     * the handed-over session are closed.
     */
    private fun stopTunnel() {
        desiredConnected.set(false)
        reconnectArmed.set(false)
        establishedOnce.set(false)
        recoveryInProgress.set(false)
        running.set(false)
        stopStatusThread()
        packetThread?.interrupt()
        downlinkThread?.interrupt()
        packetThread = null
        downlinkThread = null
        dataSession?.close()
        dataSession = null
        reconnectReplacingSession?.close()
        reconnectReplacingSession = null
        runCatching { tunnel?.close() }
        tunnel = null
        synchronized(this) { diagnostics = diagnostics.copy(state = "stopped", error = "") }
        publishStatus()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Publishes once a second. An interrupt from stopStatusThread ends the loop, and the check
     * after sleeping prevents a publish after shutdown.
     */
    private fun publishStatusLoop() {
        while (running.get()) {
            try {
                Thread.sleep(1_000)
            } catch (_: InterruptedException) {
                return
            }
            if (!running.get()) return
            publishStatus()
        }
    }

    private fun stopStatusThread() {
        statusThread?.interrupt()
        statusThread = null
    }

    /**
     * Without a stored config, the handed-over session is closed and no retry happens. With a
     * handed-over session, only its data channel is closed so the next start can reuse it;
     * otherwise the active session is closed completely. Closing the tunnel ends the blocking
     * uplink read. After 1.5 s startTunnel runs again, provided a connection is still wanted.
     */
    private fun scheduleReconnect(replacingSession: N9DataSession? = null) {
        val config = lastConfig ?: run {
            replacingSession?.close()
            recoveryInProgress.set(false)
            return
        }
        // A call without a session, after a handover attempt failed to open, keeps the session
        // that is still waiting to be handed over.
        reconnectReplacingSession = replacingSession ?: reconnectReplacingSession
        if (replacingSession == null) {
            runCatching { dataSession?.close() }
        } else {
            runCatching { replacingSession.closeDataChannel() }
        }
        dataSession = null
        runCatching { tunnel?.close() }
        tunnel = null
        recoveryInProgress.set(false)
        thread(name = "n9-android-reconnect") {
            Thread.sleep(1_500)
            if (desiredConnected.get()) {
                startTunnel(config)
            }
        }
    }

    /**
     * Saves the current state to preferences for readers that missed a broadcast. The broadcast is
     * limited to this app's package, and the error extra is added only when the text is not blank.
     */
    private fun publishStatus(error: String? = null) {
        getSharedPreferences(PREFS_TUNNEL_STATUS, MODE_PRIVATE)
            .edit()
            .putString(KEY_TUNNEL_STATE, diagnostics.state)
            .apply()
        val intent = Intent(ACTION_STATUS)
            .setPackage(packageName)
            .putExtra(EXTRA_STATE, diagnostics.state)
            .putExtra(EXTRA_SERVER, diagnostics.server)
            .putExtra(EXTRA_TRANSPORT, diagnostics.transport)
            .putExtra(EXTRA_UPLOADED, diagnostics.uploaded)
            .putExtra(EXTRA_DOWNLOADED, diagnostics.downloaded)
            .putExtra(EXTRA_STARTED_AT_MS, diagnostics.startedAtMs)
            .putExtra(EXTRA_NATIVE_CORE_LOADED, diagnostics.nativeCoreLoaded)
        if (!error.isNullOrBlank()) {
            intent.putExtra(EXTRA_ERROR, error)
        }
        sendBroadcast(intent)
    }

    /**
     * Messages mentioning "лимит" or "limit" in any case are shown as they are; every other
     * failure gets the generic message.
     */
    private fun friendlyConnectionError(error: Throwable): String {
        val message = error.localizedMessage.orEmpty()
        return if (message.contains("лимит", ignoreCase = true) || message.contains("limit", ignoreCase = true)) {
            message
        } else {
            "Ошибка подключения."
        }
    }

    /**
     * Tapping the notification opens MainActivity, and its action sends ACTION_DISCONNECT to this
     * service. The two PendingIntents use different request codes so they stay separate.
     */
    private fun buildNotification(text: String): Notification {
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val disconnectIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, N9VpnService::class.java).setAction(ACTION_DISCONNECT),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, "n9_vpn")
            .setContentTitle(getString(R.string.vpn_notification_title))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_n9_tile)
            .setContentIntent(openIntent)
            .addAction(R.drawable.ic_n9_tile, getString(R.string.disconnect), disconnectIntent)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_CONNECT = "com.pellerel.android.CONNECT"
        const val ACTION_DISCONNECT = "com.pellerel.android.DISCONNECT"
        const val ACTION_STATUS = "com.pellerel.android.STATUS"
        const val EXTRA_STATE = "state"
        const val EXTRA_SERVER = "server"
        const val EXTRA_TRANSPORT = "transport"
        const val EXTRA_UPLOADED = "uploaded"
        const val EXTRA_DOWNLOADED = "downloaded"
        const val EXTRA_STARTED_AT_MS = "started_at_ms"
        const val EXTRA_NATIVE_CORE_LOADED = "native_core_loaded"
        const val EXTRA_ERROR = "error"

        const val NOTIFICATION_ID = 9009
        private const val TAG = "N9VpnService"
        const val PREFS_TUNNEL_STATUS = "n9_tunnel_status"
        const val KEY_TUNNEL_STATE = "tunnel_state"
        /**
         * Only downlink frames of this type are written to the tunnel.
         */
        private const val FRAME_IPV4_REPLY = 130
        /**
         * Upper bound on provider domains resolved during one tunnel start.
         */
        private const val MAX_PROVIDER_DIRECT_DOMAINS_TO_RESOLVE = 128
        /**
         * Added to the allowed list in "selected" mode so these packages use the tunnel together
         * with the chosen apps.
         */
        private val SELECTED_APP_DEPENDENCY_PACKAGES = setOf(
            "com.google.android.gms",
            "com.google.android.gsf",
            "com.google.android.googlequicksearchbox",
            "com.google.android.apps.bard",
        )

        /**
         * The config is written with putInto and read back by TunnelConfig.fromIntent in
         * onStartCommand.
         */
        fun connectIntent(context: Context, config: TunnelConfig): Intent =
            Intent(context, N9VpnService::class.java)
                .setAction(ACTION_CONNECT)
                .also(config::putInto)

        fun disconnectIntent(context: Context): Intent =
            Intent(context, N9VpnService::class.java).setAction(ACTION_DISCONNECT)
    }
}
