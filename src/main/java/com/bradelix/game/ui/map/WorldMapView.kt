package com.bradelix.game.ui.map

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import com.bradelix.game.map.GRID_COLS
import com.bradelix.game.map.GRID_ROWS
import com.bradelix.game.map.GridCell
import com.bradelix.game.map.WorldMap
import com.bradelix.game.model.NO_OWNER
import com.bradelix.game.ui.theme.continentBorderColor
import com.bradelix.game.ui.theme.oceanColor
import com.bradelix.game.ui.theme.selectionHighlight
import com.bradelix.game.ui.theme.territoryBorderColor
import com.bradelix.game.ui.theme.unclaimedColorFor
import kotlin.math.floor

/**
 * The interactive world map. Draws every territory as its cell-tile shape, fills them with continent
 * colors for unclaimed land or the owning player's color, outlines territories + continents, draws
 * highlight rings, paints an army-count badge on each owned territory's centroid, and supports
 * pinch-to-zoom/pan plus tap-to-select.
 */
@Composable
fun WorldMapView(
    ownerOf: (Int) -> Int,            // NO_OWNER = neutral; otherwise an owning playerId.
    armiesOf: (Int) -> Int,
    colorForPlayer: (playerId: Int) -> Color,
    selectedId: Int?,
    highlightIds: Set<Int>,
    onTerritoryTap: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    val labelPaint = remember {
        android.graphics.Paint().apply {
            color = android.graphics.Color.WHITE
            isAntiAlias = true
            textAlign = android.graphics.Paint.Align.CENTER
        }
    }

    val zoomableModifier = modifier
        .graphicsLayer(scaleX = scale, scaleY = scale, translationX = offset.x, translationY = offset.y)
        .pointerInput(Unit) {
            // Zoom is clamped to 1x..6x while pan is added without limit; this detector is keyed
            // on Unit and is never restarted.
            detectTransformGestures { _, pan, zoom, _ ->
                scale = (scale * zoom).coerceIn(1f, 6f)
                offset += pan
            }
        }
        .pointerInput(onTerritoryTap) {
            // This detector sits after graphicsLayer, so tap positions arrive in the unscaled,
            // unpanned canvas space and can use the same metrics as drawing. Keying on the
            // callback restarts the detector when a new lambda is passed.
            detectTapGestures { tap ->
                hitTestTerritory(tap, Size(size.width.toFloat(), size.height.toFloat()))
                    ?.let(onTerritoryTap)
            }
        }

    Canvas(zoomableModifier) {
        drawRect(oceanColor, size = size)
        val metrics = metricsFor(size)
        // Before layout the canvas can be zero-sized, which makes cellSize 0; nothing but ocean is
        // drawn then.
        if (metrics.cellSize <= 0f) return@Canvas

        // 1) Fill every land tile: unclaimed land gets its continent's color (so you can read the
        //    continent even before anyone owns it); claimed land gets its player color.
        for (t in WorldMap.territories) {
            val playerId = ownerOf(t.id)
            val baseColor = if (playerId == NO_OWNER) {
                unclaimedColorFor(t.continentId)
            } else {
                colorForPlayer(playerId)
            }
            for (c in t.cells) drawCell(c, metrics, baseColor)
        }

        // 2) Draw border lines between tiles: lighter between tiles of the same continent, brighter
        //    between different continents. Uses the WHOLE map (cellOwner) regardless of who owns what,
        //    so adjacent neutral territories still show correctly.
        drawCellBorders(metrics)

        // 3) Draw labels/markers. Centroids are normalized to the board size.
        for (t in WorldMap.territories) {
            // Centroids run from 0 to 1 across the board, so 0.5 maps to the middle column
            // whatever the canvas size.
            val cx = metrics.originX + t.centroid.x * metrics.cellSize * GRID_COLS
            val cy = metrics.originY + t.centroid.y * metrics.cellSize * GRID_ROWS
            // The 6px floor keeps markers readable on very small canvases.
            val markerSize = (metrics.cellSize * 0.85f).coerceAtLeast(6f)

            // Selection / highlight ring (drawn before the badge so the badge sits on top).
            if (t.id == selectedId || t.id in highlightIds) {
                drawCircle(selectionHighlight, radius = markerSize + 4f, center = Offset(cx, cy),
                    style = androidx.compose.ui.graphics.drawscope.Stroke(width = 3f))
            }

            val owner = ownerOf(t.id)
            if (owner != NO_OWNER) {
                drawCircle(Color.Black.copy(alpha = 0.55f), radius = markerSize, center = Offset(cx, cy))
                // The single remembered Paint has its text size reset on every draw. Shifting the
                // baseline by 0.35 of the marker size places the digits roughly at the circle's
                // vertical center.
                drawContext.canvas.nativeCanvas.drawText("${armiesOf(t.id)}", cx, cy + markerSize * 0.35f,
                    labelPaint.apply { textSize = markerSize * 1.1f })
            } else {
                // Neutral: just a small white centroid pip, no army count.
                drawCircle(Color.White.copy(alpha = 0.3f), radius = markerSize * 0.34f, center = Offset(cx, cy))
            }
        }
    }
}

private fun metricsFor(canvasSize: Size): BoardMetrics {
    // The smaller per-axis size keeps the whole 56x30 grid visible, and the leftover space is
    // split evenly on both sides. For example, a 1120x480 canvas gives min(20, 16) = 16, a 896x480
    // board, originX = 112 and originY = 0.
    val cellSize = minOf(canvasSize.width / GRID_COLS, canvasSize.height / GRID_ROWS)
    val originX = (canvasSize.width - GRID_COLS * cellSize) / 2f
    val originY = (canvasSize.height - GRID_ROWS * cellSize) / 2f
    return BoardMetrics(cellSize, originX, originY)
}

private fun hitTestTerritory(tap: Offset, canvasSize: Size): Int? {
    val metrics = metricsFor(canvasSize)
    if (metrics.cellSize <= 0f) return null
    // floor, not truncation: a tap less than one cell left of or above the board gives -1, not 0.
    val col = floor((tap.x - metrics.originX) / metrics.cellSize).toInt()
    val row = floor((tap.y - metrics.originY) / metrics.cellSize).toInt()
    // Taps in the letterbox margins fall outside the grid and select nothing.
    if (col !in 0 until GRID_COLS || row !in 0 until GRID_ROWS) return null
    // Cells outside every territory have no entry, so tapping open ocean yields null.
    return WorldMap.cellOwner[GridCell(col, row)]
}

private fun DrawScope.drawCell(cell: GridCell, m: BoardMetrics, fillColor: Color) {
    // The extra half pixel makes each tile overlap its right and lower neighbours, so anti-aliased
    // edges at fractional coordinates don't leave thin ocean-colored seams between tiles.
    drawRect(
        color = fillColor,
        topLeft = Offset(m.originX + cell.col * m.cellSize, m.originY + cell.row * m.cellSize),
        size = Size(m.cellSize + 0.5f, m.cellSize + 0.5f),
    )
}

/**
 * Walks the whole board and draws a line along every edge where the (col,row) tile owner changes —
 * including edges against tiles outside any territory. Edges between tiles of the same continent use
 * a thin faint line; edges that cross between two different continents or face a tile outside any
 * territory use a brighter, thicker line.
 */
private fun DrawScope.drawCellBorders(m: BoardMetrics) {
    // The walk starts one tile off the board, so the left and top edges of land on the board's edge are drawn too.
    for (row in -1 until GRID_ROWS) {
        for (col in -1 until GRID_COLS) {
            // Tiles outside any territory draw their right and bottom edges where land lies there: coastlines to the
            // left of and above land.
            val ownerId = WorldMap.cellOwner[GridCell(col, row)]
            val continentId = ownerId?.let { WorldMap.continentOf(it).id }

            // On the last column or row the neighbour lies off the board and has no owner, so that
            // outer edge always gets the thicker continent line.
            val rightCell = WorldMap.cellOwner[GridCell(col + 1, row)]
            val downCell = WorldMap.cellOwner[GridCell(col, row + 1)]

            val x1 = m.originX + (col + 1) * m.cellSize
            val y2 = m.originY + (row + 1) * m.cellSize

            // Vertical line on the right side of this tile.
            if (rightCell != ownerId) {
                // A neighbour with no owner counts as a different continent.
                val rightContinent = if (rightCell != null) WorldMap.continentOf(rightCell).id == continentId else false
                val isCrossingContinent = !rightContinent
                drawLine(
                    color = if (isCrossingContinent) continentBorderColor else territoryBorderColor,
                    start = Offset(x1, y2 - m.cellSize),
                    end = Offset(x1, y2),
                    strokeWidth = if (isCrossingContinent) 2.4f else 1.0f,
                )
            }
            // Horizontal line on the bottom side of this tile.
            if (downCell != ownerId) {
                val downContinent = if (downCell != null) WorldMap.continentOf(downCell).id == continentId else false
                val isCrossingContinent = !downContinent
                drawLine(
                    color = if (isCrossingContinent) continentBorderColor else territoryBorderColor,
                    start = Offset(x1 - m.cellSize, y2),
                    end = Offset(x1, y2),
                    strokeWidth = if (isCrossingContinent) 2.4f else 1.0f,
                )
            }
        }
    }
}
