package com.bradelix.game.ai

import com.bradelix.game.engine.CardDeck
import com.bradelix.game.engine.GameEngine
import com.bradelix.game.map.WorldMap
import com.bradelix.game.model.AiDifficulty
import com.bradelix.game.model.GameAction
import com.bradelix.game.model.GameState
import com.bradelix.game.model.NO_OWNER
import com.bradelix.game.model.TurnPhase
import kotlin.math.max
import kotlin.random.Random

/**
 * Utility AI: rather than a big state machine, each phase picks the
 * action that most directly improves the "health" of the army situation.
 *
 *  - EASY: places its whole reinforcement pool at once, attacks at random,
 *    never fortifies
 *  - MEDIUM: places half of its reinforcements at a time and prefers
 *    attacks with odds >= 1.2
 *  - HARD: places a half or a third of its reinforcements at a time and
 *    takes the best attack with odds >= 1.0
 */
object AiPlayer {

    fun nextAction(
        state: GameState,
        playerId: Int,
        difficulty: AiDifficulty,
        rng: Random
    ): GameAction = when (state.phase) {
        TurnPhase.CLAIM -> claim(state, playerId, rng)
        TurnPhase.PLACE_INITIAL -> placeInitial(state, playerId, rng)
        TurnPhase.REINFORCE -> reinforce(state, playerId, difficulty, rng)
        TurnPhase.ATTACK -> attackOrMoveIn(state, playerId, difficulty, rng)
        TurnPhase.FORTIFY -> fortifyOrEnd(state, playerId, difficulty)
    }

    // --- Claim: prefer an unclaimed territory bordering our own over a random grab so territories stay contiguous ---
    private fun claim(state: GameState, playerId: Int, rng: Random): GameAction {
        val unclaimed = (state.territoryOwner.indices).filter { state.territoryOwner[it] == NO_OWNER }
        val owned = state.territoriesOwnedBy(playerId).toSet()
        val adjacentToMine = unclaimed.filter { tid ->
            WorldMap.territories[tid].neighborIds.any { it in owned }
        }
        // Needs at least one unclaimed territory, or random() throws NoSuchElementException.
        val pool = adjacentToMine.ifEmpty { unclaimed }
        return GameAction.ClaimTerritory(playerId, pool.random(rng))
    }

    // --- Initial placement: a single army onto the border territory with the worst local odds ---
    private fun placeInitial(state: GameState, playerId: Int, rng: Random): GameAction =
        GameAction.PlaceArmies(playerId, bestReinforceTarget(state, playerId, rng), GameEngine.INITIAL_PLACEMENT_PER_TURN)

    // --- Reinforce: cash in cards first if forced; then drop armies on the most in danger border territory per difficulty ---
    private fun reinforce(
        state: GameState,
        playerId: Int,
        difficulty: AiDifficulty,
        rng: Random
    ): GameAction {
        // If no valid set is found, the step falls through to placing armies.
        if (state.mustTradeCards || (state.config.mode.cardsEnabled && state.currentPlayer.cards.size >= 3)) {
            val combo = findTradableSet(state)
            if (combo != null) return GameAction.TradeCards(playerId, combo)
        }
        val target = bestReinforceTarget(state, playerId, rng)
        val amount = chunkSize(state.pendingReinforcements, difficulty, rng)
        return GameAction.PlaceArmies(playerId, target, amount)
    }

    private fun findTradableSet(state: GameState): List<Int>? {
        val cards = state.currentPlayer.cards
        if (cards.size < 3) return null
        // Takes the first valid trio in hand order, not the best-paying one.
        for (i in cards.indices) for (j in i + 1 until cards.size) for (k in j + 1 until cards.size) {
            val trio = listOf(cards[i], cards[j], cards[k])
            if (CardDeck.isValidSet(trio)) {
                return trio.map { it.id }
            }
        }
        return null
    }

    private fun chunkSize(pool: Int, difficulty: AiDifficulty, rng: Random): Int = when {
        // A pool of 0 or 1 is placed whole, so a PlaceArmies can carry 0 armies.
        pool <= 1 -> pool
        difficulty == AiDifficulty.EASY -> pool
        difficulty == AiDifficulty.MEDIUM -> max(1, pool / 2)
        else -> max(1, pool / (2 + rng.nextInt(2))) // HARD: hold some back for a later strike
    }

    /** Border territory with the highest "while surrounded by enemies, we're weak" score. */
    private fun bestReinforceTarget(state: GameState, playerId: Int, rng: Random): Int {
        val owned = state.territoriesOwnedBy(playerId)
        val borders = owned.filter { tid ->
            WorldMap.territories[tid].neighborIds.any { nb ->
                state.ownerOf(nb) !in setOf(NO_OWNER, playerId)
            }
        }
        // With no owned territories, random() throws NoSuchElementException.
        val candidates = if (borders.isNotEmpty()) borders else owned
        return candidates.minByOrNull { tid ->
            val enemyArmies = WorldMap.territories[tid].neighborIds
                .filter { state.ownerOf(it) != NO_OWNER && state.ownerOf(it) != playerId }
                .sumOf { state.armiesAt(it) }
            // Three armies facing enemy neighbours of 5 and 4 score 3 - 9 = -6.
            state.armiesAt(tid) - enemyArmies // lower = more dangerous = higher priority
        } ?: candidates.random(rng)
    }

    // --- Attack: move armies into a pending capture first; otherwise pick the best-odds attack, easy picks randomly ---
    private fun attackOrMoveIn(
        state: GameState,
        playerId: Int,
        difficulty: AiDifficulty,
        rng: Random
    ): GameAction {
        // A pending capture is settled before any new attack, always with the largest allowed
        // move.
        state.pendingCapture?.let { cap ->
            return GameAction.MoveArmiesIn(playerId, cap.maxArmies)
        }
        val minOdds = when (difficulty) {
            AiDifficulty.EASY -> 0.0 // pick at random below
            AiDifficulty.MEDIUM -> 1.2
            AiDifficulty.HARD -> 1.0
        }
        val options = state.territoriesOwnedBy(playerId).flatMap { tid ->
            val armies = state.armiesAt(tid)
            // Territories with fewer than 2 armies offer no attack options.
            if (armies < 2) emptyList()
            else WorldMap.territories[tid].neighborIds
                .filter { state.ownerOf(it) != playerId && state.ownerOf(it) != NO_OWNER }
                .map { nb -> AttackOption(tid, nb, armies.toDouble() / state.armiesAt(nb)) }
        }
        val viable = options.filter { it.advantage >= minOdds }
        val pick = when (difficulty) {
            // With a threshold of 0.0 every option is viable, so EASY picks uniformly among all
            // attacks.
            AiDifficulty.EASY -> viable.randomOrNull(rng) ?: options.randomOrNull(rng)
            else -> viable.maxByOrNull { it.advantage }
        }
        return pick?.let { GameAction.Attack(playerId, it.fromId, it.toId) }
            ?: GameAction.EndAttackPhase(playerId)
    }

    // --- Fortify: one move per turn, push armies from the strongest interior territory into an adjacent friendly border ---
    private fun fortifyOrEnd(state: GameState, playerId: Int, difficulty: AiDifficulty): GameAction {
        // At most one fortify move per turn.
        if (state.fortifyUsedThisTurn || difficulty == AiDifficulty.EASY) {
            return GameAction.EndTurn(playerId)
        }
        // Move all but one army from an interior territory to a neighbouring border territory
        val owned = state.territoriesOwnedBy(playerId).toSet()
        var best: Triple<Int, Int, Int>? = null // from, to, size
        owned.forEach { from ->
            if (isBorder(playerId, state, from)) return@forEach
            // Keeps one army behind, so a single-army territory is skipped.
            val safe = state.armiesAt(from) - 1
            if (safe < 1) return@forEach
            WorldMap.territories[from].neighborIds.filter { it in owned && isBorder(playerId, state, it) }.forEach { to ->
                if (best == null || safe > best!!.third) best = Triple(from, to, safe)
            }
        }
        best?.let { (from, to, n) ->
            return GameAction.Fortify(playerId, from, to, n)
        }
        return GameAction.EndTurn(playerId)
    }

    /**
     * Unclaimed neighbours ([NO_OWNER]) do not make a territory a border.
     */
    private fun isBorder(playerId: Int, state: GameState, territoryId: Int): Boolean =
        WorldMap.territories[territoryId].neighborIds.any { state.ownerOf(it) !in setOf(NO_OWNER, playerId) }

    private data class AttackOption(val fromId: Int, val toId: Int, val advantage: Double)
}
