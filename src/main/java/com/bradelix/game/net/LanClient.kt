/*
 * Finds game hosts on the local network through NSD and keeps one TCP connection to a chosen host,
 * publishing everything it learns as StateFlows. Discovery holds a multicast lock while it runs
 * and feeds each matching service into a queue that resolves one service at a time, adding
 * resolved hosts to the discovered list. Connecting starts an IO coroutine that opens the socket,
 * starts a writer that drains an unbounded outbox, sends hello, and then reads newline-delimited
 * JSON messages, routing each by kind into the seat, lobby, game or error flows. disconnect sets
 * the status before it closes the socket, so the reader does not report the closed socket as a
 * failure.
 */
package com.bradelix.game.net

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

import com.bradelix.game.model.GameAction
import com.bradelix.game.model.GameState

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.Socket

import kotlin.collections.ArrayDeque

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * LAN client. Discovers hosts advertising [SERVICE_TYPE],
 * then connects to a chosen one.
 */
class LanClient(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * Acquired by startDiscovery and released by stopDiscovery, so it is held only while discovery
     * is running.
     */
    private val multicastLock = MulticastLockHolder(context)

    private val _discoveredHosts = MutableStateFlow<List<DiscoveredHost>>(emptyList())
    val discoveredHosts: StateFlow<List<DiscoveredHost>> = _discoveredHosts.asStateFlow()

    private val _status = MutableStateFlow(ConnectionStatus.DISCONNECTED)
    val status: StateFlow<ConnectionStatus> = _status.asStateFlow()

    private val _lobbyState = MutableStateFlow<LobbyState?>(null)
    val lobbyState: StateFlow<LobbyState?> = _lobbyState.asStateFlow()

    private val _gameState = MutableStateFlow<GameState?>(null)
    val gameState: StateFlow<GameState?> = _gameState.asStateFlow()

    private val _mySeatIndex = MutableStateFlow<Int?>(null)
    val mySeatIndex: StateFlow<Int?> = _mySeatIndex.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /**
     * The connect coroutine sets these and disconnect clears them; while outbox is null, sendRaw
     * drops every message.
     */
    private var socket: Socket? = null
    private var outbox: Channel<NetMessage>? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    // ---- Discovery ----

    fun startDiscovery() {
        // Stopping first unregisters any earlier listener and releases the lock before it is
        // acquired again, so repeated calls leave only one listener active.
        stopDiscovery()
        multicastLock.acquire()
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w("LanClient", "discovery start failed: $errorCode")
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                // The trailing dot is stripped, so a reported type matches by prefix whether or
                // not it ends with the final dot.
                if (info.serviceType.startsWith(SERVICE_TYPE.trimEnd('.'))) {
                    enqueueResolve(info)
                }
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                // Removal matches by name only, so losing a service that was never resolved leaves
                // the list unchanged.
                _discoveredHosts.value = _discoveredHosts.value.filter {
                    it.serviceName != info.serviceName
                }
            }
        }
        discoveryListener = listener
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    fun stopDiscovery() {
        // Failures are swallowed, for example when discovery never started and the listener was
        // never registered.
        discoveryListener?.let { runCatching { nsdManager.stopServiceDiscovery(it) } }
        discoveryListener = null
        multicastLock.release()
    }

    // ---- Connect ----

    fun connect(host: String, port: Int, playerName: String) {
        // Both values are set before the coroutine starts, so observers see CONNECTING and a
        // cleared error at once.
        _status.value = ConnectionStatus.CONNECTING
        _lastError.value = null
        scope.launch(Dispatchers.IO) {
            try {
                // The constructor connects in a blocking call, so a refused or unreachable host
                // ends up in the IOException handler below.
                val s = Socket(host, port)
                socket = s
                val writer = OutputStreamWriter(s.getOutputStream())
                // With unlimited capacity, trySend in sendRaw fails only once the channel is
                // closed, never because it is full.
                val ob = Channel<NetMessage>(Channel.UNLIMITED)
                outbox = ob
                launch(Dispatchers.IO) {
                    for (msg in ob) {
                        try {
                            writer.write(wireJson.encodeToString(NetMessage.serializer(), msg))
                            writer.write("\n")
                            writer.flush()
                        } catch (e: IOException) {
                            Log.w("LanClient", "send failed: ${e.message}")
                            _lastError.value = "Connection lost."
                            // The writer stops, but the read loop keeps running until the socket
                            // ends.
                            _status.value = ConnectionStatus.ERROR
                            break
                        }
                    }
                }
                // The outbox already exists here, so hello is queued and goes out ahead of any
                // later action.
                sendRaw(NetMessage.hello(playerName))
                // This is set as soon as hello is queued, not when the host replies.
                _status.value = ConnectionStatus.IN_LOBBY

                val reader = BufferedReader(InputStreamReader(s.getInputStream()))
                while (isActive) {
                    // A null at end of stream ends the loop normally, and the finally block then
                    // reports DISCONNECTED.
                    val line = reader.readLine() ?: break
                    handleLine(line)
                }
            } catch (e: IOException) {
                // After disconnect() the closed socket ends the read on purpose: no connection error.
                if (_status.value != ConnectionStatus.DISCONNECTED) {
                    _lastError.value = "Couldn't connect: ${e.message}"
                    _status.value = ConnectionStatus.ERROR
                }
            } finally {
                // Closing the outbox ends the writer loop; closing the socket frees it however the read loop ended.
                outbox?.close()
                runCatching { socket?.close() }
                // An ERROR set by the writer or the catch stays visible instead of being
                // overwritten by DISCONNECTED.
                if (_status.value != ConnectionStatus.ERROR) {
                    _status.value = ConnectionStatus.DISCONNECTED
                }
            }
        }
    }

    fun connect(discovered: DiscoveredHost, playerName: String) =
        connect(discovered.host, discovered.port, playerName)

    // ---- Send actions ----

    fun sendAction(action: GameAction) = sendRaw(NetMessage.action(NetAction.from(action)))

    private fun handleLine(line: String) {
        // A malformed line is logged and skipped; the connection stays open.
        val msg = try {
            wireJson.decodeFromString(NetMessage.serializer(), line)
        } catch (e: Exception) {
            Log.w("LanClient", "bad message from host: ${e.message}")
            return
        }
        // Unknown kinds are ignored. A welcome without a payload resets the seat to null, while
        // lobby and state keep their old value when the payload is missing.
        when (msg.kind) {
            "welcome" -> _mySeatIndex.value = msg.welcome?.seatIndex
            "lobby" -> msg.lobby?.let { _lobbyState.value = it }
            "state" -> msg.state?.let {
                _gameState.value = it
                // The first state message is what moves the status from IN_LOBBY to IN_GAME.
                _status.value = ConnectionStatus.IN_GAME
            }
            "error" -> _lastError.value = msg.error
        }
    }

    private fun sendRaw(msg: NetMessage) {
        // Messages sent before connecting or after disconnecting are dropped silently, because the
        // outbox is then null or closed.
        outbox?.trySend(msg)
    }

    fun disconnect() {
        // Disconnecting also ends discovery and releases the multicast lock.
        stopDiscovery()
        outbox?.close()
        outbox = null
        // Set before the socket closes, so the connect coroutine sees a disconnect and not a failure.
        _status.value = ConnectionStatus.DISCONNECTED
        runCatching { socket?.close() }
        socket = null
    }

    // ---- NSD resolve queue (one at a time) ----

    private val resolveQueue = ArrayDeque<NsdServiceInfo>()
    /**
     * Together with the queue, this flag makes sure only one resolveService call is in flight at a
     * time.
     */
    private var resolving = false

    /**
     * NSD callbacks arrive on their own threads, so every method that touches the queue and the
     * flag locks on this instance.
     */
    @Synchronized
    private fun enqueueResolve(info: NsdServiceInfo) {
        resolveQueue.addLast(info)
        pumpResolveQueue()
    }

    @Synchronized
    private fun pumpResolveQueue() {
        if (resolving) return
        // With an empty queue, the method returns and resolving stays false, so the next enqueue
        // starts a new resolve.
        val next = resolveQueue.removeFirstOrNull() ?: return
        resolving = true
        nsdManager.resolveService(next, object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                onResolveDone()
            }
            override fun onServiceResolved(info: NsdServiceInfo) {
                @Suppress("DEPRECATION")
                val discovered = DiscoveredHost(
                    serviceName = info.serviceName,
                    host = info.host.hostAddress ?: "",
                    port = info.port,
                )
                // Hosts without an address are skipped and never appear in the list.
                if (discovered.host.isNotEmpty()) {
                    // dedupe
                    val current = _discoveredHosts.value.filterNot { it.serviceName == discovered.serviceName }
                    _discoveredHosts.value = current + discovered
                }
                // Both the failure and the success path call this, so one failed resolve does not
                // block the rest of the queue.
                onResolveDone()
            }
        })
    }

    @Synchronized
    private fun onResolveDone() {
        resolving = false
        pumpResolveQueue()
    }
}
