// Stand-in for Kandy's SVG export (Kandy is served by no registry here), rendered by lets-plot.
package org.jetbrains.kotlinx.kandy.letsplot.export

import org.jetbrains.kotlinx.kandy.ir.Plot
import org.jetbrains.letsPlot.awt.plot.PlotSvgExport
import org.jetbrains.letsPlot.intern.toSpec

fun Plot.toSVG(): String = PlotSvgExport.buildSvgImageFromRawSpecs(figure.toSpec())
