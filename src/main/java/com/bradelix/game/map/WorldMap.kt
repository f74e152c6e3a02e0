/*
 * Builds the world graph once from generated tables and decodes each territory's cell string into
 * GridCell values. Lookups index straight into lists by id, so ids must match positions. cellOwner
 * inverts the cell lists to tell which territory holds a given cell.
 */
package com.bradelix.game.map

/**
 * Static world graph: continents, territories with adjacency, cells, and centroids.
 */
object WorldMap {

    /**
     * Continent ids come from list order, so each territory's continentIndex must follow that same
     * order.
     */
    val continents: List<Continent> = GENERATED_CONTINENTS.mapIndexed { index, continent ->
        Continent(
            id = index,
            name = continent.name,
            bonusArmies = continent.bonusArmies,
            territoryIds = continent.territoryIds
        )
    }

    val territories: List<Territory> = GENERATED_TERRITORIES.map { territory ->
        Territory(
            id = territory.id,
            name = territory.name,
            continentId = territory.continentIndex,
            centroid = NormalizedPoint(territory.centroidX, territory.centroidY),
            neighborIds = territory.neighborIds,
            cells = territory.cellsRaw.split("|").map { cell ->
                val parts = cell.split(",")
                // A piece such as "3,7" becomes GridCell(3, 7); a malformed piece throws while the
                // object initializes.
                GridCell(parts[0].toInt(), parts[1].toInt())
            }
        )
    }

    private val continentOf = Array(territories.size) { territoryIndex ->
        continents[territories[territoryIndex].continentId]
    }

    /** cell -> territory id. */
    val cellOwner: Map<GridCell, Int> = buildMap {
        // If two territories list the same cell, the later territory in the list ends up owning
        // it.
        for (t in territories) for (cell in t.cells) put(cell, t.id)
    }

    val territoryCount: Int get() = territories.size

    fun continentOf(territoryId: Int): Continent = continentOf[territoryId]

    fun isAdjacent(a: Int, b: Int): Boolean = territories[a].neighborIds.contains(b)

    fun territoriesIn(continentId: Int): List<Int> =
        continents[continentId].territoryIds
}
