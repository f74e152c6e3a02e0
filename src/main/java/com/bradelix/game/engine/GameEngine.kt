/*
 * Applies the game's rules as pure state transitions: startGame builds the opening GameState, and
 * reduce refuses any action once a winner exists, then hands each GameAction to one private
 * handler that validates it with check calls and returns a copied state. A game moves from CLAIM
 * through PLACE_INITIAL into repeating turns of REINFORCE, ATTACK, FORTIFY and EndTurn.
 * currentPlayerIndex, phase and per-turn flags such as hasCapturedThisTurn and fortifyUsedThisTurn
 * carry the required call order from one action to the next. Territory data is held in lists
 * indexed by territory id, and player data in lists indexed by player id, so seat index, player id
 * and list position must agree.
 */
package com.bradelix.game.engine

import com.bradelix.game.map.WorldMap
import com.bradelix.game.model.AttackResult
import com.bradelix.game.model.GameAction
import com.bradelix.game.model.GameConfig
import com.bradelix.game.model.GameState
import com.bradelix.game.model.MissionKind
import com.bradelix.game.model.NO_CAPITAL
import com.bradelix.game.model.NO_OWNER
import com.bradelix.game.model.PendingCapture
import com.bradelix.game.model.Player
import com.bradelix.game.model.TurnPhase
import kotlin.random.Random

/**
 * The game rules.
 *
 * Every change to a [GameState] goes through [reduce], which takes the current
 * state plus an action and returns a brand-new state (nothing mutates in place).
 *
 * Win conditions:
 *  - the last player standing conquers the world
 *  - with capitals enabled, holding every capital wins
 *  - with missions enabled, finishing your own secret objective wins
 */
object GameEngine {

    /**
     * Build the opening state for a new game: create players in seat order, deal
     * missions if the mode uses them, and shuffle a fresh card deck if cards are
     * enabled.
     */
    fun startGame(config: GameConfig, rng: Random): GameState {
        // Player ids are the seat indices, which lets later code index players,
        // initialArmiesRemaining and capitalOf directly by player id.
        var players = config.seats.mapIndexed { index, seat ->
            Player(id = index, name = seat.name, color = seat.color,
                type = seat.type, aiDifficulty = seat.aiDifficulty)
        }
        if (config.mode.missionsEnabled) {
            // missions is read by player position, so missions[i] goes to the player at seat i and
            // the list needs at least one entry per player.
            val missions = MissionDeck.buildMissions(players, rng)
            players = players.mapIndexed { i, p ->
                p.copy(mission = missions[i])
            }
        }
        // The deck is attached after newGame builds the base state; when cards are disabled the
        // state keeps whatever deck newGame gave it.
        return GameState.newGame(config, players).let { st ->
            if (config.mode.cardsEnabled) st.copy(deck = CardDeck.freshDeck(rng)) else st
        }
    }

    /**
     * Apply one action to a state and return the next state. Throws
     * [IllegalStateException] for illegal actions.
     */
    fun reduce(state: GameState, action: GameAction, rng: Random): GameState {
        // Once winnerId is set, every further action throws, so callers must stop dispatching
        // after a win.
        check(state.winnerId == null) { "The game is already over" }
        // Each action kind goes to a single handler, and each handler does its own validation of
        // turn, phase and ownership.
        return when (action) {
            is GameAction.ClaimTerritory -> claimTerritory(state, action)
            is GameAction.PlaceArmies -> placeArmies(state, action)
            is GameAction.TradeCards -> tradeCards(state, action)
            is GameAction.Attack -> attack(state, action, rng)
            is GameAction.MoveArmiesIn -> moveArmiesIn(state, action)
            is GameAction.EndAttackPhase -> endAttackPhase(state, action)
            is GameAction.Fortify -> fortify(state, action)
            is GameAction.EndTurn -> endTurn(state, action, rng)
        }
    }

    // ------------------------------------------------------------------ setup

    const val INITIAL_PLACEMENT_PER_TURN = 1

    /**
     * Each claim puts one army on an unowned territory and takes it from the claimer's initial
     * pool, so armies used while claiming count against the same budget later spent in
     * PLACE_INITIAL.
     */
    private fun claimTerritory(state: GameState, action: GameAction.ClaimTerritory): GameState {
        requireCurrentPlayer(state, action.playerId)
        check(state.phase == TurnPhase.CLAIM) { "Not in the claim phase" }
        check(state.ownerOf(action.territoryId) == NO_OWNER) { "That territory is already claimed" }

        val newOwners = state.territoryOwner.toMutableList().also {
            it[action.territoryId] = action.playerId
        }
        val newArmies = state.territoryArmies.toMutableList().also {
            it[action.territoryId] = 1
        }
        val newRemaining = state.initialArmiesRemaining.toMutableList().also {
            it[action.playerId] = it[action.playerId] - 1
        }

        // In Capital Conquest, the first territory a player claims becomes their capital.
        var capitals = state.capitalOf
        // Only a player with no recorded capital gets one here, so the first claim sets it and
        // later claims leave it alone; e.g. player 2 first claiming territory 7 records
        // capitalOf[2] = 7.
        if (state.config.mode.capitalsEnabled && (capitals.getOrElse(action.playerId) { NO_CAPITAL } == NO_CAPITAL)) {
            capitals = capitals.toMutableList().also { it[action.playerId] = action.territoryId }
        }

        var next = state.copy(
            territoryOwner = newOwners,
            territoryArmies = newArmies,
            initialArmiesRemaining = newRemaining,
            capitalOf = capitals,
            log = state.log + "${state.currentPlayer.name} claims ${territoryName(action.territoryId)}."
        )

        // When the last territory is claimed, move on to placing the remaining
        // initial armies.
        if (newOwners.all { it != NO_OWNER }) {
            // The phase switches only once no territory is left with NO_OWNER. The turn still
            // advances below, so the player after the final claimer places first in PLACE_INITIAL.
            next = next.copy(phase = TurnPhase.PLACE_INITIAL)
        }
        // Hand the turn to the next player either way.
        next = next.copy(currentPlayerIndex = (state.currentPlayerIndex + 1) % state.players.size)
        return next
    }

    /**
     * Count and ownership checks are shared by both placement phases; the phase then picks which
     * budget the armies are drawn from.
     */
    private fun placeArmies(state: GameState, action: GameAction.PlaceArmies): GameState {
        requireCurrentPlayer(state, action.playerId)
        check(action.count >= 1) { "Must place at least 1 army" }
        check(state.ownerOf(action.territoryId) == action.playerId) {
            "You don't own that territory"
        }
        return when (state.phase) {
            TurnPhase.PLACE_INITIAL -> placeInitialArmies(state, action)
            TurnPhase.REINFORCE -> placeReinforcements(state, action)
            else -> error("Cannot place armies during ${state.phase}")
        }
    }

    /**
     * Setup placement draws from initialArmiesRemaining rather than pendingReinforcements, one
     * army per action, with turns rotating after every placement.
     */
    private fun placeInitialArmies(state: GameState, action: GameAction.PlaceArmies): GameState {
        val remaining = state.initialArmiesRemaining.getOrElse(action.playerId) { 0 }
        check(action.count <= remaining) { "Not enough initial armies left" }
        // Together with the check above, a player with 0 left cannot place at all, because the
        // count must be exactly 1 and cannot exceed what remains.
        check(action.count == INITIAL_PLACEMENT_PER_TURN) {
            "During setup you place exactly 1 army at a time"
        }

        val next = applyArmies(state, action.territoryId, action.count).let { s ->
            val left = s.initialArmiesRemaining.toMutableList().also {
                it[action.playerId] = it[action.playerId] - action.count
            }
            s.copy(initialArmiesRemaining = left,
                log = s.log + ("${state.currentPlayer.name} places ${action.count} on " +
                    "${territoryName(action.territoryId)}."))
        }

        // Advance to the next player who still has initial armies to place.
        val nextLeft = next.initialArmiesRemaining
        // Setup ends only when every entry of initialArmiesRemaining is zero.
        if (nextLeft.none { it != 0 }) {
            // Setup finished — the player after the last one to place starts.
            val first = (state.currentPlayerIndex + 1) % state.players.size
            // turnNumber starts at 1 and the first player opens in REINFORCE with a base grant;
            // e.g. with four players, if player 3 placed the last army, first is (3 + 1) % 4 = 0.
            val started = next.copy(currentPlayerIndex = first, turnNumber = 1,
                phase = TurnPhase.REINFORCE)
            val withFirstGrant = started.copy(pendingReinforcements =
                Reinforcements.baseCount(started, first))
            // The log is built from withFirstGrant.log, which matches the timed copy because
            // withTurnTimer changes only the deadline.
            return withTurnTimer(withFirstGrant).copy(
                log = withFirstGrant.log + "Setup complete. ${withFirstGrant.currentPlayer.name} goes first."
            )
        }
        // Players who have finished placing are skipped. The early return above leaves at least
        // one nonzero entry, so the loop stops. E.g. remaining [0, 2, 0] after player 1 places
        // gives idx 2 (0), then 0 (0), then 1, so player 1 places again.
        var idx = (state.currentPlayerIndex + 1) % state.players.size
        while (nextLeft[idx] == 0) idx = (idx + 1) % state.players.size
        return next.copy(currentPlayerIndex = idx)
    }

    /**
     * Any amount up to pendingReinforcements can be placed at once; spending the last army moves
     * the turn into ATTACK by itself, with no separate action needed.
     */
    private fun placeReinforcements(state: GameState, action: GameAction.PlaceArmies): GameState {
        // While mustTradeCards holds, no reinforcement can be placed until a TradeCards action
        // succeeds.
        check(!state.mustTradeCards) { "You must trade in a card set first (5+ cards)" }
        check(action.count <= state.pendingReinforcements) { "Not enough reinforcements left" }
        var next = applyArmies(state, action.territoryId, action.count).let { s ->
            s.copy(
                pendingReinforcements = s.pendingReinforcements - action.count,
                log = s.log + ("${state.currentPlayer.name} reinforces " +
                    "${territoryName(action.territoryId)} with ${action.count}.")
            )
        }
        if (next.pendingReinforcements == 0) next = next.copy(phase = TurnPhase.ATTACK)
        return next
    }

    /**
     * Adds count to one territory with no ownership or phase check; callers validate before
     * calling.
     */
    private fun applyArmies(state: GameState, territoryId: Int, count: Int): GameState {
        val armies = state.territoryArmies.toMutableList().also {
            it[territoryId] = it[territoryId] + count
        }
        return state.copy(territoryArmies = armies)
    }

    // ----------------------------------------------------------------- cards

    private fun tradeCards(state: GameState, action: GameAction.TradeCards): GameState {
        requireCurrentPlayer(state, action.playerId)
        // Trading raises pendingReinforcements, so it is accepted only in REINFORCE, while those
        // armies can still be placed.
        check(state.phase == TurnPhase.REINFORCE) { "Can only trade cards during Reinforce" }
        check(state.config.mode.cardsEnabled) { "Cards are disabled for this game" }

        val hand = state.currentPlayer.cards
        // Each requested id is looked up in the current hand; an unknown id throws before any
        // state changes.
        val traded = action.cardIds.map { id ->
            hand.firstOrNull { it.id == id } ?: error("You don't hold card $id")
        }
        check(CardDeck.isValidSet(traded)) {
            "Not a valid set (needs 3-of-a-kind, one-of-each, or 2 + a wild)"
        }

        // The bonus depends on how many trades have happened in the whole game, since tradeCount
        // is shared game state and is incremented below.
        val bonus = CardDeck.tradeBonus(state.tradeCount)
        // Cards are removed by id, so the hand keeps every card not named in the trade.
        val remainingHand = hand.filterNot { c -> traded.any { it.id == c.id } }

        val newPlayers = state.players.toMutableList().also {
            it[action.playerId] = it[action.playerId].copy(cards = remainingHand)
        }
        // +2 armies on any territory matching a traded card that you still own.
        val matchedTerritories = traded.mapNotNull { it.territoryId }
            .filter { state.ownerOf(it) == action.playerId }
        val newArmies = state.territoryArmies.toMutableList()
        matchedTerritories.forEach { t -> newArmies[t] = newArmies[t] + 2 }

        // Traded cards go to the discard pile, which drawCard shuffles back into the deck once the
        // deck runs out.
        return state.copy(
            players = newPlayers,
            territoryArmies = newArmies,
            pendingReinforcements = state.pendingReinforcements + bonus,
            tradeCount = state.tradeCount + 1,
            discard = state.discard + traded,
            log = state.log + ("${state.currentPlayer.name} trades in a set for +$bonus armies." +
                (if (matchedTerritories.isNotEmpty())
                    " (+2 more on ${matchedTerritories.joinToString { territoryName(it) }})"
                else ""))
        )
    }

    // ---------------------------------------------------------------- attack

    private fun attack(state: GameState, action: GameAction.Attack, rng: Random): GameState {
        requireCurrentPlayer(state, action.playerId)
        check(state.phase == TurnPhase.ATTACK) { "Not in the attack phase" }
        // A new attack is refused until the previous capture's optional move is resolved through
        // moveArmiesIn.
        check(state.pendingCapture == null) { "Resolve the pending capture first" }
        check(state.ownerOf(action.fromId) == action.playerId) { "You don't own the attacking territory" }
        // Unclaimed territories are not valid targets.
        check(state.ownerOf(action.toId) != NO_OWNER &&
            state.ownerOf(action.toId) != action.playerId) { "Target must be an enemy territory" }
        check(WorldMap.isAdjacent(action.fromId, action.toId)) { "Territories are not adjacent" }
        // The source needs 2 armies because one must always stay behind.
        check(state.armiesAt(action.fromId) >= 2) { "Need at least 2 armies to attack" }

        // CombatResolver receives both full army counts and returns the dice and losses; only the
        // losses change territoryArmies here.
        val outcome = CombatResolver.resolve(
            attackerArmies = state.armiesAt(action.fromId),
            defenderArmies = state.armiesAt(action.toId),
            rng = rng
        )

        val armies = state.territoryArmies.toMutableList()
        armies[action.fromId] = armies[action.fromId] - outcome.attackerLosses
        // defenderLeft can reach zero or below; coerceAtLeast keeps the stored count non-negative
        // before the capture step overwrites it.
        val defenderLeft = state.armiesAt(action.toId) - outcome.defenderLosses
        val captured = defenderLeft <= 0
        armies[action.toId] = defenderLeft.coerceAtLeast(0)

        if (captured) {
            // Auto-move one army per attacking die, never stripping the source below 1.
            val moveDown = minOf(outcome.attackerDice.size, armies[action.fromId] - 1)
            armies[action.fromId] = armies[action.fromId] - moveDown
            armies[action.toId] = moveDown
        }

        // lastAttack reads the defender from state, not next, so it records the owner from before
        // the capture.
        var next = state.copy(
            territoryArmies = armies,
            lastAttack = AttackResult(action.playerId, state.ownerOf(action.toId),
                action.fromId, action.toId, outcome.attackerDice, outcome.defenderDice,
                outcome.attackerLosses, outcome.defenderLosses, captured, state.attacksResolved + 1),
            attacksResolved = state.attacksResolved + 1,
            log = state.log + attackLogLine(state, action, outcome, captured)
        )

        if (captured) {
            // The old owner is read from the unmodified state because next has already handed the
            // territory to the attacker.
            val oldOwner = state.ownerOf(action.toId)
            next = next.copy(
                territoryOwner = next.territoryOwner.toMutableList().also { it[action.toId] = action.playerId },
                hasCapturedThisTurn = true,
                pendingCapture = if (1 <= armies[action.fromId] - 1) {
                    PendingCapture(action.playerId, action.fromId, action.toId,
                        minArmies = 0, maxArmies = armies[action.fromId] - 1)
                } else null
            )
            // If the defender lost their last territory, they're eliminated.
            val defenderStillAlive = next.territoriesOwnedBy(oldOwner).isNotEmpty()
            if (defenderStillAlive.not()) {
                next = handleElimination(next, oldOwner, action.playerId)
            }
            // A capture may have ended the game.
            next = checkWinConditions(next)
        }
        return next
    }

    /**
     * Builds the dice log line, adding a fall notice only when the target was captured.
     */
    private fun attackLogLine(state: GameState, action: GameAction.Attack,
                              outcome: CombatResolver.Outcome, captured: Boolean): String {
        val from = territoryName(action.fromId)
        val to = territoryName(action.toId)
        val who = state.currentPlayer.name
        val base = "$who attacks $to from $from — ${outcome.attackerDice} vs ${outcome.defenderDice}."
        return if (captured) "$base $to falls!" else base
    }

    /**
     * Resolves the pendingCapture set by attack, checking the capture's own attacker and bounds
     * rather than the phase. Moving 0, which minArmies allows, just clears the capture.
     */
    private fun moveArmiesIn(state: GameState, action: GameAction.MoveArmiesIn): GameState {
        val pc = state.pendingCapture ?: error("No pending capture to resolve")
        check(pc.attackerId == action.playerId) { "Not your capture to resolve" }
        check(action.count in pc.minArmies..pc.maxArmies) {
            "Must move between ${pc.minArmies} and ${pc.maxArmies} armies"
        }
        val armies = state.territoryArmies.toMutableList().also {
            it[pc.fromId] = it[pc.fromId] - action.count
            it[pc.toId] = it[pc.toId] + action.count
        }
        return state.copy(territoryArmies = armies, pendingCapture = null)
    }

    /**
     * An unresolved capture blocks leaving ATTACK, so moveArmiesIn must come first.
     */
    private fun endAttackPhase(state: GameState, action: GameAction.EndAttackPhase): GameState {
        requireCurrentPlayer(state, action.playerId)
        check(state.phase == TurnPhase.ATTACK) { "Not in the attack phase" }
        check(state.pendingCapture == null) { "Resolve the pending capture first" }
        return state.copy(phase = TurnPhase.FORTIFY)
    }

    // --------------------------------------------------------------- fortify

    private fun fortify(state: GameState, action: GameAction.Fortify): GameState {
        requireCurrentPlayer(state, action.playerId)
        check(state.phase == TurnPhase.FORTIFY) { "Not in the fortify phase" }
        // Only one fortify is allowed per turn; endTurn resets the flag for the next player.
        check(!state.fortifyUsedThisTurn) { "You've already fortified this turn" }
        check(state.ownerOf(action.fromId) == action.playerId &&
            state.ownerOf(action.toId) == action.playerId) { "Both territories must be yours" }
        check(WorldMap.isAdjacent(action.fromId, action.toId)) { "Territories are not adjacent" }
        // count must run from 1 to one less than the source's armies; e.g. with 5 armies at the
        // source, 1 through 4 are accepted.
        check(action.count in 1 until state.armiesAt(action.fromId)) {
            "Must leave at least 1 army behind"
        }
        val armies = state.territoryArmies.toMutableList().also {
            it[action.fromId] = it[action.fromId] - action.count
            it[action.toId] = it[action.toId] + action.count
        }
        return state.copy(
            territoryArmies = armies,
            fortifyUsedThisTurn = true,
            log = state.log + ("${state.currentPlayer.name} fortifies ${territoryName(action.toId)} " +
                "with ${action.count} from ${territoryName(action.fromId)}.")
        )
    }

    // ---------------------------------------------------------------- end turn

    private fun endTurn(state: GameState, action: GameAction.EndTurn, rng: Random): GameState {
        requireCurrentPlayer(state, action.playerId)
        // Turns end only from FORTIFY, so a player still attacking must send EndAttackPhase first.
        check(state.phase == TurnPhase.FORTIFY) { "Not ready to end the turn yet" }

        // Card drawn for conquering at least one territory this turn.
        var next = if (state.hasCapturedThisTurn && state.config.mode.cardsEnabled) {
            // At most one card is drawn per turn, however many territories were captured.
            drawCard(state, action.playerId, rng)
        } else state
        next = next.copy(hasCapturedThisTurn = false)
        // Win conditions are checked again at turn end, and if someone has won, the turn does not
        // advance.
        next = checkWinConditions(next)
        if (next.winnerId != null) return next

        // Advance to the next living player and start them a fresh turn.
        val upcoming = nextLivingPlayerIndex(next, next.currentPlayerIndex)
        val started = next.copy(
            currentPlayerIndex = upcoming,
            turnNumber = next.turnNumber + 1,
            phase = TurnPhase.REINFORCE,
            fortifyUsedThisTurn = false,
            lastAttack = null
        )
        // Reinforcements are counted from started, where currentPlayerIndex already points at the
        // incoming player.
        val incoming = withTurnTimer(started.copy(
            pendingReinforcements = Reinforcements.baseCount(started, upcoming)
        ))
        return incoming.copy(log = incoming.log + "${incoming.currentPlayer.name}'s turn.")
    }

    /**
     * Takes the first list element as the top card. With both deck and discard empty, the state
     * comes back unchanged, with no card and no log line.
     */
    private fun drawCard(state: GameState, playerId: Int, rng: Random): GameState {
        // Reshuffle the discard pile back in if the draw pile ever empties.
        var deck = state.deck
        var discard = state.discard
        if (deck.isEmpty()) {
            if (discard.isEmpty()) return state
            // The whole discard pile becomes the new deck in shuffled order and the discard pile
            // is emptied.
            deck = discard.shuffled(rng)
            discard = emptyList()
        }
        val drawn = deck.first()
        val remaining = deck.drop(1)
        val newPlayers = state.players.toMutableList().also {
            it[playerId] = it[playerId].copy(cards = it[playerId].cards + drawn)
        }
        return state.copy(players = newPlayers, deck = remaining, discard = discard,
            log = state.log + "${state.players[playerId].name} draws a card.")
    }

    // ------------------------------------------------------ win / eliminate

    private fun handleElimination(state: GameState, eliminatedId: Int, eliminatorId: Int): GameState {
        // eliminated is the player as it was before the update, so its cards are still readable
        // after its slot is replaced with an empty hand.
        val eliminated = state.players[eliminatedId]
        val eliminator = state.players[eliminatorId]
        // The eliminator collects the defeated player's cards.
        var newPlayers = state.players.toMutableList()
        newPlayers[eliminatedId] = eliminated.copy(isAlive = false, cards = emptyList())
        // The eliminator's hand gains every card the defeated player held.
        newPlayers[eliminatorId] = eliminator.copy(cards = eliminator.cards + eliminated.cards)

        // MissionRisk: if this player was someone else's "eliminate X" target, that
        // mission is failed and replaced by the fallback mission.
        if (state.config.mode.missionsEnabled) {
            // Missions are rewritten only when missions are enabled; the map builds a new list of
            // players.
            newPlayers = newPlayers.map { p ->
                val mission = p.mission
                // The eliminator keeps their ELIMINATE_PLAYER mission, so whether it counts as
                // done is left to MissionEvaluator.
                if (mission != null && mission.kind == MissionKind.ELIMINATE_PLAYER &&
                    mission.targetPlayerId == eliminatedId && p.id != eliminatorId) {
                    p.copy(mission = FALLBACK_MISSION, missionFallback = true)
                } else p
            }.toMutableList()
        }
        return state.copy(players = newPlayers,
            log = state.log + "${eliminated.name} has been eliminated by ${eliminator.name}!")
    }

    private fun checkWinConditions(state: GameState): GameState {
        // An existing winner is never replaced, so repeated checks have no further effect.
        if (state.winnerId != null) return state
        val alive = state.livingPlayers()

        // Universal: last player standing (every mode can end this way).
        if (alive.size == 1) {
            return state.copy(winnerId = alive[0].id,
                log = state.log + "${alive[0].name} has conquered the world!")
        }

        // Capital Conquest strict win: one player owns every capital.
        if (state.config.mode.capitalsEnabled) {
            // Players with no recorded capital are ignored, and the check is skipped until at
            // least one capital exists.
            val capitals = state.capitalOf.filter { it != NO_CAPITAL }
            if (capitals.isNotEmpty()) {
                val owners = capitals.map { state.ownerOf(it) }
                // The `!= NO_OWNER` guard keeps "every capital is unowned" from counting as one owner.
                if (owners.distinct().size == 1 && owners[0] != NO_OWNER) {
                    val winner = state.players[owners[0]]
                    return state.copy(winnerId = winner.id,
                        log = state.log + "${winner.name} holds every capital!")
                }
            }
        }

        // MissionRisk: a player can win by achieving their own objective.
        if (state.config.mode.missionsEnabled) {
            // Living players are checked in list order, so if several complete their missions at
            // once the lowest id wins.
            alive.firstOrNull { MissionEvaluator.isComplete(state, it) }?.let { achiever ->
                return state.copy(winnerId = achiever.id,
                    log = state.log + "${achiever.name} has completed their secret mission!")
            }
        }
        return state
    }

    // --------------------------------------------------------------- helpers

    private fun requireCurrentPlayer(state: GameState, playerId: Int) {
        // A player's id must equal currentPlayerIndex, which relies on ids being seat indices.
        check(playerId == state.currentPlayerIndex) { "It's not your turn" }
    }

    /**
     * Always advances at least one seat and wraps; e.g. with four players, from 3 and player 0
     * eliminated, it returns 1.
     */
    private fun nextLivingPlayerIndex(state: GameState, from: Int): Int {
        var idx = from
        do { idx = (idx + 1) % state.players.size } while (!state.players[idx].isAlive)
        return idx
    }

    /**
     * The deadline is wall-clock time plus the timer in milliseconds; e.g. 90 seconds gives now +
     * 90000. Without a timer the deadline is cleared, so no deadline is left over from the
     * previous turn.
     */
    private fun withTurnTimer(state: GameState): GameState {
        val seconds = state.config.mode.turnTimerSeconds
        return if (seconds != null) {
            state.copy(turnDeadlineMillis = System.currentTimeMillis() + seconds * 1000L)
        } else state.copy(turnDeadlineMillis = null)
    }

    /**
     * Territory ids index WorldMap.territories directly.
     */
    private fun territoryName(id: Int): String = WorldMap.territories[id].name
}
