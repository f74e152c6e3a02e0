package com.bradelix.game.engine

import com.bradelix.game.map.WorldMap
import com.bradelix.game.model.Card
import com.bradelix.game.model.CardSymbol
import kotlin.random.Random

object CardDeck {
    fun freshDeck(rng: Random): List<Card> {
        // Symbol is picked by id % 3, so territory cards only use the first three CardSymbol
        // entries.
        val territoryCards = WorldMap.territories.map { Card(id = it.id, territoryId = it.id, symbol = CardSymbol.entries[it.id % 3]) }
        // Wild ids start at territoryCount so they follow the territory card ids.
        val wild = listOf(
            Card(id = WorldMap.territoryCount, territoryId = null, symbol = CardSymbol.WILD),
            Card(id = WorldMap.territoryCount + 1, territoryId = null, symbol = CardSymbol.WILD),
        )
        return (territoryCards + wild).shuffled(rng)
    }

    /** True if 3 cards form a valid trade set: 3 of one symbol, 3 of different symbols, or 1+ wilds. */
    fun isValidSet(cards: List<Card>): Boolean {
        if (cards.size != 3) return false
        val wildCount = cards.count { it.symbol == CardSymbol.WILD }
        // One wild makes any three cards valid, whatever the other two are.
        if (wildCount >= 1) return true
        val symbols = cards.map { it.symbol }.toSet()
        return symbols.size == 1 || symbols.size == 3
    }

    /** Reinforcement bonus for a trade, given how many trades were made before it. */
    fun tradeBonus(priorTrades: Int): Int {
        val table = intArrayOf(4, 6, 8, 10, 12, 15)
        // Past the table, each trade adds 5 more: priorTrades 6 gives 20, 7 gives 25.
        return if (priorTrades < table.size) table[priorTrades] else 15 + 5 * (priorTrades - table.size + 1)
    }
}
