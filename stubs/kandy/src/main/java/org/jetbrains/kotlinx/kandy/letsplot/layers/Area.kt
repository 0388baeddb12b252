// Stand-in for Kandy's area layer (Kandy is served by no registry here), drawn as a lets-plot geomArea.
package org.jetbrains.kotlinx.kandy.letsplot.layers

import org.jetbrains.kotlinx.kandy.dsl.CategoricalScale
import org.jetbrains.kotlinx.kandy.dsl.PlotContext
import org.jetbrains.kotlinx.kandy.dsl.ScaleContext
import org.jetbrains.letsPlot.geom.geomArea
import org.jetbrains.letsPlot.pos.positionIdentity
import org.jetbrains.letsPlot.scale.scaleColorManual
import org.jetbrains.letsPlot.scale.scaleFillManual

class AreaContext {
    var alpha: Double? = null
    internal var x: String? = null
    internal var y: String? = null
    internal var fill: Pair<String, CategoricalScale?>? = null
    internal var color: Pair<String, CategoricalScale?>? = null

    fun x(column: String) {
        x = column
    }

    fun y(column: String) {
        y = column
    }

    fun fillColor(column: String, block: ScaleContext.() -> Unit) {
        fill = column to ScaleContext().apply(block).scale
    }

    val borderLine = BorderLine()

    inner class BorderLine {
        fun color(column: String, block: ScaleContext.() -> Unit) {
            color = column to ScaleContext().apply(block).scale
        }
    }
}

fun PlotContext.area(block: AreaContext.() -> Unit) {
    val area = AreaContext().apply(block)
    // Series overlap instead of stacking.
    figure += geomArea(alpha = area.alpha, position = positionIdentity) {
        x = area.x
        y = area.y
        fill = area.fill?.first
        color = area.color?.first
    }
    area.fill?.second?.let { scale ->
        figure += scaleFillManual(values = scale.mapping.map { it.second.hex }, limits = scale.mapping.map { it.first })
    }
    area.color?.second?.let { scale ->
        figure += scaleColorManual(values = scale.mapping.map { it.second.hex }, limits = scale.mapping.map { it.first })
    }
}
