/*
 * Defines the serializable analysis report, named AnalysisReport when encoded, which pairs a
 * reference with a chromaprint comparison and an overall pass flag.
 */
package com.bravetor.pack.audio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("AnalysisReport")
data class AnalysisReportSurrogate(
    val reference: String,
    val chromaprint: Chromaprint,
    val passed: Boolean,
) {
    @Serializable
    data class Chromaprint(
        val distance: Long,
        val length: Long,
        val ratio: Double,
        val passed: Boolean,
        val channelSwapDetected: Boolean,
    ) {
        init {
            // Construction or decoding throws IllegalArgumentException when distance exceeds
            // length; equal values are accepted.
            require(distance <= length)
        }
    }
}
