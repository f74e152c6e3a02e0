/*
 * Exercises local play through one GameViewModel: setup to game, claiming and initial placement by
 * taps, a full turn, card trades, action errors, CPU seats and the turn timer. Most tests start
 * from the TestSupport helpers startTwoLocalPlayers and claimAndPlace, which leave a known board:
 * seat 0 holds the even territory ids with its extra armies on 0, seat 1 the odd ones with its
 * extra armies on 35. CPU moves and timer expiry run as tasks on the main looper, so those tests
 * advance it with ShadowLooper instead of waiting.
 */
package com.bradelix.game

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.bradelix.game.engine.CardDeck
import com.bradelix.game.map.WorldMap
import com.bradelix.game.model.AiDifficulty
import com.bradelix.game.model.GameMode
import com.bradelix.game.model.PlayerColor
import com.bradelix.game.model.PlayerType
import com.bradelix.game.model.TurnPhase
import com.bradelix.game.viewmodel.AppScreen
import com.bradelix.game.viewmodel.GameViewModel
import com.bradelix.game.viewmodel.SeatUiKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LocalGameTest {
    /**
     * JUnit builds a new test instance per method, so every test has its own view model.
     */
    private val vm = GameViewModel(ApplicationProvider.getApplicationContext<Application>())

    @Test fun setupSeatsAndRulesMakeTheGame() {
        vm.goToSetup()
        // Adding a seat and then removing seat 1 leaves three seats: the former seat 2, the
        // default CPU, moves to index 1, and the added seat is index 2.
        vm.addSeat()
        vm.removeSeat(1)
        vm.updateSeat(0, vm.uiState.value.setupSeats[0].copy(name = "Ada"))
        vm.updateSeat(1, vm.uiState.value.setupSeats[1].copy(aiDifficulty = AiDifficulty.HARD))
        vm.updateSeat(2, vm.uiState.value.setupSeats[2].copy(kind = SeatUiKind.LOCAL))
        vm.updateMode { it.copy(cardsEnabled = false, missionsEnabled = true, capitalsEnabled = true, turnTimerSeconds = 60) }
        vm.startFromSetup()

        assertEquals(AppScreen.PLAYING, vm.uiState.value.screen)
        val players = vm.game.players
        // The CPU seat's name and colour are both Moss; the added local seat is named by its
        // position as Player 3.
        assertEquals(listOf("Ada", "Moss", "Player 3"), players.map { it.name })
        assertEquals(listOf(PlayerColor.CRIMSON, PlayerColor.MOSS, PlayerColor.AMBER), players.map { it.color })
        assertEquals(listOf(PlayerType.HUMAN_LOCAL, PlayerType.AI, PlayerType.HUMAN_LOCAL), players.map { it.type })
        assertEquals(AiDifficulty.HARD, players[1].aiDifficulty)
        // The positional GameMode arguments follow the order of the copy above: cards, missions,
        // capitals, then the timer.
        assertEquals(GameMode(false, true, true, 60), vm.game.config.mode)
        // With cards off the game has no deck at all.
        assertTrue(vm.game.deck.isEmpty())
        // Only the player on turn sees a mission.
        assertEquals(listOf(true, false, false), players.map { it.mission != null })
    }

    @Test fun claimAndPlaceInitialArmiesByTapping() {
        vm.startTwoLocalPlayers()
        // The first tap claims territory 0 for seat 0 and passes the turn.
        vm.onTerritoryTapped(0)
        // Seat 1 tapping the same territory changes neither its owner nor the turn.
        vm.onTerritoryTapped(0)   // already claimed: nothing happens
        assertEquals(0, vm.game.ownerOf(0))
        assertEquals(1, vm.game.currentPlayerIndex)
        vm.claimAndPlace()

        assertEquals(TurnPhase.REINFORCE, vm.game.phase)
        assertEquals(0, vm.game.currentPlayerIndex)
        // Each seat claimed 18 territories with one army each; 23 on territory 0 means the other
        // 22 initial armies all went there, and likewise on 35 for seat 1.
        assertEquals(23, vm.game.armiesAt(0))
        assertEquals(23, vm.game.armiesAt(35))
        // Seat 0 holds 18 scattered territories and no whole continent: 18 / 3 = 6.
        assertEquals(6, vm.game.pendingReinforcements)
    }

    @Test fun aTurnReinforcesAttacksMovesInFortifiesAndDrawsACard() {
        vm.startTwoLocalPlayers()
        vm.claimAndPlace()

        // In the reinforce phase a tap on an own territory opens the armies dialog for it instead
        // of placing directly.
        vm.onTerritoryTapped(2)
        assertEquals(2, vm.uiState.value.selection.armiesDialogFor)
        // Placing all 6 gives 1 + 6 = 7, and with nothing left to place the phase moves to ATTACK.
        vm.confirmArmiesDialog(6)
        assertEquals(7, vm.game.armiesAt(2))
        assertEquals(TurnPhase.ATTACK, vm.game.phase)

        // Territory 0 has 23 armies against territory 1's single army, so the attacker rolls three
        // dice and the defender one.
        vm.attackUntilCaptured(0, 1)
        val battle = vm.game.lastAttack!!
        assertTrue(battle.captured && battle.attackerDice.size == 3 && battle.defenderDice.size == 1)
        val capture = vm.game.pendingCapture!!
        val left = vm.game.armiesAt(0)
        // On capture the three attacking armies are already in the new territory; maxArmies moves
        // all but one more of those left behind, so the target ends with left - 1 + 3.
        vm.confirmMoveIn(capture.maxArmies)
        assertNull(vm.game.pendingCapture)
        assertEquals(1, vm.game.armiesAt(0))
        assertEquals(left - 1 + 3, vm.game.armiesAt(1))

        vm.endAttackPhase()
        // In the fortify phase two taps pick a move from 2 to 0; the dialog is keyed by the
        // destination.
        vm.onTerritoryTapped(2)
        vm.onTerritoryTapped(0)
        assertEquals(0, vm.uiState.value.selection.armiesDialogFor)
        // Moving 4 of the 7 armies on territory 2 leaves 3, and a single fortify per turn is then
        // used up.
        vm.confirmArmiesDialog(4)
        assertEquals(3, vm.game.armiesAt(2))
        assertTrue(vm.game.fortifyUsedThisTurn)

        // Ending a turn that captured gives seat 0 one card; turn 2 belongs to seat 1.
        vm.endTurn()
        assertEquals(1, vm.game.currentPlayerIndex)
        assertEquals(2, vm.game.turnNumber)
        assertEquals(1, vm.game.players[0].cards.size)
        assertEquals(TurnPhase.REINFORCE, vm.game.phase)
    }

    @Test fun cardsFromCapturesAreTradedForArmies() {
        vm.startTwoLocalPlayers()
        vm.claimAndPlace()
        // Seat 0 captures every turn until its hand holds a valid set; seat 1 only reinforces.
        while (true) {
            val hand = vm.game.currentPlayer.cards
            // All triples with i < j < k, so each combination of three cards is tried once and no
            // card is used twice.
            val set = hand.indices.flatMap { i -> (i + 1 until hand.size).flatMap { j -> (j + 1 until hand.size).map { k -> listOf(hand[i], hand[j], hand[k]) } } }
                .firstOrNull { CardDeck.isValidSet(it) }
            if (set != null) {
                val before = vm.game.pendingReinforcements
                vm.tradeCards(set.map { it.id })
                // This is the first trade of the game, and tradeBonus(0) is 4.
                assertEquals(before + 4, vm.game.pendingReinforcements)
                assertEquals(hand.size - 3, vm.game.currentPlayer.cards.size)
                assertEquals(1, vm.game.tradeCount)
                return
            }
            // Attacks from the strongest of seat 0's territories that border seat 1, skipping 35,
            // where seat 1 stacks all its armies in this loop.
            val (from, target) = vm.game.territoriesOwnedBy(0).flatMap { from ->
                WorldMap.territories[from].neighborIds.filter { vm.game.ownerOf(it) == 1 && it != 35 }.map { from to it }
            }.maxBy { vm.game.armiesAt(it.first) }
            vm.onTerritoryTapped(from)
            // Every reinforcement goes onto the attacking territory before the attacks start.
            vm.confirmArmiesDialog(vm.game.pendingReinforcements)
            // Keeps attacking until the target falls or the attacker is down to one army and can
            // no longer attack.
            while (vm.game.ownerOf(target) != 0 && vm.game.armiesAt(from) >= 2) {
                vm.onTerritoryTapped(from)
                vm.onTerritoryTapped(target)
            }
            // If the target fell, all possible armies move in, so the pending capture cannot block
            // ending the attack phase.
            vm.game.pendingCapture?.let { vm.confirmMoveIn(it.maxArmies) }
            vm.endAttackPhase()
            vm.endTurn()
            // Seat 1's turn: everything onto 35, no attack, end turn.
            vm.onTerritoryTapped(35)
            vm.confirmArmiesDialog(vm.game.pendingReinforcements)
            vm.endAttackPhase()
            vm.endTurn()
        }
    }

    @Test fun anIllegalActionShowsItsErrorUntilDismissed() {
        vm.startTwoLocalPlayers()
        vm.claimAndPlace()
        // Seat 0 has drawn no cards yet, so the trade is refused, the error is stored and
        // reinforcements stay at 6.
        vm.tradeCards(listOf(1, 2, 3))
        assertEquals("You don't hold card 1", vm.uiState.value.actionError)
        assertEquals(6, vm.game.pendingReinforcements)
        vm.dismissActionError()
        assertNull(vm.uiState.value.actionError)
    }

    @Test fun cpuSeatsTakeTheirTurnsByThemselves() {
        vm.goToSetup()
        vm.updateSeat(0, vm.uiState.value.setupSeats[0].copy(kind = SeatUiKind.AI))
        vm.startFromSetup()
        // Each round advances 600 ms of looper time only while the game is under turn 3 and
        // undecided, so at most 240 s of simulated time pass and the loop stops doing work once
        // the condition holds.
        repeat(400) {
            if (vm.game.turnNumber < 3 && vm.game.winnerId == null) ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        }
        // -1 marks an unowned territory, so this checks the CPUs finished claiming on their own.
        assertTrue(vm.game.territoryOwner.none { it == -1 })
        assertTrue(vm.game.turnNumber >= 3)
    }

    @Test fun anExpiredTurnIsSkipped() {
        vm.startTwoLocalPlayers(GameMode(turnTimerSeconds = 30))
        vm.claimAndPlace()
        assertNotNull(vm.game.turnDeadlineMillis)
        // With a 30-second timer, 29 seconds are not enough to end seat 0's turn.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS)
        assertEquals(0, vm.game.currentPlayerIndex)
        // Two more seconds pass the deadline: seat 0's turn is skipped and turn 2 starts for seat
        // 1.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(1, vm.game.currentPlayerIndex)
        assertEquals(2, vm.game.turnNumber)
        // The skipped player's reinforcements went onto its first territory.
        assertEquals(1 + 6, vm.game.armiesAt(0).let { it - 22 })
    }

    @Test fun aCpuTurnFinishedByTheTimerStaysFinished() {
        vm.goToSetup()
        vm.updateSeat(0, vm.uiState.value.setupSeats[0].copy(kind = SeatUiKind.AI))
        // With seat 0 turned into a CPU and seat 2 removed, both remaining seats are CPUs.
        vm.removeSeat(2)
        vm.updateMode { it.copy(turnTimerSeconds = 1) }
        vm.startFromSetup()
        // Claiming and initial placement run by themselves until the first reinforce phase.
        while (vm.game.phase != TurnPhase.REINFORCE) ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        // Real time passes the one-second deadline while no looper task runs, so the CPU's next
        // scheduled move is the first to find its turn over.
        Thread.sleep(1100)
        // The CPU's next move finds its turn run out: the timer ends it, and the next CPU plays on from there.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertEquals(2, vm.game.turnNumber)
        // Seat 1's turn has started with its reinforcements granted; the next looper step must
        // play some of them rather than end this turn again, so the turn number stays 2.
        val granted = vm.game.pendingReinforcements
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertEquals(2, vm.game.turnNumber)
        assertTrue(vm.game.pendingReinforcements < granted)
    }
}
