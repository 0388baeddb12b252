/*
 * Sets how reference-list scripts compile: unqualified calls resolve against a PathEntry receiver,
 * whose instance ReferenceListBuilder supplies at evaluation, and Encoding, Channels, Endianness
 * and Signedness need no imports.
 */
package com.bravetor.pack.audio.references

import com.bravetor.pack.audio.Main
import java.io.File
import kotlin.script.experimental.api.ScriptCompilationConfiguration
import kotlin.script.experimental.api.defaultImports
import kotlin.script.experimental.api.implicitReceivers
import kotlin.script.experimental.jvm.jvm
import kotlin.script.experimental.jvm.updateClasspath

/**
 * Script configurations, evaluating a [ReferenceListScriptTemplate] file
 */
object ReferenceListScriptConfiguration : ScriptCompilationConfiguration({
    // Provide classpath
    jvm {
        // Adds the jar or class directory holding Main to the script classpath, so scripts can
        // resolve this program's types.
        updateClasspath(listOf(File(Main::class.java.protectionDomain.codeSource.location.toURI())))
    }

    // Implicit receivers' members are accessible directly
    implicitReceivers(ReferenceListBuilder.PathEntry::class)

    // Default imports
    defaultImports(
        "com.bravetor.pack.audio.Encoding",
        "com.bravetor.pack.audio.Channels",
        "com.bravetor.pack.audio.references.ReferenceFormat.Endianness",
        "com.bravetor.pack.audio.references.ReferenceFormat.Signedness"
    )
})
