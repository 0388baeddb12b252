// Stand-in for Kandy's plot layout (Kandy is served by no registry here): size and title of the lets-plot figure.
package org.jetbrains.kotlinx.kandy.letsplot.feature

import org.jetbrains.kotlinx.kandy.dsl.PlotContext
import org.jetbrains.letsPlot.ggsize
import org.jetbrains.letsPlot.label.ggtitle

class Layout {
    var size: Pair<Int, Int>? = null
    var title: String? = null
}

fun PlotContext.layout(block: Layout.() -> Unit) {
    val layout = Layout().apply(block)
    layout.size?.let { (width, height) -> figure += ggsize(width, height) }
    layout.title?.let { figure += ggtitle(it) }
}
