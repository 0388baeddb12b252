// Stand-in for Kandy's plotting DSL (Kandy is served by no registry here): a plot of a data frame's
// columns, built as a lets-plot figure.
package org.jetbrains.kotlinx.kandy.dsl

import org.jetbrains.kotlinx.dataframe.DataFrame
import org.jetbrains.kotlinx.dataframe.api.toMap
import org.jetbrains.kotlinx.kandy.ir.Plot
import org.jetbrains.kotlinx.kandy.util.color.Color
import org.jetbrains.letsPlot.letsPlot

/** Maps each category of a column to a colour. */
class CategoricalScale(val mapping: List<Pair<String, Color>>)

fun categorical(vararg mapping: Pair<String, Color>) = CategoricalScale(mapping.toList())

class ScaleContext {
    var scale: CategoricalScale? = null
}

class PlotContext(data: DataFrame<*>) {
    var figure = letsPlot(data.toMap())
}

fun DataFrame<*>.plot(block: PlotContext.() -> Unit): Plot = Plot(PlotContext(this).apply(block).figure)
