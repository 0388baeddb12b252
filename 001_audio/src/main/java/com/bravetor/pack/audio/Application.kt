/*
 * Declares shared top-level state and starts the program by passing the arguments to Main.
 */
package com.bravetor.pack.audio

import com.bravetor.pack.audio.references.ReferenceProvider

internal val REFERENCES_URL_PATH = "/static"

lateinit var referenceProvider: ReferenceProvider

fun main(args: Array<String>) = Main().main(args)
