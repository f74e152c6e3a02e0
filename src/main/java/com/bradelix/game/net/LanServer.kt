package com.bradelix.game.net

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import com.bradelix.game.engine.redactedFor
import com.bradelix.game.model.AiDifficulty
import com.bradelix.game.model.GameAction
import com.bradelix.game.model.GameMode
import com.bradelix.game.model.GameState
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The room's host: advertises the room via NSD and accepts plain-TCP
 * connections from guests, who relay their actions here.
 */
class LanServer(
    private val context: Context,
    private val scope: CoroutineScope,
    initialSeats: List<HostSeat>,
    private val mode: GameMode,
) {
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val multicastLock = MulticastLockHolder(context)
    private val seatsLock = Mutex()
    private var seats = initialSeats.toMutableList()

    private var serverSocket: ServerSocket? = null
    private val connections = ConcurrentHashMap<Int, Connection>()
    private var nextConnectionId = 0
    private var started = false

    /**
     * Must stay below the declarations of seats and started, because snapshot() reads both while
     * the object is still being constructed.
     */
    private val _lobbyState = MutableStateFlow(snapshot())
    val lobbyState: StateFlow<LobbyState> = _lobbyState.asStateFlow()

    private val _incomingActions = MutableSharedFlow<GameAction>(extraBufferCapacity = 64)
    val incomingActions: SharedFlow<GameAction> = _incomingActions.asSharedFlow()

    private var registrationListener: NsdManager.RegistrationListener? = null
    var port = 0
        private set

    var serviceName: String = ""
        private set

    /** Open the socket and start advertising the room via NSD. */
    fun start() {
        multicastLock.acquire()
        // Port 0 lets the system pick any free port. That port is the one advertised below.
        val socket = ServerSocket(0)
        serverSocket = socket
        port = socket.localPort

        // The random four-digit suffix makes clashes between rooms on one network less likely.
        serviceName = "Global Conquest game (${(1000..9999).random()})"
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {
                // NSD may rename the service to resolve a name clash, so the name actually
                // registered replaces the requested one.
                serviceName = info.serviceName
            }

            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "NSD registration failed: $errorCode")
            }

            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
        }
        registrationListener = listener
        val serviceInfo = NsdServiceInfo().apply {
            serviceName = this@LanServer.serviceName
            serviceType = SERVICE_TYPE
            this.port = socket.localPort
        }
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener)

        scope.launch(Dispatchers.IO) {
            while (isActive) {
                val client = try {
                    socket.accept()
                } catch (e: IOException) {
                    // accept() throws once stop() closes the socket, which ends this loop.
                    break // ServerSocket closed on stop()
                }
                acceptConnection(client)
            }
        }
    }

    /** Stop advertising, close every connection, and free the port. */
    fun stop() {
        registrationListener?.let { runCatching { nsdManager.unregisterService(it) } }
        // A copy: each closed socket ends its reader, which removes the connection from the map meanwhile.
        connections.values.toList().forEach { runCatching { it.socket.close() } }
        connections.clear()
        runCatching { serverSocket?.close() }
        // Releases the multicast lock taken in start().
        multicastLock.release()
    }

    /** Lobby UI: fill, change, or clear a seat. */
    suspend fun updateSeat(index: Int, seat: HostSeat) {
        // Throws if index is outside the seat list.
        seatsLock.withLock { seats[index] = seat }
        publishLobby()
    }

    suspend fun currentSeats(): List<HostSeat> = seatsLock.withLock { seats.toList() }

    /**
     * Close the lobby: converts every still-open seat to a medium CPU player,
     * locks the seat list against further guest joins, and republishes the
     * lobby. Returns the final seat list.
     */
    suspend fun lockSeatsForStart(): List<HostSeat> = seatsLock.withLock {
        // Open seats become medium CPU players. Setting started makes later hellos get an error,
        // and disconnects keep their seat.
        seats = seats.map { seat ->
            if (seat.kind == SeatKind.OPEN) seat.copy(kind = SeatKind.AI, aiDifficulty = AiDifficulty.MEDIUM) else seat
        }.toMutableList()
        started = true
        // Uses the Locked variant because seatsLock is already held here, and Mutex is not
        // reentrant, so calling publishLobby() would suspend forever.
        publishLobbyLocked()
        seats.toList()
    }

    /**
     * Redact and push [state] to every guest connection, each guest seeing only
     * what its own seat is allowed to see.
     */
    fun broadcastState(state: GameState) {
        // Connections that have not been given a seat pass a null seatIndex.
        connections.values.forEach { conn ->
            send(conn, NetMessage.state(state.redactedFor(conn.seatIndex)))
        }
    }

    // ---- internals ----

    private data class Connection(
        val id: Int,
        val socket: Socket,
        val writer: OutputStreamWriter,
        /** Unbounded so [send] never blocks the caller. Drained by this connection's
         * own writer coroutine; the channel is closed when the reader ends. */
        val outbox: Channel<NetMessage> = Channel(Channel.UNLIMITED),
        var seatIndex: Int? = null,
    )

    private fun acceptConnection(socket: Socket) {
        /**
         * Connection ids only increase, so a reconnecting guest gets a new id.
         */
        val conn = Connection(nextConnectionId++, socket, OutputStreamWriter(socket.getOutputStream()))
        connections[conn.id] = conn
        // Writer: serializes this connection's outgoing messages off the caller's thread.
        scope.launch(Dispatchers.IO) {
            try {
                for (message in conn.outbox) {
                    // One JSON message per line, matching the readLine() framing on the reading
                    // side.
                    conn.writer.write(wireJson.encodeToString(NetMessage.serializer(), message))
                    conn.writer.write("\n")
                    conn.writer.flush()
                }
            } catch (e: IOException) {
                Log.i(TAG, "send to ${conn.id} failed: ${e.message}")
            }
        }
        // Reader: consume messages until the socket closes.
        scope.launch(Dispatchers.IO) {
            try {
                val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
                while (isActive) {
                    val line = reader.readLine() ?: break
                    handleLine(conn, line)
                }
            } catch (e: IOException) {
                Log.i(TAG, "connection ${conn.id} closed: ${e.message}")
            } finally {
                // Removing the connection first stops further broadcasts to it. Closing the outbox
                // then ends the writer loop.
                connections.remove(conn.id)
                conn.outbox.close()
                runCatching { socket.close() }
                // The seat is reopened only before the game starts.
                freeSeatFor(conn.id)
            }
        }
    }

    private suspend fun handleLine(conn: Connection, line: String) {
        val message = try {
            wireJson.decodeFromString(NetMessage.serializer(), line)
        } catch (e: Exception) {
            Log.w(TAG, "bad message from ${conn.id}: ${e.message}")
            return
        }
        when (message.kind) {
            "hello" -> handleHello(conn, message.hello?.name ?: "Player")
            "action" -> {
                val action = message.action ?: return
                // The guest may only act for the seat it owns: drop anything else.
                if (conn.seatIndex != action.playerId) {
                    Log.w(TAG, "dropping action from ${conn.id}: claims seat ${action.playerId}, owns ${conn.seatIndex}")
                    send(conn, NetMessage.error("That isn't your seat."))
                    return
                }
                val gameAction = try {
                    action.toGameAction()
                } catch (e: Exception) {
                    Log.w(TAG, "malformed action from ${conn.id}: ${e.message}")
                    return
                }
                // With no collector the action is lost. With a slow collector this suspends the
                // reader once 64 actions are buffered.
                _incomingActions.emit(gameAction)
            }
            else -> Unit
        }
    }

    private suspend fun handleHello(conn: Connection, name: String) {
        if (started) {
            send(conn, NetMessage.error("This game has already started."))
            return
        }
        // A guest that already holds a seat keeps it: a repeated hello is welcomed to the same seat.
        conn.seatIndex?.let {
            send(conn, NetMessage.welcome(it))
            return
        }
        // Find a free seat and assign it, atomically under the seats lock.
        val seatIndex = seatsLock.withLock {
            // Guests fill the lowest-numbered open seat first.
            val index = seats.indexOfFirst { it.kind == SeatKind.OPEN }
            if (index >= 0) {
                seats[index] = seats[index].copy(name = name, kind = SeatKind.REMOTE, connectionId = conn.id)
            }
            index
        }
        if (seatIndex < 0) {
            send(conn, NetMessage.error("The game is full."))
            return
        }
        // Set before welcome so the guest's first actions already pass the seat check.
        conn.seatIndex = seatIndex
        send(conn, NetMessage.welcome(seatIndex))
        publishLobby()
    }

    private suspend fun freeSeatFor(connectionId: Int) {
        val freed = seatsLock.withLock {
            val index = seats.indexOfFirst { it.connectionId == connectionId }
            // After the start, the seat stays REMOTE even though its guest is gone.
            if (index >= 0 && !started) {
                seats[index] = seats[index].copy(kind = SeatKind.OPEN, connectionId = null)
                true
            } else false
        }
        if (freed) publishLobby()
    }

    private suspend fun publishLobby() = seatsLock.withLock { publishLobbyLocked() }

    private fun publishLobbyLocked() {
        _lobbyState.value = snapshot()
        val message = NetMessage.lobby(_lobbyState.value)
        connections.values.forEach { send(it, message) }
    }

    private fun snapshot(): LobbyState = LobbyState(
        seats = seats.mapIndexed { index, seat -> seat.toView(index) },
        mode = mode,
        started = started,
    )

    private fun send(conn: Connection, message: NetMessage) {
        // The channel is unlimited, so this fails only after the outbox is closed, and then the
        // message is silently discarded.
        conn.outbox.trySend(message)
    }

    companion object {
        private const val TAG = "LanServer"
    }
}
