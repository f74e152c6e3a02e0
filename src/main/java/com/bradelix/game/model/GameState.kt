package com.bradelix.game.model

import com.bradelix.game.map.WorldMap
import kotlinx.serialization.Serializable

/**
 * The complete, serializable state of one match. It is immutable: every change
 * produces a new [GameState].
 *
 * Territory data lives in parallel lists indexed by territory id (see
 * [WorldMap]); the convenience queries below abstract them.
 */
@Serializable
data class GameState(
    val config: GameConfig,
    val players: List<Player>,

    /** Owner player id per territory id; [NO_OWNER] while a territory is unclaimed. */
    val territoryOwner: List<Int>,

    /** Army count per territory id. */
    val territoryArmies: List<Int>,

    /** Index into [players] of whoever is acting now. */
    val currentPlayerIndex: Int = 0,
    val turnNumber: Int = 1,
    val phase: TurnPhase = TurnPhase.CLAIM,

    /** Unplaced initial troops, indexed by player id. */
    val initialArmiesRemaining: List<Int> = emptyList(),
    val pendingReinforcements: Int = 0,

    /** Whether the current player has taken a territory this turn. */
    val hasCapturedThisTurn: Boolean = false,

    /** Whether the fortification move for this turn has been used. */
    val fortifyUsedThisTurn: Boolean = false,

    /** How many card sets have been traded in this match. */
    val tradeCount: Int = 0,

    val deck: List<Card> = emptyList(),
    val discard: List<Card> = emptyList(),

    /** The most recent attack, if any. */
    val lastAttack: AttackResult? = null,

    /** Number of attacks resolved so far. */
    val attacksResolved: Int = 0,

    /** A capture still awaiting resolution, if any. */
    val pendingCapture: PendingCapture? = null,

    /** Capital territory id per player id ([NO_CAPITAL] = no capital yet). */
    val capitalOf: List<Int> = emptyList(),

    /** Turn log, newest last. */
    val log: List<String> = emptyList(),

    val winnerId: Int? = null,

    /** Deadline of the current turn in epoch millis, or null if there is none. */
    val turnDeadlineMillis: Long? = null,
) {
    /**
     * currentPlayerIndex is a position in players, not a player id, and throws if out of range.
     */
    val currentPlayer: Player get() = players[currentPlayerIndex]

    /**
     * True at five or more cards in hand.
     */
    val mustTradeCards: Boolean get() = currentPlayer.cards.size >= 5

    /**
     * Ids outside the board read as 0 armies instead of throwing.
     */
    fun armiesAt(territoryId: Int): Int =
        if (territoryId in territoryArmies.indices) territoryArmies[territoryId] else 0

    /**
     * Unknown ids report NO_OWNER, the same as unclaimed, so isOwnedBy(id, NO_OWNER) is true for both.
     */
    fun ownerOf(territoryId: Int): Int =
        if (territoryId in territoryOwner.indices) territoryOwner[territoryId] else NO_OWNER

    fun isOwnedBy(territoryId: Int, playerId: Int): Boolean = ownerOf(territoryId) == playerId

    /**
     * Ids come back in ascending order, or an empty list if the player holds none.
     */
    fun territoriesOwnedBy(playerId: Int): List<Int> =
        territoryOwner.indices.filter { territoryOwner[it] == playerId }

    /**
     * A continent with no listed territories counts as owned, because all() on an empty list is
     * true.
     */
    fun ownsWholeContinent(playerId: Int, continentId: Int): Boolean =
        WorldMap.territoriesIn(continentId).all { ownerOf(it) == playerId }

    fun livingPlayers(): List<Player> = players.filter { it.isAlive }

    companion object {
        /** Troops each player receives for initial placement. */
        fun initialArmyCount(playerCount: Int): Int = when (playerCount) {
            // Drops by 5 per extra player, from 40 at two to 25 at five; any other count,
            // including one or six, gets 20.
            2 -> 40
            3 -> 35
            4 -> 30
            5 -> 25
            else -> 20
        }

        /**
         * Builds the opening state: all territories unclaimed, the claim phase
         * about to start, with the first player to act.
         */
        fun newGame(config: GameConfig, players: List<Player>): GameState {
            val territories = WorldMap.territoryCount
            // With three players, each starts with 35 troops to place. players.first() throws if
            // the list is empty.
            return GameState(
                config = config,
                players = players,
                territoryOwner = List(territories) { NO_OWNER },
                territoryArmies = List(territories) { 0 },
                phase = TurnPhase.CLAIM,
                initialArmiesRemaining = List(players.size) { initialArmyCount(players.size) },
                capitalOf = List(players.size) { NO_CAPITAL },
                log = listOf("The board is set. ${players.first().name} claims the first territory."),
            )
        }
    }
}

/** Sentinel player id meaning no owner. */
const val NO_OWNER = -1

/** Sentinel territory id meaning no capital. */
const val NO_CAPITAL = -1
