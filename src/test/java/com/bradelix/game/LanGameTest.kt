package com.bradelix.game

import android.app.Application
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.test.core.app.ApplicationProvider
import com.bradelix.game.model.AiDifficulty
import com.bradelix.game.model.GameMode
import com.bradelix.game.model.PlayerType
import com.bradelix.game.model.TurnPhase
import com.bradelix.game.net.ConnectionStatus
import com.bradelix.game.viewmodel.AppScreen
import com.bradelix.game.viewmodel.GameViewModel
import com.bradelix.game.viewmodel.SeatUiKind
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class LanGameTest {
    /**
     * Both view models share this test's Application; JUnit makes a new test instance per method,
     * so each test starts with a fresh host and guest.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val host = GameViewModel(app)
    private val guest = GameViewModel(app)

    /**
     * Going home is what makes a guest leave the lobby (see
     * aGuestThatLeavesTheLobbyShowsNoConnectionError); doing it for both sides ends each test's
     * session before the next one starts.
     */
    @After fun leave() {
        host.goHome()
        guest.goHome()
    }

    /** The host's setup: itself, [open] LAN seats, then the default CPU seat when [open] is 1. */
    private fun hostGame(open: Int, mode: GameMode = GameMode()) {
        host.goToSetup()
        // Seat 0 is the host itself, so the open seats are 1..open; copy keeps each seat's other
        // settings and changes only its kind.
        repeat(open) { i -> host.updateSeat(i + 1, host.uiState.value.setupSeats[i + 1].copy(kind = SeatUiKind.OPEN_LAN)) }
        host.updateMode { mode }
        host.startFromSetup()
    }

    @Test fun hostingOpensTheLobbyAndStartsWithTheGuest() {
        // Two open seats give the lobby exactly three entries, host then two open ones; missions
        // are on so the mission check at the end has something to redact.
        hostGame(open = 2, mode = GameMode(missionsEnabled = true))
        val lobby = host.uiState.value
        assertEquals(AppScreen.LAN_HOST_LOBBY, lobby.screen)
        // hostPort is only known once hosting has started; the guest needs it to connect over
        // loopback.
        assertNotNull(lobby.hostPort)
        assertEquals(listOf("host", "open", "open"), lobby.lobby!!.seats.map { it.kind })

        guest.goToJoinLan()
        guest.joinManualAddress("127.0.0.1", lobby.hostPort!!, "Bea")
        // The host sees the new seat first; the guest gets the lobby later over the socket, so the
        // two states are waited for separately.
        waitUntil("the guest's seat in the host's lobby") { host.uiState.value.lobby!!.seats[1].kind == "remote" }
        waitUntil("the lobby on the guest") { guest.uiState.value.lobby?.seats?.get(1)?.name == "Bea" }
        assertEquals(ConnectionStatus.IN_LOBBY, guest.uiState.value.joinStatus)
        // The first guest takes the first open seat, so its player id is 1.
        assertEquals(1, guest.uiState.value.myPlayerId)

        // Seat 2 is still open at start; the assertions below show that it is filled by a MEDIUM
        // CPU instead of blocking the start.
        host.startHostedGameNow()
        waitUntil("the game on the guest") { guest.uiState.value.game != null }
        val players = host.game.players
        assertEquals(listOf(PlayerType.HUMAN_LOCAL, PlayerType.HUMAN_REMOTE, PlayerType.AI), players.map { it.type })
        assertEquals(AiDifficulty.MEDIUM, players[2].aiDifficulty)
        assertEquals(AppScreen.PLAYING, guest.uiState.value.screen)
        assertEquals(ConnectionStatus.IN_GAME, guest.uiState.value.joinStatus)
        // Each side sees its own secret mission only.
        assertEquals(listOf(false, true, false), guest.game.players.map { it.mission != null })
        assertEquals(listOf(true, false, false), host.game.players.map { it.mission != null })
    }

    @Test fun aGuestThatLeavesTheLobbyShowsNoConnectionError() {
        // With one open seat, seat 1 is the LAN seat and seat 2 stays the default CPU.
        hostGame(open = 1)
        guest.goToJoinLan()
        guest.joinManualAddress("127.0.0.1", host.uiState.value.hostPort!!, "Bea")
        waitUntil("the guest's seat") { host.uiState.value.lobby!!.seats[1].kind == "remote" }
        guest.goHome()
        // Leaving the lobby frees the seat on the host, and the guest ends up DISCONNECTED with no
        // joinError, so a leave the user chose is not reported as a failure.
        waitUntil("the seat open again") { host.uiState.value.lobby!!.seats[1].kind == "open" }
        assertEquals(ConnectionStatus.DISCONNECTED, guest.uiState.value.joinStatus)
        assertNull(guest.uiState.value.joinError)
    }

    @Test fun aGuestFindsTheHostJoinsAndPlaysItsTurn() {
        hostGame(open = 1)
        guest.goToJoinLan()
        // Robolectric's shadow NsdManager records the listeners the app registered; the test
        // delivers the callbacks the system would send, so this relies on goToJoinLan having
        // started discovery for this service type.
        val nsd = app.getSystemService(Context.NSD_SERVICE) as NsdManager
        val found = NsdServiceInfo().apply { serviceName = "Global Conquest game (1234)"; serviceType = "_bradelix._tcp." }
        shadowOf(nsd).getDiscoveryListeners("_bradelix._tcp.")!!.forEach { it.onServiceFound(found) }
        val port = host.uiState.value.hostPort!!
        // Resolve listeners are keyed by the found service; the resolved info points at loopback
        // and the host's real port, so joining it reaches the real server.
        shadowOf(nsd).getResolveListeners(found)!!.forEach {
            it.onServiceResolved(NsdServiceInfo().apply {
                serviceName = found.serviceName
                // The host field of NsdServiceInfo is deprecated on newer API levels but is still
                // what the resolve callback carries here.
                @Suppress("DEPRECATION")
                this.host = InetAddress.getByName("127.0.0.1")
                this.port = port
            })
        }
        waitUntil("the host in the list") { guest.uiState.value.discoveredHosts.isNotEmpty() }
        // single() also checks that exactly one host was listed.
        guest.joinDiscoveredHost(guest.uiState.value.discoveredHosts.single(), "Bea")
        waitUntil("the guest's seat") { host.uiState.value.lobby!!.seats[1].kind == "remote" }

        host.startHostedGameNow()
        waitUntil("the game on the guest") { guest.uiState.value.game != null }
        // The host claims territory 0 in the claim phase, which passes the turn to seat 1.
        host.onTerritoryTapped(0)
        waitUntil("the guest's turn") { guest.game.currentPlayerIndex == 1 }
        guest.onTerritoryTapped(0)   // taken: nothing is sent
        guest.onTerritoryTapped(1)
        // The claim reaches the host first and comes back to the guest afterwards, so each copy of
        // the board is waited for in turn.
        waitUntil("the guest's claim on the host") { host.game.ownerOf(1) == 1 }
        waitUntil("the claim back on the guest") { guest.game.ownerOf(1) == 1 }
        assertEquals(TurnPhase.CLAIM, host.game.phase)
        // After seat 1's claim the turn moves to seat 2, the CPU, and the game is still claiming;
        // no actionError means the host accepted the remote claim.
        assertEquals(2, host.game.currentPlayerIndex)
        assertNull(host.uiState.value.actionError)
    }
}
