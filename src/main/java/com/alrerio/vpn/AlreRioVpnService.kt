/*
 * Runs a VPN session by starting an Xray core from libv2ray against an Android TUN interface. In
 * the normal mode the TUN file descriptor goes straight to the core; in raw JSON mode the core
 * starts without a TUN descriptor, and HEV tun2socks bridges TUN packets to the core's local SOCKS
 * listener. Start, restart, reconnect and disconnect all run one at a time on a single-thread
 * executor. Stats, reconnect and network-change timers are posted on the main looper and hop back
 * onto that executor. The counters sessionRequest, restartGeneration and coreGeneration let stale
 * queued work and callbacks from old cores see that they are outdated and do nothing. Status
 * reaches the rest of the app through companion flags, a shared preference and a broadcast limited
 * to this package.
 */
package com.alrerio.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import go.Seq
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Instant
import java.util.Locale
import java.util.concurrent.Executors
import libv2ray.CoreController
import libv2ray.Libv2ray
import org.json.JSONArray

class AlreRioVpnService : VpnService() {
    /**
     * Set by createVpnInterface from Builder.establish; stopCore closes it and sets it to null.
     */
    private var tun: ParcelFileDescriptor? = null

    @Volatile
    private var controller: CoreController? = null
    private val connectivity: ConnectivityManager by lazy {
        getSystemService(ConnectivityManager::class.java)
    }
    /**
     * All three events go to onNetworkEnvironmentChanged. onLost also passes the lost network, so
     * the resolver's answer is ignored if it still names that network.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = onNetworkEnvironmentChanged()
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) =
            onNetworkEnvironmentChanged()

        override fun onLost(network: Network) = onNetworkEnvironmentChanged(network)
    }
    /**
     * One thread, so session changes never overlap. The non-volatile session fields, such as
     * reconnectRunnable and hasConnectedSuccessfully, are changed here.
     */
    private val serviceExecutor = Executors.newSingleThreadExecutor()
    /**
     * Main-looper handler for the stats ticker, the reconnect backoff timer and the network-change
     * debounce timer. The timer bodies call enqueue to get back onto the executor.
     */
    private val statsHandler = Handler(Looper.getMainLooper())

    /**
     * Set by the stop action, onRevoke, onDestroy and disconnect. It is cleared only when a start
     * intent arrives, and while set it blocks restarts, reconnects and stats.
     */
    @Volatile
    private var manualStopRequested = false

    /**
     * Set only in onDestroy; after that, enqueue drops new work and skips work that is already
     * queued.
     */
    @Volatile
    private var destroyed = false

    /**
     * Bumped by each start intent, stop, revoke and destroy. Queued work captures it and quits on
     * a mismatch. For example, a start captures 1, then a stop bumps it to 2, so the start's
     * queued block sees 1 != 2 and returns.
     */
    @Volatile
    private var sessionRequest = 0L
    /**
     * Bumped by cancelPendingRestarts. A reconnect or network runnable that was already handed to
     * the executor compares its captured copy with this value and does nothing once they differ.
     */
    private var restartGeneration = 0L

    /**
     * True while a restart, disconnect or destroy is stopping the core, so onShutdown, onStatus
     * and the stats ticker ignore the teardown. restartCurrentSession clears it in its finally
     * block; disconnect leaves it set.
     */
    @Volatile
    private var intentionalCoreStop = false

    /**
     * Incremented by every stopCore call. createCoreController and the stats ticker capture it, so
     * a callback from a core that has since been stopped is ignored.
     */
    @Volatile
    private var coreGeneration = 0L

    @Volatile
    private var currentRawJsonMode = false

    /**
     * Set just before TProxyStartService and cleared by stopCore. It gates isHevRunning and
     * decides whether stopCore calls TProxyStopService.
     */
    @Volatile
    private var hevStarted = false

    /**
     * Non-null while a session exists. A null intent (sticky restart) and the reload action both
     * check it to decide whether there is anything to resume.
     */
    @Volatile
    private var baseRuntimeConfig: String? = null

    @Volatile
    private var currentProfileName: String = "AlreRio"
    private var currentDiagnosticCaptureId: String? = null
    private var hasConnectedSuccessfully = false
    private var reconnectAttempt = 0
    private var reconnectRunnable: Runnable? = null
    private var networkChangeRunnable: Runnable? = null
    private var networkCallbackRegistered = false
    /**
     * The network the running tunnel was built on. candidateUnderlyingNetwork below is the latest
     * network reported by the callback, still waiting out the debounce.
     */
    private var currentUnderlyingNetwork: Network? = null
    private var candidateUnderlyingNetwork: Network? = null
    @Volatile
    private var finalStatusMessage: String? = null

    @Volatile
    private var statsTickerStarted = false
    /**
     * Running totals since the ticker last started. startStatsTicker resets them, and the ticker
     * updates them on the main looper.
     */
    private var totalDownlinkBytes = 0L
    private var totalUplinkBytes = 0L
    private var lastStatsAt = 0L
    private var statsTickCount = 0
    private var lastRawTrafficStats = ""
    /**
     * Runs on the main looper every STATS_INTERVAL_MS. In raw JSON mode it also watches HEV: if
     * the bridge has stopped, it queues handleUnexpectedShutdown with the current coreGeneration
     * and stops rescheduling itself.
     */
    private val statsTicker = object : Runnable {
        override fun run() {
            if (!statsTickerStarted || manualStopRequested || intentionalCoreStop) return
            if (currentRawJsonMode && !isHevRunning()) {
                val generation = coreGeneration
                enqueue { handleUnexpectedShutdown(generation) }
                return
            }
            publishTrafficStats()
            // Checked again after publishing, so a stopStatsTicker that ran on the executor during
            // this tick is not undone by reposting.
            if (statsTickerStarted) statsHandler.postDelayed(this, STATS_INTERVAL_MS)
        }
    }

    /**
     * Handles four cases: a stop action, a settings reload, a null intent from a sticky restart by
     * the system, and a start intent carrying a config. Only the state needed by callers is set on
     * the calling thread; the real work is queued.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The flag and request counter change right away on the calling thread, so any start still
        // queued aborts. The disconnect itself runs only if no newer request has arrived by then.
        if (intent?.action == ACTION_STOP) {
            manualStopRequested = true
            sessionRequest += 1
            val request = sessionRequest
            enqueue {
                if (request == sessionRequest) {
                    disconnect(localizedString(R.string.vpn_disconnected_147b1b))
                }
            }
            return START_NOT_STICKY
        }
        // requestNetworkSettingsReload uses startForegroundService, so startForeground must be
        // called here. The session is then restarted with freshly resolved settings, or torn down
        // if none is active or a stop is pending.
        if (intent?.action == ACTION_RELOAD_NETWORK_SETTINGS) {
            startForeground(
                NOTIFICATION_ID,
                buildNotification(currentProfileName, localizedString(R.string.connecting))
            )
            enqueue {
                if (baseRuntimeConfig == null || manualStopRequested) {
                    disconnect(localizedString(R.string.vpn_disconnected_147b1b))
                } else {
                    restartCurrentSession("settings")
                }
            }
            return START_NOT_STICKY
        }

        // A null intent means the system restarted the sticky service. It stays alive only if a
        // config is still held in memory.
        if (intent == null) {
            if (baseRuntimeConfig == null) {
                stopSelf()
                return START_NOT_STICKY
            }
            return START_STICKY
        }

        val configJson = intent.getStringExtra(EXTRA_CONFIG_JSON)
        if (configJson.isNullOrBlank()) {
            publishStatus(false, localizedString(R.string.vpn_configuration_is_unavailable))
            stopSelf()
            return START_NOT_STICKY
        }

        val rawJsonMode = intent.getBooleanExtra(EXTRA_RAW_JSON_MODE, false)
        // Taking a new request number makes every queued start, stop or restart from earlier
        // requests stale.
        val request = sessionRequest + 1
        sessionRequest = request
        val profileName = intent.getStringExtra(EXTRA_PROFILE_NAME)?.takeIf { it.isNotBlank() } ?: "AlreRio"
        val diagnosticCaptureId = intent.getStringExtra(EXTRA_DIAGNOSTIC_CAPTURE_ID)
        manualStopRequested = false
        finalStatusMessage = null
        // The companion flags are set synchronously so that callers see the session as active
        // before the executor picks it up.
        isSessionActive = true
        isStarting = true
        startForeground(NOTIFICATION_ID, buildNotification(profileName, localizedString(R.string.connecting)))
        publishStatus(false, localizedString(R.string.connecting))

        // Installs the new session state and starts it. Resetting hasConnectedSuccessfully and
        // reconnectAttempt means a failure on this first attempt disconnects instead of scheduling
        // a reconnect.
        enqueue {
            if (request != sessionRequest || manualStopRequested) return@enqueue
            cancelPendingRestarts()
            unregisterUnderlyingNetworkCallback()
            baseRuntimeConfig = configJson
            currentRawJsonMode = rawJsonMode
            currentProfileName = profileName
            currentDiagnosticCaptureId = diagnosticCaptureId
            hasConnectedSuccessfully = false
            reconnectAttempt = 0
            XrayTransportDiagnostics.activate(diagnosticCaptureId)
            restartCurrentSession("start")
        }
        return START_STICKY
    }

    /**
     * The flags are set synchronously, so every pending enqueue block becomes a no-op.
     */
    override fun onDestroy() {
        manualStopRequested = true
        destroyed = true
        sessionRequest += 1
        isSessionActive = false
        isStarting = false
        // Uses serviceExecutor.execute directly because enqueue would drop this once destroyed is
        // true. shutdown() then lets this last task finish but accepts nothing more.
        serviceExecutor.execute {
            cancelPendingRestarts()
            unregisterUnderlyingNetworkCallback()
            intentionalCoreStop = true
            stopCore()
            baseRuntimeConfig = null
            currentRawJsonMode = false
        }
        serviceExecutor.shutdown()
        // Publishes the message chosen by disconnect if one was set, otherwise the generic one.
        publishStatus(false, finalStatusMessage ?: localizedString(R.string.vpn_disconnected_147b1b))
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        super.onDestroy()
    }

    /**
     * The system calls this when VPN permission is taken away. Bumping the request makes any
     * restart in progress abandon its result before the disconnect runs.
     */
    override fun onRevoke() {
        manualStopRequested = true
        sessionRequest += 1
        enqueue { disconnect(localizedString(R.string.vpn_disconnected_147b1b)) }
        super.onRevoke()
    }

    /**
     * Runs on the executor and blocks it for the whole start. It stops any old core, resolves a
     * fresh NetworkRuntimePolicy, starts the core in the current mode and checks that it really
     * runs. Only then does it register the network callback and mark the session connected. A
     * failure schedules a reconnect only when reason is "unexpected" after an earlier success with
     * autoReconnect on. Failures for "start", "settings" or "network" disconnect with an error
     * message.
     */
    private fun restartCurrentSession(reason: String) {
        val config = baseRuntimeConfig ?: return
        if (manualStopRequested || destroyed) return
        val request = sessionRequest
        cancelPendingRestarts()
        // Held true through teardown and startup, so the old core's onShutdown callback does not
        // count as an unexpected shutdown.
        intentionalCoreStop = true
        isStarting = true
        try {
            stopCore()
            val runtimePolicy = NetworkRuntimePolicy.resolve(this, AlreRioSettingsStore(this))
            if (currentRawJsonMode) {
                startRawJsonSession(config, currentProfileName, currentDiagnosticCaptureId, runtimePolicy)
            } else {
                startCore(
                    config = AdvancedNetworkingOverlay.apply(config, runtimePolicy),
                    profileName = currentProfileName,
                    diagnosticCaptureId = currentDiagnosticCaptureId,
                    runtimePolicy = runtimePolicy
                )
            }
            // A stop or a newer request arrived while the blocking start ran, so the fresh core is
            // torn down without publishing anything.
            if (manualStopRequested || destroyed || request != sessionRequest) {
                stopCore()
                return
            }
            val core = controller
            if (core == null || !core.isRunning) {
                throw IllegalStateException("Xray core did not report running state after startLoop.")
            }
            if (currentRawJsonMode && !isHevRunning()) {
                throw IllegalStateException("HEV bridge did not report running state.")
            }
            // Records the network this tunnel was built on; onNetworkEnvironmentChanged compares
            // later networks against it.
            currentUnderlyingNetwork = runtimePolicy.underlyingNetwork
            candidateUnderlyingNetwork = runtimePolicy.underlyingNetwork
            registerUnderlyingNetworkCallback()
            hasConnectedSuccessfully = true
            reconnectAttempt = 0
            isStarting = false
            intentionalCoreStop = false
            startForeground(
                NOTIFICATION_ID,
                buildNotification(currentProfileName, localizedString(R.string.vpn_connected_ef200e))
            )
            publishStatus(true, localizedString(R.string.vpn_connected_ef200e))
            startStatsTicker()
        } catch (error: Exception) {
            stopCore()
            XrayTransportDiagnostics.recordThrowable(currentDiagnosticCaptureId, "vpn_start", error)
            AlreRioLog.e("Failed to start VPN ($reason)", error)
            // Only the request that is still current may react to a failure; superseded attempts
            // just stay stopped.
            if (!manualStopRequested && !destroyed && request == sessionRequest) {
                if (
                    reason == "unexpected" &&
                    hasConnectedSuccessfully &&
                    AlreRioSettingsStore(this).autoReconnect
                ) {
                    scheduleReconnect()
                } else {
                    // A ProfileImportException carries its own string resource; any other error
                    // shows the generic start failure text.
                    disconnect(
                        (error as? ProfileImportException)
                            ?.let { localizedString(it.messageResource) }
                            ?: localizedString(R.string.could_not_start_vpn)
                    )
                }
            }
        } finally {
            // Runs on every path, including the early return at 225 and the failure paths.
            intentionalCoreStop = false
        }
    }

    /**
     * The generation check drops callbacks from cores that have since been stopped. When
     * hasConnectedSuccessfully is false the session never came up, and restartCurrentSession's
     * catch block handles the failure instead.
     */
    private fun handleUnexpectedShutdown(generation: Long) {
        if (generation != coreGeneration || manualStopRequested || intentionalCoreStop || !hasConnectedSuccessfully) {
            return
        }
        stopStatsTicker()
        if (AlreRioSettingsStore(this).autoReconnect) {
            scheduleReconnect()
        } else {
            disconnect(localizedString(R.string.vpn_disconnected_147b1b))
        }
    }

    /**
     * Backoff uses RECONNECT_DELAYS indexed by reconnectAttempt: the first five calls wait 1 s, 2
     * s, 4 s, 8 s and 15 s, and the sixth call, with the index at 5, disconnects with the
     * exhausted message. A successful restart resets the index to 0. Only one reconnect can be
     * pending at a time.
     */
    private fun scheduleReconnect() {
        if (manualStopRequested || destroyed || reconnectRunnable != null) return
        if (reconnectAttempt >= RECONNECT_DELAYS.size) {
            disconnect(localizedString(R.string.network_reconnect_exhausted))
            return
        }
        val delay = RECONNECT_DELAYS[reconnectAttempt]
        reconnectAttempt += 1
        isStarting = true
        publishStatus(false, localizedString(R.string.network_reconnecting))
        startForeground(
            NOTIFICATION_ID,
            buildNotification(currentProfileName, localizedString(R.string.network_reconnecting))
        )
        val request = sessionRequest
        val generation = restartGeneration
        // The generation check comes before clearing reconnectRunnable. That way a runnable
        // cancelled after it was dispatched cannot null out the field of a newer pending
        // reconnect.
        reconnectRunnable = Runnable {
            enqueue {
                if (generation != restartGeneration) return@enqueue
                reconnectRunnable = null
                if (request != sessionRequest || manualStopRequested) return@enqueue
                // autoReconnect is read again when the timer fires, so turning it off during the
                // wait ends the session.
                if (AlreRioSettingsStore(this).autoReconnect) {
                    restartCurrentSession("unexpected")
                } else {
                    disconnect(localizedString(R.string.vpn_disconnected_147b1b))
                }
            }
        }
        statsHandler.postDelayed(reconnectRunnable!!, delay)
    }

    /**
     * Bumping restartGeneration also stops runnables already handed to the executor, which
     * removeCallbacks can no longer reach.
     */
    private fun cancelPendingRestarts() {
        restartGeneration += 1
        reconnectRunnable?.let(statsHandler::removeCallbacks)
        networkChangeRunnable?.let(statsHandler::removeCallbacks)
        reconnectRunnable = null
        networkChangeRunnable = null
    }

    /**
     * Asks only for non-VPN networks with internet, so this service's own tunnel does not produce
     * callbacks. The flag makes repeated calls harmless.
     */
    private fun registerUnderlyingNetworkCallback() {
        if (networkCallbackRegistered) return
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        connectivity.registerNetworkCallback(request, networkCallback)
        networkCallbackRegistered = true
    }

    private fun unregisterUnderlyingNetworkCallback() {
        if (!networkCallbackRegistered) return
        // Failures from unregister are ignored, and the tracked networks are cleared either way,
        // so a later register starts fresh.
        runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
        networkCallbackRegistered = false
        currentUnderlyingNetwork = null
        candidateUnderlyingNetwork = null
    }

    /**
     * Runs on the executor. The resolver's preferred network becomes the candidate, or null if it
     * is the network just lost. A repeat of the current candidate returns early and leaves any
     * timer running. A new candidate cancels the pending debounce first, then schedules a restart
     * only if it differs from the tunnel's network while connected with reconnectOnNetworkChange
     * on. For example, a switch to B starts a 750 ms timer; a second report of B within that time
     * is ignored; a switch to C restarts the timer.
     */
    private fun onNetworkEnvironmentChanged(lostNetwork: Network? = null) {
        enqueue {
            if (
                !networkCallbackRegistered ||
                manualStopRequested ||
                baseRuntimeConfig == null
            ) {
                return@enqueue
            }
            val candidate = NetworkEnvironmentResolver.resolve(this).network
                ?.takeUnless { it == lostNetwork }
            if (candidate == candidateUnderlyingNetwork) return@enqueue
            candidateUnderlyingNetwork = candidate
            // Cancelled before the checks below, so a change to no network, or back to the current
            // one, drops a restart that was already pending.
            networkChangeRunnable?.let(statsHandler::removeCallbacks)
            networkChangeRunnable = null
            if (
                candidate == null ||
                candidate == currentUnderlyingNetwork ||
                !hasConnectedSuccessfully ||
                !AlreRioSettingsStore(this).reconnectOnNetworkChange
            ) {
                return@enqueue
            }
            val request = sessionRequest
            val generation = restartGeneration
            networkChangeRunnable = Runnable {
                enqueue {
                    if (
                        generation != restartGeneration ||
                        candidate != candidateUnderlyingNetwork
                    ) return@enqueue
                    networkChangeRunnable = null
                    if (
                        request == sessionRequest &&
                        !manualStopRequested &&
                        AlreRioSettingsStore(this).reconnectOnNetworkChange
                    ) {
                        // The network is resolved again after the debounce. The restart happens
                        // only if a network still exists and it still differs from the one the
                        // tunnel uses.
                        val stableNetwork = NetworkEnvironmentResolver.resolve(this).network
                        if (stableNetwork != null && stableNetwork != currentUnderlyingNetwork) {
                            restartCurrentSession("network")
                        }
                    }
                }
            }
            statsHandler.postDelayed(networkChangeRunnable!!, NETWORK_RESTART_DEBOUNCE_MS)
        }
    }

    /**
     * runCatching swallows the rejection the executor throws after shutdown. The inner destroyed
     * check drops work queued before onDestroy.
     */
    private fun enqueue(action: () -> Unit) {
        if (destroyed) return
        runCatching {
            serviceExecutor.execute {
                if (!destroyed) action()
            }
        }
    }

    private fun localizedString(resourceId: Int, vararg formatArgs: Any): String =
        AppLocaleManager.wrap(this).getString(resourceId, *formatArgs)

    /**
     * The Go binding gets the app context, and geo assets are copied into filesDir, which becomes
     * the core environment path. Only the first runtime candidate from XrayConfigBuilder is used.
     * After startup, an outbound delay probe runs on the executor; its failure is only logged and
     * recorded and does not fail the start.
     */
    private fun startCore(
        config: String,
        profileName: String,
        diagnosticCaptureId: String?,
        runtimePolicy: NetworkRuntimePolicy
    ) {
        Seq.setContext(applicationContext)
        installXrayRuntimeAssets()
        Libv2ray.initCoreEnv(filesDir.absolutePath, "")

        val candidate = XrayConfigBuilder.runtimeCandidates(config).first()
        AlreRioLog.d("XRAY runtime candidate: ${candidate.name}")
        candidate.notes.forEach { AlreRioLog.d("XRAY runtime normalization: $it") }
        val preparedConfig = XrayTransportDiagnostics.prepareConfig(
            diagnosticCaptureId,
            cacheDir,
            candidate.configJson
        )
        try {
            startCoreCandidate(preparedConfig, profileName, diagnosticCaptureId, runtimePolicy)
        } catch (error: Throwable) {
            XrayTransportDiagnostics.recordThrowable(diagnosticCaptureId, "xray_start_loop", error)
            AlreRioLog.e("XRAY startup failed", error)
            stopCore()
            // Wrapped as IllegalStateException, so restartCurrentSession's catch sees a plain
            // startup failure with the original cause attached.
            throw IllegalStateException("Xray startup failed: ${error.message ?: "unknown error"}", error)
        }

        if (!manualStopRequested && !destroyed) {
            runCatching {
                val delay = measureOutboundDelay()
                AlreRioLog.d("XRAY outbound check succeeded (${delay}ms)")
            }.onFailure { error ->
                XrayTransportDiagnostics.recordThrowable(
                    diagnosticCaptureId,
                    "measure_delay",
                    error
                )
                AlreRioLog.w("XRAY outbound check failed after startup", error)
            }
        }
    }

    private fun createVpnInterface(
        profileName: String,
        runtimePolicy: NetworkRuntimePolicy,
        rawJsonMode: Boolean
    ): ParcelFileDescriptor {
        val requestedAt = Instant.now().toString()
        val startedAt = System.nanoTime()
        val addresses = JSONArray().put("$VPN_ADDRESS/30")
        val dnsAddresses = if (rawJsonMode) listOf("198.18.0.2") else runtimePolicy.androidDnsServers
        val applyIpv6 = !rawJsonMode && runtimePolicy.ipv6Enabled
        val dnsServers = JSONArray(dnsAddresses)
        val builder = Builder()
            .setSession(profileName)
            .setMtu(runtimePolicy.mtu)
            .addAddress(VPN_ADDRESS, 30)
            .addRoute("0.0.0.0", 0)

        dnsAddresses.forEach(builder::addDnsServer)
        if (applyIpv6) {
            builder.addAddress("fd42:4748:554e::2", 126)
            builder.addRoute("::", 0)
            addresses.put("fd42:4748:554e::2/126")
        }
        runtimePolicy.underlyingNetwork?.let { network ->
            builder.setUnderlyingNetworks(arrayOf(network))
        }
        runCatching { builder.addDisallowedApplication(packageName) }
            .onFailure { error -> AlreRioLog.w("Could not exclude app package from VPN", error) }

        val settings = AlreRioSettingsStore(this).load()
        if (settings.appsBypassEnabled) {
            settings.bypassPackages.filter { it != packageName }.forEach { bypassPackage ->
                runCatching { builder.addDisallowedApplication(bypassPackage) }
                    .onFailure { error -> AlreRioLog.w("Could not exclude a selected app from VPN", error) }
            }
        }

        // A null result becomes an exception, recorded together with the time spent so far.
        val descriptor = builder.establish()
        if (descriptor == null) {
            // nanoTime difference converted to milliseconds; for example, 12,400,000 ns gives 12.
            val durationMs = ((System.nanoTime() - startedAt) / 1_000_000L).coerceAtLeast(0L)
            VpnRuntimeDiagnostics.recordTunFailure(
                "Android did not create the VPN interface.",
                requestedAt,
                durationMs
            )
            throw IllegalStateException("Android did not create the VPN interface.")
        }

        // Stored before reporting so stopCore can close it, even if later steps of the start fail.
        tun = descriptor
        val durationMs = ((System.nanoTime() - startedAt) / 1_000_000L).coerceAtLeast(0L)
        VpnRuntimeDiagnostics.recordTunCreated(
            descriptor.fd,
            profileName,
            addresses,
            dnsServers,
            if (applyIpv6) 2 else 1,
            runtimePolicy.mtu,
            requestedAt,
            durationMs
        )
        return descriptor
    }

    private fun createCoreController(diagnosticCaptureId: String?): CoreController {
        // Callbacks from an older core instance are ignored once coreGeneration has moved on.
        val generation = coreGeneration
        // onStatus always logs and records the callback. It shows the message as the UI status
        // only while this core's generation is current, the core reports running, and (in raw JSON
        // mode) HEV is running. onShutdown queues handleUnexpectedShutdown with the captured
        // generation unless a stop is intended.
        val callback = LoggingCoreCallback(
            onStatus = { code, message ->
                XrayTransportDiagnostics.record(
                    diagnosticCaptureId,
                    "xray_callback",
                    "[$code] ${message.orEmpty()}".trim()
                )
                val suffix = message.orEmpty()
                val statusMessage = "XRAY [$code] $suffix".trim()
                AlreRioLog.d(statusMessage)
                if (
                    suffix.isNotBlank() &&
                    !manualStopRequested &&
                    !intentionalCoreStop &&
                    generation == coreGeneration &&
                    controller?.isRunning == true &&
                    (!currentRawJsonMode || isHevRunning())
                ) {
                    publishStatus(true, suffix)
                }
            },
            onStartup = {
                XrayTransportDiagnostics.record(diagnosticCaptureId, "xray_lifecycle", "Xray core callback startup")
                AlreRioLog.d("XRAY callback startup")
            },
            onShutdown = {
                XrayTransportDiagnostics.record(diagnosticCaptureId, "xray_lifecycle", "Xray core callback shutdown")
                AlreRioLog.d("XRAY callback shutdown")
                if (!manualStopRequested && !intentionalCoreStop) {
                    enqueue { handleUnexpectedShutdown(generation) }
                }
            }
        )
        return Libv2ray.newCoreController(callback)
    }

    /**
     * Normal mode: the core gets the TUN descriptor directly and reads packets from it.
     */
    private fun startCoreCandidate(
        config: String,
        profileName: String,
        diagnosticCaptureId: String?,
        runtimePolicy: NetworkRuntimePolicy
    ) {
        val descriptor = createVpnInterface(profileName, runtimePolicy, false)
        controller = createCoreController(diagnosticCaptureId)
        controller!!.startLoop(config, descriptor.fd)
        AlreRioLog.d("TUN FD = ${descriptor.fd}")
        AlreRioLog.d("XRAY VERSION = ${Libv2ray.checkVersionX()}")
        AlreRioLog.d("IS RUNNING = ${controller?.isRunning}")
    }

    /**
     * False before HEV is started. An exception from the native call also counts as not running.
     */
    private fun isHevRunning(): Boolean {
        if (!hevStarted) return false
        return runCatching { HevTun2Socks.TProxyIsRunning() }.getOrDefault(false)
    }

    /**
     * The order matters. The core starts with descriptor 0 and listens on the bridge's local SOCKS
     * port. waitForSocks blocks until that port accepts connections. Only then is HEV started with
     * the TUN descriptor, since HEV forwards TUN traffic to that listener.
     */
    private fun startRawJsonSession(
        config: String,
        profileName: String,
        diagnosticCaptureId: String?,
        runtimePolicy: NetworkRuntimePolicy
    ) {
        val bridge = RawJsonBridgeRuntime.prepare(config)
        Seq.setContext(applicationContext)
        installXrayRuntimeAssets()
        Libv2ray.initCoreEnv(filesDir.absolutePath, "")
        val descriptor = createVpnInterface(profileName, runtimePolicy, true)
        controller = createCoreController(diagnosticCaptureId)
        controller!!.startLoop(bridge.xrayConfig, 0)
        waitForSocks(bridge.socksHost, bridge.socksPort)
        // Rewritten on every start. The MTU and SOCKS endpoint come from the current policy and
        // bridge, and the mapdns address matches the DNS server set in createVpnInterface.
        val hevConfig = File(cacheDir, "alrerio-hev.conf")
        hevConfig.writeText(
            """
            misc:
              task-stack-size: 86016
              log-level: 'warn'
            tunnel:
              mtu: ${runtimePolicy.mtu}
              icmp: 'reply'
            socks5:
              address: '${bridge.socksHost}'
              port: ${bridge.socksPort}
              udp: 'udp'
            mapdns:
              address: 198.18.0.2
              port: 53
              network: 240.0.0.0
              netmask: 240.0.0.0
              cache-size: 10000
        """.trimIndent() + "\n"
        )
        try {
            // Set before the start call, so stopCore still calls TProxyStopService if startup
            // fails partway.
            hevStarted = true
            if (!HevTun2Socks.TProxyStartService(hevConfig.absolutePath, descriptor.fd)) {
                throw IllegalStateException("HEV bridge could not start.")
            }
            if (!HevTun2Socks.TProxyIsRunning()) {
                throw IllegalStateException("HEV bridge exited during startup.")
            }
        } catch (error: LinkageError) {
            throw IllegalStateException("HEV native library could not be loaded.", error)
        }
        if (controller?.isRunning != true) {
            throw IllegalStateException("Xray core stopped during bridge startup.")
        }
    }

    /**
     * Only loopback hosts are accepted. Each poll tries a 100 ms connect and then sleeps 50 ms,
     * for up to 2.5 s: about 16 tries if connects time out, or about 50 if they are refused at
     * once. A stop request aborts the wait with an exception.
     */
    private fun waitForSocks(host: String, port: Int) {
        require(host in setOf("127.0.0.1", "localhost", "::1"))
        val deadline = System.nanoTime() + 2_500_000_000L
        while (System.nanoTime() < deadline) {
            if (manualStopRequested || destroyed) {
                throw IllegalStateException("VPN startup cancelled.")
            }
            if (runCatching {
                    Socket().use { socket ->
                        socket.connect(InetSocketAddress(host, port), 100)
                    }
                }.isSuccess) return
            Thread.sleep(50)
        }
        throw IllegalStateException("Local Xray SOCKS listener did not become ready within 2500 ms.")
    }

    /**
     * Blocks the executor while the core makes a request to OUTBOUND_DELAY_URL. The measured delay
     * is shown as the status text unless the session is stopping.
     */
    private fun measureOutboundDelay(): Long {
        val activeController = controller
            ?: throw IllegalArgumentException("Xray core controller was not created.")
        val delay = activeController.measureDelay(OUTBOUND_DELAY_URL)
        AlreRioLog.d("XRAY measureDelay = ${delay}ms")
        if (!manualStopRequested && !destroyed && !intentionalCoreStop) {
            publishStatus(
                running = activeController.isRunning,
                statusText = localizedString(R.string.xray_delay_ms, delay)
            )
        }
        return delay
    }

    /**
     * Skips an asset when the file already exists, is non-empty and has the asset's length. If
     * openFd fails, expectedLength is -1 and any non-empty existing file is accepted.
     */
    private fun installXrayRuntimeAssets() {
        XRAY_ASSETS.forEach { assetName ->
            val target = File(filesDir, assetName)
            val expectedLength = runCatching { assets.openFd(assetName).use { it.length } }.getOrDefault(-1L)
            if (target.exists() && target.length() > 0L && (expectedLength <= 0L || target.length() == expectedLength)) {
                AlreRioLog.d("Xray asset $assetName already installed (${target.length()} bytes)")
                return@forEach
            }
            assets.open(assetName).use { input ->
                FileOutputStream(target).use { output -> input.copyTo(output) }
            }
            AlreRioLog.d("Installed Xray asset $assetName (${target.length()} bytes)")
        }
    }

    /**
     * The generation is bumped first, so callbacks raised while the core stops are treated as
     * stale. Teardown goes HEV, then core, then TUN. Each failure is logged and teardown
     * continues, and fields are nulled, so repeated calls are harmless.
     */
    private fun stopCore() {
        coreGeneration += 1
        stopStatsTicker()
        if (hevStarted) {
            runCatching {
                check(HevTun2Socks.TProxyStopService()) {
                    "HEV stop failed."
                }
            }.onFailure { error -> AlreRioLog.w("Failed to stop HEV bridge", error) }
            hevStarted = false
        }
        controller?.let { core ->
            runCatching { core.stopLoop() }
                .onFailure { error -> AlreRioLog.w("Failed to stop Xray core", error) }
        }
        controller = null
        tun?.let { descriptor ->
            runCatching { descriptor.close() }
                .onFailure { error -> AlreRioLog.w("Failed to close TUN interface", error) }
        }
        tun = null
        VpnRuntimeDiagnostics.recordStopped()
    }

    /**
     * Setting manualStopRequested and intentionalCoreStop blocks restarts and hides the shutdown
     * callback. If a newer request arrived or the service is being destroyed, only the core is
     * stopped; the config and flags are left alone.
     */
    private fun disconnect(message: String) {
        val request = sessionRequest
        finalStatusMessage = message
        manualStopRequested = true
        intentionalCoreStop = true
        cancelPendingRestarts()
        unregisterUnderlyingNetworkCallback()
        stopCore()
        if (request != sessionRequest || destroyed) return
        baseRuntimeConfig = null
        currentRawJsonMode = false
        hasConnectedSuccessfully = false
        isSessionActive = false
        isStarting = false
        publishStatus(false, message)
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        stopSelf()
    }

    /**
     * Resetting lastStatsAt to 0 makes the first tick report zero speed, while still adding its
     * bytes to the totals.
     */
    private fun startStatsTicker() {
        if (statsTickerStarted) return
        statsTickerStarted = true
        totalDownlinkBytes = 0L
        totalUplinkBytes = 0L
        lastStatsAt = 0L
        statsTickCount = 0
        lastRawTrafficStats = ""
        statsHandler.removeCallbacks(statsTicker)
        statsHandler.post(statsTicker)
    }

    private fun stopStatsTicker() {
        statsTickerStarted = false
        statsHandler.removeCallbacks(statsTicker)
    }

    /**
     * Each query's sums are treated as bytes since the previous tick: they are added to the totals
     * and divided by the elapsed time. For example, 1,500,000 downlink bytes after 1,250 ms gives
     * 1.25 s and a speed of 1,200,000 B/s. A failed query yields an empty string, which parses to
     * zero.
     */
    private fun publishTrafficStats() {
        val activeController = controller ?: return
        if (!activeController.isRunning || manualStopRequested || intentionalCoreStop) return
        val now = System.currentTimeMillis()
        val rawStats = runCatching {
            activeController.queryAllOutboundTrafficStats().also { raw ->
                XrayStatsCollector.recordSuccess(raw, "VpnService")
                statsTickCount += 1
                // Raw output is logged only when it changes or on every tenth tick, cut to 600
                // characters.
                if (raw != lastRawTrafficStats || statsTickCount % 10 == 0) {
                    AlreRioLog.d("XRAY traffic stats raw: ${raw.take(600)}")
                    lastRawTrafficStats = raw
                }
            }
        }.getOrElse { error ->
            XrayStatsCollector.recordFailure(error.message ?: error::class.java.simpleName, "VpnService")
            ""
        }
        val stats = parseTrafficStats(rawStats)
        val elapsedSeconds = (now - lastStatsAt).coerceAtLeast(1L).toDouble() / 1000.0
        val downSpeed = if (lastStatsAt == 0L) 0L else (stats.downlinkBytes.coerceAtLeast(0L) / elapsedSeconds).toLong()
        val upSpeed = if (lastStatsAt == 0L) 0L else (stats.uplinkBytes.coerceAtLeast(0L) / elapsedSeconds).toLong()
        totalDownlinkBytes += stats.downlinkBytes.coerceAtLeast(0L)
        totalUplinkBytes += stats.uplinkBytes.coerceAtLeast(0L)
        lastStatsAt = now
        // Publishes only if the controller did not change during the query and the ticker is still
        // wanted.
        if (
            controller === activeController &&
            !manualStopRequested &&
            !intentionalCoreStop &&
            statsTickerStarted
        ) {
            publishStatus(true, localizedString(R.string.vpn_connected_ef200e), downSpeed, upSpeed, totalDownlinkBytes, totalUplinkBytes)
        }
    }

    /**
     * Sums matching counters over all entries. Each part split on ';' or a line break contributes
     * its first case-insensitive "uplink,<digits>" or "downlink,<digits>" match. For example, "a
     * uplink,120;b downlink,300;c downlink,50" gives uplink 120 and downlink 350. Digits too long
     * for a Long are skipped.
     */
    private fun parseTrafficStats(raw: String): TrafficStats {
        val regex = Regex("(?i)(uplink|downlink),(\\d+)")
        var downlink = 0L
        var uplink = 0L
        raw.split(';', '\n', '\r').forEach { part ->
            val match = regex.find(part) ?: return@forEach
            val bytes = match.groupValues[2].toLongOrNull() ?: return@forEach
            when (match.groupValues[1].lowercase(Locale.ROOT)) {
                "uplink" -> uplink += bytes
                "downlink" -> downlink += bytes
            }
        }
        return TrafficStats(downlinkBytes = downlink, uplinkBytes = uplink)
    }

    /**
     * The two PendingIntents use different request codes, 0 and 1, so they stay separate. The
     * disconnect action sends ACTION_STOP back to this service.
     */
    private fun buildNotification(profileName: String, statusText: String): Notification {
        ensureNotificationChannel()
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stopIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, AlreRioVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(profileName)
            .setContentText(statusText)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, localizedString(R.string.disconnect), stopIntent)
            .build()
    }

    /**
     * Updates three places: the companion isRunning flag, the service-state preference, and a
     * broadcast limited to this package. Callers that omit the traffic values send zeros.
     */
    private fun publishStatus(
        running: Boolean,
        statusText: String,
        downSpeed: Long = 0L,
        upSpeed: Long = 0L,
        downTotal: Long = 0L,
        upTotal: Long = 0L
    ) {
        isRunning = running
        getSharedPreferences(PREF_SERVICE_STATE, MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_IS_RUNNING, running)
            .apply()
        sendBroadcast(
            Intent(ACTION_STATUS_CHANGED)
                .setPackage(packageName)
                .putExtra(EXTRA_IS_RUNNING, running)
                .putExtra(EXTRA_STATUS_TEXT, statusText)
                .putExtra(EXTRA_DOWN_SPEED, downSpeed)
                .putExtra(EXTRA_UP_SPEED, upSpeed)
                .putExtra(EXTRA_DOWN_TOTAL, downTotal)
                .putExtra(EXTRA_UP_TOTAL, upTotal)
        )
    }

    /**
     * Creates the channel only once; its localized description is fixed at creation.
     */
    private fun ensureNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "AlreRio",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = localizedString(R.string.vpn_connection_status)
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    companion object {
        private const val CHANNEL_ID = "alrerio_vpn_status"
        private const val NOTIFICATION_ID = 2001
        private const val VPN_ADDRESS = "10.10.10.2"
        private const val STATS_INTERVAL_MS = 1000L
        /**
         * Five reconnect attempts, about 30 s of waiting in total, before scheduleReconnect gives
         * up.
         */
        private val RECONNECT_DELAYS = longArrayOf(1_000L, 2_000L, 4_000L, 8_000L, 15_000L)
        private const val NETWORK_RESTART_DEBOUNCE_MS = 750L
        private const val OUTBOUND_DELAY_URL = "https://www.gstatic.com/generate_204"
        private val XRAY_ASSETS = listOf(
            "geoip.dat",
            "geosite.dat",
            "geoip-only-cn-private.dat"
        )
        const val ACTION_STOP = "com.alrerio.vpn.STOP_VPN"
        const val ACTION_RELOAD_NETWORK_SETTINGS = "com.alrerio.vpn.RELOAD_NETWORK_SETTINGS"
        const val ACTION_STATUS_CHANGED = "com.alrerio.vpn.VPN_STATUS_CHANGED"
        const val EXTRA_CONFIG_JSON = "com.alrerio.vpn.CONFIG_JSON"
        const val EXTRA_RAW_JSON_MODE = "raw_json_mode"
        const val EXTRA_PROFILE_NAME = "com.alrerio.vpn.PROFILE_NAME"
        const val EXTRA_DIAGNOSTIC_CAPTURE_ID = "com.alrerio.vpn.DIAGNOSTIC_CAPTURE_ID"
        const val EXTRA_IS_RUNNING = "com.alrerio.vpn.IS_RUNNING"
        const val EXTRA_STATUS_TEXT = "com.alrerio.vpn.STATUS_TEXT"
        const val EXTRA_DOWN_SPEED = "com.alrerio.vpn.DOWN_SPEED"
        const val EXTRA_UP_SPEED = "com.alrerio.vpn.UP_SPEED"
        const val EXTRA_DOWN_TOTAL = "com.alrerio.vpn.DOWN_TOTAL"
        const val EXTRA_UP_TOTAL = "com.alrerio.vpn.UP_TOTAL"
        const val PREF_SERVICE_STATE = "vpn_service_state"
        const val PREF_IS_RUNNING = "is_running"
        /**
         * Written by publishStatus on each status update.
         */
        @Volatile
        var isRunning: Boolean = false

        @Volatile
        var isStarting: Boolean = false
            private set

        @Volatile
        var isSessionActive: Boolean = false
            private set

        /**
         * A no-op unless a session is active. It uses startForegroundService, which is why the
         * reload branch in onStartCommand calls startForeground.
         */
        fun requestNetworkSettingsReload(context: Context) {
            if (!isSessionActive) return
            context.startForegroundService(
                Intent(context, AlreRioVpnService::class.java)
                    .setAction(ACTION_RELOAD_NETWORK_SETTINGS)
            )
        }

    }

    /**
     * Per-tick sums from parseTrafficStats; neither field is ever negative, since they are built
     * only from digit runs.
     */
    private data class TrafficStats(
        val downlinkBytes: Long = 0L,
        val uplinkBytes: Long = 0L
    )
}
