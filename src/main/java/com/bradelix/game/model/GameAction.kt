/*
 * Represents every move a player can submit as one sealed type, so a `when` over a GameAction can
 * be checked for exhaustiveness across its eight cases.
 */
package com.bradelix.game.model

sealed class GameAction {
    /**
     * Declared on the base type so any action's acting player can be read without matching on its
     * subtype.
     */
    abstract val playerId: Int

    data class ClaimTerritory(override val playerId: Int, val territoryId: Int) : GameAction()
    data class PlaceArmies(override val playerId: Int, val territoryId: Int, val count: Int) : GameAction()
    data class Attack(override val playerId: Int, val fromId: Int, val toId: Int) : GameAction()
    data class EndAttackPhase(override val playerId: Int) : GameAction()
    data class MoveArmiesIn(override val playerId: Int, val count: Int) : GameAction()
    data class Fortify(override val playerId: Int, val fromId: Int, val toId: Int, val count: Int) : GameAction()
    data class TradeCards(override val playerId: Int, val cardIds: List<Int>) : GameAction()
    data class EndTurn(override val playerId: Int) : GameAction()
}
