/*
 * Converts game actions to and from one flat serializable record for sending over the network.
 * `from` maps each GameAction subtype to a string tag plus only the fields that subtype uses,
 * leaving the others null. `toGameAction` switches on that tag and rebuilds the subtype from those
 * same fields. Both methods must use the same tag strings, so a new action needs a branch in each.
 */
package com.bradelix.game.net

import com.bradelix.game.model.GameAction
import kotlinx.serialization.Serializable

/**
 * Serializable wire representation of a [GameAction].
 *
 * A single flat class with nullable fields, converted from a [GameAction] via [from]
 * and decoded back to a [GameAction] via [toGameAction].
 */
@Serializable
data class NetAction(
    val type: String,
    val playerId: Int,
    val territoryId: Int? = null,
    val fromId: Int? = null,
    val toId: Int? = null,
    val count: Int? = null,
    val cardIds: List<Int>? = null,
) {
    /**
     * Any field that is not used by the tag is ignored, for example cardIds on an "attack". A
     * needed field that is null makes requireNotNull throw IllegalArgumentException, and an
     * unknown tag throws IllegalStateException. For example, "place" with count null throws
     * instead of placing zero armies.
     */
    fun toGameAction(): GameAction = when (type) {
        "claim" -> GameAction.ClaimTerritory(playerId, requireNotNull(territoryId))
        "place" -> GameAction.PlaceArmies(
            playerId, requireNotNull(territoryId), requireNotNull(count),
        )
        "trade" -> GameAction.TradeCards(playerId, requireNotNull(cardIds))
        "attack" -> GameAction.Attack(playerId, requireNotNull(fromId), requireNotNull(toId))
        "moveIn" -> GameAction.MoveArmiesIn(playerId, requireNotNull(count))
        "endAttack" -> GameAction.EndAttackPhase(playerId)
        "fortify" -> GameAction.Fortify(
            playerId, requireNotNull(fromId), requireNotNull(toId), requireNotNull(count),
        )
        "endTurn" -> GameAction.EndTurn(playerId)
        else -> error("Unknown NetAction type: $type")
    }

    companion object {
        /**
         * This when has no else branch, so it must cover every GameAction subtype to compile.
         * Attack(1, 3, 7) becomes type "attack" with fromId 3 and toId 7, and territoryId, count
         * and cardIds stay null.
         */
        fun from(action: GameAction): NetAction = when (action) {
            is GameAction.ClaimTerritory ->
                NetAction("claim", action.playerId, territoryId = action.territoryId)
            is GameAction.PlaceArmies ->
                NetAction("place", action.playerId, territoryId = action.territoryId, count = action.count)
            is GameAction.TradeCards ->
                NetAction("trade", action.playerId, cardIds = action.cardIds)
            is GameAction.Attack ->
                NetAction("attack", action.playerId, fromId = action.fromId, toId = action.toId)
            is GameAction.MoveArmiesIn ->
                NetAction("moveIn", action.playerId, count = action.count)
            is GameAction.EndAttackPhase ->
                NetAction("endAttack", action.playerId)
            is GameAction.Fortify ->
                NetAction(
                    "fortify", action.playerId,
                    fromId = action.fromId, toId = action.toId, count = action.count,
                )
            is GameAction.EndTurn ->
                NetAction("endTurn", action.playerId)
        }
    }
}
