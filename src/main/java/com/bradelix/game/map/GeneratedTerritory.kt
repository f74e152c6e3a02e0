/*
 * Raw territory record that WorldMap decodes into a Territory with GridCell values.
 */
package com.bradelix.game.map

data class GeneratedTerritory(
    val id: Int,
    val name: String,
    val continentIndex: Int,
    val centroidX: Float,
    val centroidY: Float,
    val neighborIds: List<Int>,
    /** Raw encoded cells: "col,row|col,row|...". */
    val cellsRaw: String
)
