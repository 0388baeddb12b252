package com.bravetor.pack.audio

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

/**
 * Converts a [ByteArray] to a [Flow] of [Byte]s.
 */
class ChromaprintBytesToFlow {

    /**
     * Converts the given [ByteArray] into a [Flow] of [Byte]s.
     * @param bytes bytes to convert
     * @return converted [Flow] of [Byte]s
     */
    suspend operator fun invoke(bytes: ByteArray): Flow<Byte> =
        bytes.asSequence().asFlow()
}
