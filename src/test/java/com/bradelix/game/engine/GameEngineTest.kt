/*
 * Tests the rules engine directly: GameEngine.startGame builds a state and GameEngine.reduce
 * applies one action and returns the next state, throwing IllegalStateException for an illegal
 * action. All randomness comes from a Random seeded with 7, so starting deals and dice repeat on
 * every run. The board helper overwrites ownership and armies to set up exact positions, and the
 * tests then check captures, elimination, card sets and bonuses, the win conditions, mission
 * redaction and reinforcement counts.
 */
package com.bradelix.game.engine

import com.bradelix.game.model.Card
import com.bradelix.game.model.CardSymbol
import com.bradelix.game.model.GameAction
import com.bradelix.game.model.GameConfig
import com.bradelix.game.model.GameMode
import com.bradelix.game.model.GameState
import com.bradelix.game.model.Mission
import com.bradelix.game.model.MissionKind
import com.bradelix.game.model.PlayerColor
import com.bradelix.game.model.PlayerType
import com.bradelix.game.model.SeatConfig
import com.bradelix.game.model.TurnPhase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

class GameEngineTest {
    /**
     * A fixed seed makes every dice roll, deal and draw the same on every run.
     */
    private val rng = Random(7)

    private fun game(players: Int, mode: GameMode = GameMode(cardsEnabled = false)): GameState {
        // The first N colours, named P0, P1 and so on, all local humans; cards are off unless a
        // test asks for them.
        val seats = PlayerColor.entries.take(players).mapIndexed { i, c -> SeatConfig(c, "P$i", PlayerType.HUMAN_LOCAL) }
        return GameEngine.startGame(GameConfig(seats, mode), rng)
    }

    /** Player 0 in its attack phase; [owners] and [armies] by territory, the rest player 0's with 1 army. */
    private fun GameState.board(owners: Map<Int, Int>, armies: Map<Int, Int> = emptyMap()) = copy(
        territoryOwner = List(36) { owners[it] ?: 0 },
        territoryArmies = List(36) { armies[it] ?: 1 },
        phase = TurnPhase.ATTACK,
    )

    private fun GameState.attackUntilCaptured(from: Int, to: Int): GameState {
        var s = this
        // Each reduce is one attack; it repeats until player 0 owns the target, which needs the
        // attacker to keep enough armies.
        while (s.ownerOf(to) != 0) s = GameEngine.reduce(s, GameAction.Attack(0, from, to), rng)
        return s
    }

    /**
     * Only the kind and its target player or territory count matter to the engine in these tests.
     */
    private fun mission(kind: MissionKind, target: Int? = null, count: Int? = null) =
        Mission("m", kind, targetPlayerId = target, territoryCount = count, description = "")

    @Test fun aCaptureEliminatesTheLastTerritorysOwnerAndHandsOverItsCards() {
        val cards = listOf(Card(0, 0, CardSymbol.INFANTRY), Card(36, null, CardSymbol.WILD))
        var s = game(3, GameMode(cardsEnabled = true, missionsEnabled = true))
        // Player 2 holds only territory 1 and player 1 only 35; player 0 owns the rest, with 10
        // armies on territory 0 to attack from.
        s = s.board(owners = mapOf(1 to 2, 35 to 1), armies = mapOf(0 to 10)).copy(players = s.players.mapIndexed { i, p ->
            when (i) {
                // A count of 40 is more than the 36 territories, so player 0's mission can never
                // be finished here.
                0 -> p.copy(mission = mission(MissionKind.CONQUER_TERRITORY_COUNT, count = 40))
                // Player 1's mission is to eliminate player 2, which player 0 is about to do
                // instead.
                1 -> p.copy(mission = mission(MissionKind.ELIMINATE_PLAYER, target = 2))
                else -> p.copy(cards = cards)
            }
        })
        s = s.attackUntilCaptured(0, 1)

        assertTrue(s.hasCapturedThisTurn && s.lastAttack!!.captured)
        assertFalse(s.players[2].isAlive)
        // The eliminated player's hand, including a wild card with no territory, passes to the
        // player who took its last territory.
        assertEquals(cards, s.players[0].cards)
        assertTrue(s.players[2].cards.isEmpty())
        // Player 1's target fell to someone else: it falls back to conquering 24 territories.
        assertEquals(FALLBACK_MISSION, s.players[1].mission)
        assertTrue(s.players[1].missionFallback)
        // No one has won: player 0's mission is out of reach and player 1 has only just been given
        // its fallback mission.
        assertNull(s.winnerId)
        val capture = s.pendingCapture!!
        // Moving in may add from nothing up to every army but one left on the attacking territory.
        assertEquals(0 to s.armiesAt(0) - 1, capture.minArmies to capture.maxArmies)
        // An unresolved capture blocks ending the attack phase.
        assertThrows(IllegalStateException::class.java) { GameEngine.reduce(s, GameAction.EndAttackPhase(0), rng) }
        val moved = GameEngine.reduce(s, GameAction.MoveArmiesIn(0, capture.maxArmies), rng)
        assertEquals(1, moved.armiesAt(0))
        // The end of a turn with a capture draws a card; the next living player is player 1.
        val next = GameEngine.reduce(GameEngine.reduce(moved, GameAction.EndAttackPhase(0), rng), GameAction.EndTurn(0), rng)
        // Two cards taken over plus the one drawn for capturing this turn.
        assertEquals(3, next.players[0].cards.size)
        assertEquals(1, next.currentPlayerIndex)
    }

    @Test fun illegalAttacksAreRefused() {
        // Player 1 holds territories 1 and 35; territory 0 has 5 armies and territory 2 only 1.
        val s = game(2).board(owners = mapOf(1 to 1, 35 to 1), armies = mapOf(0 to 5, 2 to 1))
        listOf(
            GameAction.Attack(0, 0, 35),   // not adjacent
            GameAction.Attack(0, 2, 1),    // a single army
            GameAction.Attack(0, 0, 2),    // own territory
            GameAction.Attack(1, 1, 0),    // not its turn
        ).forEach { action -> assertThrows(IllegalStateException::class.java) { GameEngine.reduce(s, action, rng) } }
    }

    @Test fun cardSetsAndTheirBonuses() {
        // Card ids and territory ids both follow the position in the argument list.
        fun cards(vararg symbols: CardSymbol) = symbols.mapIndexed { i, s -> Card(i, i, s) }
        assertTrue(CardDeck.isValidSet(cards(CardSymbol.CAVALRY, CardSymbol.CAVALRY, CardSymbol.CAVALRY)))
        assertTrue(CardDeck.isValidSet(cards(CardSymbol.INFANTRY, CardSymbol.CAVALRY, CardSymbol.ARTILLERY)))
        assertTrue(CardDeck.isValidSet(cards(CardSymbol.INFANTRY, CardSymbol.INFANTRY, CardSymbol.WILD)))
        assertFalse(CardDeck.isValidSet(cards(CardSymbol.INFANTRY, CardSymbol.INFANTRY, CardSymbol.ARTILLERY)))
        assertFalse(CardDeck.isValidSet(cards(CardSymbol.INFANTRY, CardSymbol.CAVALRY)))
        // Bonuses are indexed by how many trades came before: the sixth trade and later step up by
        // 5.
        assertEquals(listOf(4, 6, 8, 10, 12, 15, 20, 25), (0..7).map { CardDeck.tradeBonus(it) })

        // Player 0 holds territories 0 and 2 of its cards, not 1; a fifth card forces the trade before placing.
        val hand = cards(CardSymbol.INFANTRY, CardSymbol.CAVALRY, CardSymbol.ARTILLERY, CardSymbol.WILD, CardSymbol.INFANTRY)
        // tradeCount of 2 makes this trade's bonus tradeBonus(2) = 8.
        var s = game(2, GameMode()).board(owners = mapOf(1 to 1)).copy(phase = TurnPhase.REINFORCE, pendingReinforcements = 3, tradeCount = 2)
        s = s.copy(players = s.players.mapIndexed { i, p -> if (i == 0) p.copy(cards = hand) else p })
        assertThrows(IllegalStateException::class.java) { GameEngine.reduce(s, GameAction.PlaceArmies(0, 0, 1), rng) }
        // Cards 0, 4 and 2 are infantry, infantry and artillery: neither three alike nor one of
        // each.
        assertThrows(IllegalStateException::class.java) { GameEngine.reduce(s, GameAction.TradeCards(0, listOf(0, 4, 2)), rng) }
        // Cards 0, 1 and 2 are one of each symbol, a valid set.
        s = GameEngine.reduce(s, GameAction.TradeCards(0, listOf(0, 1, 2)), rng)
        assertEquals(3 + 8, s.pendingReinforcements)
        // The traded cards show territories 0 and 2, which player 0 holds, and each gains 2
        // armies; territory 1 belongs to player 1 and stays at 1.
        assertEquals(listOf(3, 1, 3), (0..2).map { s.armiesAt(it) })
        assertEquals(listOf(3, 4), s.players[0].cards.map { it.id })
        // The traded cards go to the discard pile.
        assertEquals(3, s.discard.size)
        assertEquals(3, s.tradeCount)
    }

    @Test fun holdingEveryCapitalWins() {
        val s = game(2, GameMode(cardsEnabled = false, capitalsEnabled = true))
            .board(owners = mapOf(1 to 1, 35 to 1), armies = mapOf(0 to 10)).copy(capitalOf = listOf(0, 1))
        val won = s.attackUntilCaptured(0, 1)
        assertEquals(0, won.winnerId)
        // Player 1 still holds territory 35, so the win comes from the capitals, not from
        // elimination.
        assertTrue(won.players[1].isAlive)
        // Once there is a winner, further actions are refused.
        assertThrows(IllegalStateException::class.java) { GameEngine.reduce(won, GameAction.EndAttackPhase(0), rng) }
    }

    @Test fun finishingTheSecretMissionWins() {
        // Player 0 holds 19 territories, player 1 the other 17; the mission asks for 20.
        val s = game(2, GameMode(cardsEnabled = false, missionsEnabled = true))
            .board(owners = (19 until 36).associateWith { 1 }, armies = mapOf(17 to 10))
        val withMission = s.copy(players = s.players.mapIndexed { i, p ->
            p.copy(mission = if (i == 0) mission(MissionKind.CONQUER_TERRITORY_COUNT, count = 20) else null)
        })
        assertEquals(0, withMission.attackUntilCaptured(17, 19).winnerId)
    }

    @Test fun eachViewerSeesOnlyItsOwnMission() {
        val s = game(3, GameMode(missionsEnabled = true))
        assertTrue(s.players.all { it.mission != null })
        // The viewer keeps its own mission and every other mission is removed.
        assertEquals(listOf(false, true, false), s.redactedFor(1).players.map { it.mission != null })
        // With no viewer, no mission is shown at all.
        assertTrue(s.redactedFor(null).players.all { it.mission == null })
        val open = game(3)
        // Without missions there is nothing to hide, and the very same state object comes back.
        assertSame(open, open.redactedFor(1))
    }

    @Test fun reinforcementsCountTerritoriesAndWholeContinents() {
        // Player 0 holds territories 0 to 6 and player 1 the other 29.
        val s = game(2).board(owners = (7 until 36).associateWith { 1 })
        assertEquals(3 + 5, Reinforcements.baseCount(s, 0))   // 7 territories, all of Boreal Expanse (+5)
        // Player 1's 29 territories give 29 / 3 = 9 by integer division, plus the bonuses of the
        // five continents it holds whole, 28 in all.
        assertEquals(29 / 3 + 2 + 5 + 3 + 7 + 2, Reinforcements.baseCount(s, 1))
    }
}
