package com.bravetor.pack.audio.references

import com.bravetor.pack.audio.Channels
import com.bravetor.pack.audio.Encoding
import io.ktor.util.logging.KtorSimpleLogger
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.script.experimental.api.ResultValue
import kotlin.script.experimental.api.ScriptEvaluationConfiguration
import kotlin.script.experimental.api.implicitReceivers
import kotlin.script.experimental.api.valueOrThrow
import kotlin.script.experimental.host.toScriptSource
import kotlin.script.experimental.jvmhost.BasicJvmScriptingHost
import org.slf4j.Logger

/**
 * Builds the reference list from the given script
 *
 * @param basePath The base path to all sources
 */
class ReferenceListBuilder(val basePath: Path) {

    /**
     * Read list of references from a script file
     *
     * @param script The script file
     *
     * @return Reference list
     */
    fun fromScript(script: Path): Map<Path, ReferenceFormat> {
        // The root entry starts from a default format, with all fields null and not excluded, and
        // the script mutates it as its implicit receiver.
        val pathEntry = PathEntry(basePath)
        // valueOrThrow rethrows compile errors, and an error the script throws while it runs is
        // rethrown from its return value, so a broken script yields no list at all.
        BasicJvmScriptingHost().eval(script.toFile().toScriptSource(), ReferenceListScriptConfiguration, ScriptEvaluationConfiguration {
            implicitReceivers(pathEntry)
        }).valueOrThrow().returnValue.let { if (it is ResultValue.Error) throw it.error }
        // allReferences also yields the root and matched directories; isRegularFile drops them,
        // and the kept paths become relative to basePath.
        return pathEntry
            .allReferences
            .filter { (path, format) ->
                path.isRegularFile() && !format.excluded
            }
            .map { (path, format) ->
                basePath.relativize(path) to format
            }
            .onEach { LOGGER.info("Reference located: $it") }
            .toMap()
    }

    /**
     * Path entry of the reference list script configuration, receiving globbing instructions
     */
    class PathEntry(
        /**
         * Current path
         */
        val path: Path, private var format: ReferenceFormat = ReferenceFormat()
    ) {

        /**
         * List of entries, unsorted
         */
        private val entries = mutableSetOf<PathEntry>()

        /**
         * Glob files of this path
         */
        operator fun String.invoke(block: PathEntry.() -> Unit) {
            // The glob matches only direct children. A child matched again is reused, so its
            // settings accumulate. A new child copies the parent's current format, so later parent
            // settings do not reach it.
            path.listDirectoryEntries(this).forEach { subpath ->
                block.invoke(entries.firstOrNull { it.path == subpath } ?: PathEntry(subpath, format).also { entries += it })
            }
        }

        /**
         * Sets the resolved [Encoding] of the references
         */
        fun encoding(encoding: Encoding) {
            // The format is immutable; each setter swaps in a copy that only children created
            // afterwards inherit.
            format = format.copy(encoding = encoding)
        }

        /**
         * Sets the [sampleRate] of the references
         */
        fun sampleRate(rate: Int) {
            format = format.copy(sampleRate = rate)
        }

        /**
         * Sets the [bitDepth] of the references
         */
        fun bitDepth(depth: Int) {
            format = format.copy(bitDepth = depth)
        }

        /**
         * Sets the [channels] of the references
         */
        fun channels(channels: Channels) {
            format = format.copy(channels = channels)
        }

        /**
         * Sets the [endianness] of the references
         */
        fun endianness(endianness: ReferenceFormat.Endianness) {
            format = format.copy(endianness = endianness)
        }

        /**
         * Sets the [signedness] of the references
         */
        fun signedness(signedness: ReferenceFormat.Signedness) {
            format = format.copy(signedness = signedness)
        }

        /**
         * Excludes the reference from the list
         */
        fun exclude() {
            format = format.copy(excluded = true)
        }

        /**
         * Includes the reference in the list
         */
        fun include() {
            format = format.copy(excluded = false)
        }

        /**
         * Recursively get all nested references
         */
        internal val allReferences: Sequence<Pair<Path, ReferenceFormat>>
            get() = sequence {
                // Pre-order: each entry comes before its children.
                yield(path to format)
                entries.forEach { yieldAll(it.allReferences) }
            }

    }

    companion object {
        val LOGGER: Logger = KtorSimpleLogger(ReferenceListBuilder::class.qualifiedName!!)
    }
}
