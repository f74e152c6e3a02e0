package com.bradelix.game.engine

import kotlin.random.Random

/**
 * Classic Risk combat: attacker rolls up to 3 dice (must leave at least 1 army behind,
 * so max = attackerArmies - 1), defender rolls up to 2 dice (capped by actual defenders).
 * Dice are compared sorted-descending pairwise; ties go to the defender.
 */
object CombatResolver {
    data class Outcome(
        val attackerDice: List<Int>,
        val defenderDice: List<Int>,
        val attackerLosses: Int,
        val defenderLosses: Int,
    )

    fun resolve(attackerArmies: Int, defenderArmies: Int, rng: Random): Outcome {
        require(attackerArmies >= 2) { "Need at least 2 armies to attack (1 must stay behind)" }
        require(defenderArmies >= 1) { "Defender territory has no armies" }

        /**
         * One army must stay behind: 2 armies roll 1 die, 3 roll 2, and 4 or more roll 3.
         */
        val attackerDiceCount = minOf(3, attackerArmies - 1)
        val defenderDiceCount = minOf(2, defenderArmies)

        val attackerDice = rollDice(attackerDiceCount, rng)
        val defenderDice = rollDice(defenderDiceCount, rng)

        var attackerLosses = 0
        var defenderLosses = 0
        /**
         * Only as many pairs as the smaller hand are compared, so a roll costs at most 2 armies in
         * total.
         */
        val comparisons = minOf(attackerDice.size, defenderDice.size)
        for (i in 0 until comparisons) {
            if (attackerDice[i] > defenderDice[i]) {
                defenderLosses++
            } else {
                attackerLosses++
            }
        }

        return Outcome(attackerDice, defenderDice, attackerLosses, defenderLosses)
    }

    /**
     * The upper bound is exclusive, giving 1..6. Sorting descending pairs highest with highest.
     */
    private fun rollDice(count: Int, rng: Random) =
        List(count) { rng.nextInt(1, 7) }.sortedDescending()
}
