/*
 * Decoded territory; WorldMap looks territories up by id as a list index, so each id must equal
 * its position.
 */
package com.bradelix.game.map

data class Territory(
    val id: Int,
    val name: String,
    val continentId: Int,
    val centroid: NormalizedPoint,
    val neighborIds: List<Int>,
    val cells: List<GridCell>
)
