/*
 * Holds a reference path with chromaprint distance and length; the report passes when distance
 * divided by length is at most 0.25.
 */
package com.bravetor.pack.audio

import java.nio.file.Path
import kotlinx.serialization.Serializable

@Serializable(with = AnalysisReportSerializer::class)
data class AnalysisReport(val reference: Path, val chromaprint: Chromaprint) {
	@Serializable
	data class Chromaprint(
		val distance: Long,
		val length: Long,
		val channelSwapDetected: Boolean = false
	) {
		init {
			// Zero length with zero distance passes this check but gives a NaN ratio, so passed is
			// false.
			require(distance <= length)
		}

		val ratio get() = distance.toDouble() / length
		val passed get() = ratio <= THRESHOLD

		companion object {
			const val THRESHOLD = 0.25
		}
	}

	val passed get() = chromaprint.passed
}
