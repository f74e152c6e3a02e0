/*
 * Tests a LanServer that runs on a background IO scope with one host seat and one open seat,
 * talking to it over plain TCP sockets. Each message travels as a newline-terminated line of JSON.
 * JUnit builds a fresh instance, and with it a fresh server, for every test, and the After hook
 * tears each one down. Guests skip lobby updates so that broadcasts never get in the way of the
 * reply being checked.
 */
package com.bradelix.game.net

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.bradelix.game.model.GameAction
import com.bradelix.game.model.GameMode
import com.bradelix.game.model.PlayerColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class LanServerTest {
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Seat order sets the indices: the host is seat 0 and the open seat is 1, so the first guest
     * is given seat 1 and a second guest finds no room.
     */
    private val server = LanServer(
        ApplicationProvider.getApplicationContext<Application>(), scope,
        listOf(HostSeat(PlayerColor.CRIMSON, "Ada", SeatKind.HOST), HostSeat(PlayerColor.COBALT, "Open seat", SeatKind.OPEN)),
        GameMode(),
    ).apply { start() }

    /**
     * The server is stopped first, then its scope is cancelled, so no coroutine from it outlives
     * the test.
     */
    @After fun stop() {
        server.stop()
        scope.cancel()
    }

    /** A guest on a raw socket; it says hello and keeps the first answer that isn't a lobby update. */
    private inner class Guest(name: String) {
        /**
         * The five-second read timeout makes a missing reply fail the test with an exception
         * instead of hanging it.
         */
        private val socket = Socket("127.0.0.1", server.port).apply { soTimeout = 5000 }
        private val reader = socket.getInputStream().bufferedReader()
        /**
         * Saying hello during construction means every Guest already holds its reply when the test
         * first touches it.
         */
        val answer = send(NetMessage.hello(name)).next()

        fun send(message: NetMessage) = apply {
            socket.getOutputStream().write((wireJson.encodeToString(NetMessage.serializer(), message) + "\n").toByteArray())
        }

        /**
         * readLine returns null at end of stream, which ends the sequence; first then throws if no
         * non-lobby message arrived.
         */
        fun next(): NetMessage = generateSequence { reader.readLine() }
            .map { wireJson.decodeFromString(NetMessage.serializer(), it) }.first { it.kind != "lobby" }
    }

    @Test fun aGuestActsOnlyForItsOwnSeat() = runBlocking {
        val guest = Guest("Bea")
        assertEquals(1, guest.answer.welcome!!.seatIndex)
        // EndTurn for seat 0 is the host's move, so the guest in seat 1 is refused.
        assertEquals("That isn't your seat.", guest.send(NetMessage.action(NetAction.from(GameAction.EndTurn(0)))).next().error)

        // The collector starts before the guest sends, and the sleep gives it time to begin
        // waiting, so the action is not missed.
        val received = async(Dispatchers.IO) { withTimeout(5000) { server.incomingActions.first() } }
        Thread.sleep(100)
        guest.send(NetMessage.action(NetAction.from(GameAction.ClaimTerritory(1, 7))))
        assertEquals(GameAction.ClaimTerritory(1, 7), received.await())
    }

    @Test fun aFullOrStartedGameRefusesAHello() = runBlocking {
        assertEquals("welcome", Guest("Bea").answer.kind)
        assertEquals("The game is full.", Guest("Cy").answer.error)
        server.lockSeatsForStart()
        // Di gets the started message even though the game is also full.
        assertEquals("This game has already started.", Guest("Di").answer.error)
    }

    @Test fun everyActionCrossesTheWireUnchanged() {
        listOf(
            GameAction.ClaimTerritory(1, 2), GameAction.PlaceArmies(1, 2, 3), GameAction.TradeCards(1, listOf(4, 5, 6)),
            GameAction.Attack(1, 2, 3), GameAction.MoveArmiesIn(1, 2), GameAction.EndAttackPhase(1),
            GameAction.Fortify(1, 2, 3, 4), GameAction.EndTurn(1),
        ).forEach { action ->
            val line = wireJson.encodeToString(NetMessage.serializer(), NetMessage.action(NetAction.from(action)))
            // Whole-action equality means every field, including the TradeCards list, must survive
            // the round trip.
            assertEquals(action, wireJson.decodeFromString(NetMessage.serializer(), line).action!!.toGameAction())
        }
    }
}
