/*
 * Marks files ending in references.kts as reference-list scripts compiled with
 * ReferenceListScriptConfiguration.
 */
package com.bravetor.pack.audio.references

import kotlin.script.experimental.annotations.KotlinScript

/**
 * Reference list script template
 */
@KotlinScript(
    fileExtension = "references.kts",
    compilationConfiguration = ReferenceListScriptConfiguration::class
)
interface ReferenceListScriptTemplate
