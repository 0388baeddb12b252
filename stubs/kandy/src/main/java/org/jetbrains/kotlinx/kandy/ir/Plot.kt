// Stand-in for Kandy's plot model (Kandy is served by no registry here): the lets-plot figure the DSL built.
package org.jetbrains.kotlinx.kandy.ir

class Plot(val figure: org.jetbrains.letsPlot.intern.Plot)
