/*
 * Converts AnalysisReport to and from a surrogate through kotlinx.serialization. Encoding writes
 * the absolute path plus derived ratio and passed flags, and decoding rebuilds the report from
 * path, distance, length and swap flag.
 */
package com.bravetor.pack.audio

import java.nio.file.Paths
import kotlin.io.path.absolutePathString
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class AnalysisReportSerializer : KSerializer<AnalysisReport> {
	/**
	 * Reuses the surrogate's structure under the report's class name, so formats see the
	 * surrogate's fields.
	 */
	override val descriptor = SerialDescriptor(
		AnalysisReport::class.qualifiedName!!,
		AnalysisReportSurrogate.serializer().descriptor
	)

	override fun serialize(encoder: Encoder, value: AnalysisReport) {
		// Both passed flags become false when a channel swap was detected, unlike
		// AnalysisReport.passed, which ignores the swap.
		val surrogate = AnalysisReportSurrogate(
			reference = value.reference.absolutePathString(),
			chromaprint = AnalysisReportSurrogate.Chromaprint(
				distance = value.chromaprint.distance,
				length = value.chromaprint.length,
				ratio = value.chromaprint.ratio,
				passed = value.chromaprint.passed && !value.chromaprint.channelSwapDetected,
				channelSwapDetected = value.chromaprint.channelSwapDetected
			),
			passed = value.passed && !value.chromaprint.channelSwapDetected
		)
		encoder.encodeSerializableValue(AnalysisReportSurrogate.serializer(), surrogate)
	}

	override fun deserialize(decoder: Decoder): AnalysisReport {
		val surrogate = decoder.decodeSerializableValue(AnalysisReportSurrogate.serializer())
		// The stored ratio and passed values are dropped and recomputed, and the Chromaprint init
		// check rejects a distance above length.
		return AnalysisReport(
			reference = Paths.get(surrogate.reference),
			chromaprint = AnalysisReport.Chromaprint(
				distance = surrogate.chromaprint.distance,
				length = surrogate.chromaprint.length,
				channelSwapDetected = surrogate.chromaprint.channelSwapDetected
			)
		)
	}
}
