package com.bravetor.pack.audio

import io.ktor.server.html.PlaceholderList
import io.ktor.server.html.Template
import io.ktor.server.html.each
import io.ktor.server.html.insert

import kotlinx.css.*

import kotlinx.html.FlowContent
import kotlinx.html.HTML
import kotlinx.html.body
import kotlinx.html.div
import kotlinx.html.h1
import kotlinx.html.head
import kotlinx.html.style
import kotlinx.html.title
import kotlinx.html.unsafe

/**
 * A basic HTML template.
 */
private class Report : Template<HTML> {

    /**
     * Each call appends one placeholder to _entry, so entries render in call order.
     */
    fun entry(block: Entry.() -> Unit) {
        _entry {
            insert(Entry(), block)
        }
    }

    /**
     * Reported audio checks.
     */
    private val _entry = PlaceholderList<FlowContent, FlowContent>()

    /**
     * Reported test errors.
     */
    val error = PlaceholderList<FlowContent, FlowContent>()

    override fun HTML.apply() {
        head {
            title { +"Audio testsuite report" }
            style {
                unsafe {
                    // The stylesheet goes in raw so the quotes from QuotedString reach the CSS
                    // unescaped.
                    raw(CssBuilder().apply {
                        rule("body") {
                            fontFamily = "sans-serif"
                        }
                        rule("pre") {
                            width = 100.pct
                            border = Border(1.px, BorderStyle.solid, Color.darkGray)
                            // Blending the half-transparent grey onto white yields an opaque,
                            // lighter grey.
                            backgroundColor = Color.lightGray.withAlpha(0.5).blend(Color.white)
                        }
                        rule(".passed, .failed") {
                            padding = Padding(0.5.em)

                            rule("h2") {
                                margin = Margin(0.5.em)

                                // Shared badge shape for the heading's ::before; its text and
                                // colour come from the .passed and .failed rules below.
                                before {
                                    display = Display.inline
                                    borderRadius = 1.em
                                    margin = Margin(right = 1.em)
                                    padding = Padding(0.5.em)
                                    color = Color.white
                                    fontSize = 12.pt
                                }
                            }
                        }
                        // Adds space only between stacked results, so the first child of a
                        // container gets no top margin.
                        rule(".passed:not(:first-child), .failed:not(:first-child)") {
                            margin = Margin(top = 0.5.em)
                        }
                        rule(".passed") {
                            val color = Color.lime
                            // The same base colour gives a pale background here and a dark badge
                            // below.
                            backgroundColor = color.lighten(75).desaturate(50)

                            rule("h2::before") {
                                content = QuotedString("Passed")
                                backgroundColor = color.darken(50)
                            }
                        }
                        rule(".failed") {
                            val color = Color.red
                            backgroundColor = color.lighten(75).desaturate(50)

                            rule("h2::before") {
                                content = QuotedString("Failed")
                                backgroundColor = color.darken(50)
                            }
                        }
                    }.toString())
                }
            }
        }
        body {
            h1 { +"Audio testsuite report" }
            div {
                // All entries render before any error, in one div.
                each(_entry) {
                    insert(it)
                }
                each(error) {
                    insert(it)
                }
            }
        }
    }

}
