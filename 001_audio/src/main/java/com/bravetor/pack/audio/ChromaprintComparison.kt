/*
 * Awaits four deferred byte flows, one captured and one reference for each channel, and compares
 * them bit by bit using Hamming distance. Each captured channel is measured against both reference
 * channels. The straight pairing and the crossed pairing each give a ratio of differing bits to
 * compared bits. A swap is reported when the crossed ratio is low and the straight one is higher,
 * while the report always carries the straight pairing's totals.
 */
package com.bravetor.pack.audio

import kotlin.experimental.xor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList

/**
 * Compares the captured chromaprints with the reference chromaprints.
 */
class ChromaprintComparison(
    private val capturedChromaprintLeft: Deferred<Flow<Byte>>,
    private val capturedChromaprintRight: Deferred<Flow<Byte>>,
    private val referenceChromaprintLeft: Deferred<Flow<Byte>>,
    private val referenceChromaprintRight: Deferred<Flow<Byte>>,
) {

    /**
     * Computes the [AnalysisReport.Chromaprint].
     * @param scope coroutine scope
     * @return comparison result
     */
    suspend operator fun invoke(scope: CoroutineScope): AnalysisReport.Chromaprint {
        // Each flow is collected fully into a list because every list is compared twice, once
        // against each reference channel.
        val capturedChromaprintLeftList = capturedChromaprintLeft.await().toList()
        val capturedChromaprintRightList = capturedChromaprintRight.await().toList()
        val referenceChromaprintLeftList = referenceChromaprintLeft.await().toList()
        val referenceChromaprintRightList = referenceChromaprintRight.await().toList()

        LOGGER.debug("Captured left chromaprint size = {}", capturedChromaprintLeftList.size)
        LOGGER.debug("Captured right chromaprint size = {}", capturedChromaprintRightList.size)

        val (identicalDistanceLeftLeft, identicalLengthLeftLeft) =
            hammingDistanceAndLength(capturedChromaprintLeftList, referenceChromaprintLeftList)
        val (identicalDistanceRightRight, identicalLengthRightRight) =
            hammingDistanceAndLength(capturedChromaprintRightList, referenceChromaprintRightList)
        val (swappedDistanceLeftRight, swappedLengthLeftRight) =
            hammingDistanceAndLength(capturedChromaprintLeftList, referenceChromaprintRightList)
        val (swappedDistanceRightLeft, swappedLengthRightLeft) =
            hammingDistanceAndLength(capturedChromaprintRightList, referenceChromaprintLeftList)

        // Ratio of differing bits to compared bits; if all four lists are empty this is 0/0, which
        // is NaN, and the range test below then yields false.
        val identicalRatio =
            (identicalDistanceLeftLeft + identicalDistanceRightRight).toDouble() /
                    (identicalLengthLeftLeft + identicalLengthRightRight).toDouble()

        val swappedRatio =
            (swappedDistanceLeftRight + swappedDistanceRightLeft).toDouble() /
                    (swappedLengthLeftRight + swappedLengthRightLeft).toDouble()

        // Swapped when swappedRatio <= 0.25 < identicalRatio
        val channelsSwapped = .25 in swappedRatio..<identicalRatio

        // The reported totals come from the straight pairing even when a channel swap is detected.
        val distance = identicalDistanceLeftLeft + identicalDistanceRightRight
        val length = identicalLengthLeftLeft + identicalLengthRightRight

        if (channelsSwapped) {
            LOGGER.info("Channel swap detected.")
        }

        return AnalysisReport.Chromaprint(
            distance = distance,
            length = length,
            channelSwapDetected = channelsSwapped,
        )
    }

    /**
     * Computes the hamming distance between two [List]s of [Byte]s.
     * @param a first [List]
     * @param b second [List]
     * @return distance and compared length, both in bits
     */
    private suspend fun hammingDistanceAndLength(a: List<Byte>, b: List<Byte>): Pair<Long, Long> {
        var totalDistance = 0L
        var totalLength = 0L

        // Pairs run to the length of the longer list; a missing byte on the shorter side counts as
        // zero, so any extra bytes add their set bits to the distance. Example: 0x0F against 0x03
        // XORs to 0x0C, which adds 2 to the distance and 8 to the length.
        a.asFlow().zipLongest(b.asFlow())
            .map { (left, right) -> (left ?: 0.toByte()) xor (right ?: 0.toByte()) }
            .map { it.countOneBits() }
            .collect {
                totalDistance += it
                // Every pair, padded or not, adds 8 bits, so the length is eight times the longer
                // list's size.
                totalLength += 8
            }

        return Pair(totalDistance, totalLength)
    }
}
