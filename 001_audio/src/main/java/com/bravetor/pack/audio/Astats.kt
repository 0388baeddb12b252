package com.bravetor.pack.audio

import kotlinx.coroutines.flow.FlowCollector

/**
 * Consumes the raw log outputted by the `astats` ffmpeg filter
 */
class Astats : FlowCollector<String> {

    /**
     * The list of statistics, per channel, and Overall
     */
    private val _stats = mutableMapOf<String, MutableMap<String, String>>()

    /**
     * The current channel whose properties are put in the [_stats] map
     */
    var currentChannel: String? = null
    override suspend fun emit(value: String) {
        // Lines without the astats prefix are dropped; a line with no ": value" part still
        // matches, with v as an empty string.
        val groups = REGEX.matchEntire(value)?.groupValues ?: return
        val k = groups[1]
        val v = groups[2]

        if (k == "Channel") {
            currentChannel = v
            // A repeated channel header replaces that channel's map, discarding values collected
            // earlier.
            _stats[v] = mutableMapOf()
        } else if (k == "Overall") {
            currentChannel = OVERALL
            _stats[OVERALL] = mutableMapOf()
        } else {
            // Might be null at this point, in this case just ignore the message
            _stats[currentChannel ?: return]!![k] = v
        }
    }

    companion object {
        val REGEX = """^\[Parsed_astats_0 @ .*?\] (.*?)(?:: ([^:]+?))?$""".toRegex()
        val OVERALL = "OVERALL"
    }

    /**
     * Return the parsed stats.
     *
     * Returned structure:
     * { channel: String -> properties: Map<key: String, value: String> }
     */
    val stats: Map<String, Map<String, String>>
        get() {
            // Inner maps are copied, so later emits do not change the returned snapshot.
            return _stats.asSequence().associate { (k, v) -> k to v.toMap() }
        }
}
