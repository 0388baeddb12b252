package com.bravetor.pack.audio

import kotlin.experimental.xor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Calculate the bitwise hamming distance between two bytes.
 */
internal fun Flow<Pair<Byte, Byte>>.hammingDistances(): Flow<Int> = map { (captured, replica) ->
    (captured xor replica).toUByte().toInt().countOneBits()
}
