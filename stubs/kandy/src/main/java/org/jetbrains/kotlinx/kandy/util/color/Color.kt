// Stand-in for Kandy's Color (Kandy is served by no registry here): the named colours the report uses.
package org.jetbrains.kotlinx.kandy.util.color

class Color private constructor(val hex: String) {
    companion object {
        val GREEN = Color("#008000")
        val LIGHT_GREEN = Color("#90ee90")
        val BLUE = Color("#0000ff")
        val LIGHT_BLUE = Color("#add8e6")
    }
}
