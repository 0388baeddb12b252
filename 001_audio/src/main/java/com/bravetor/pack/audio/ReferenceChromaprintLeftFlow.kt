/*
 * Wraps a byte array as a cold flow emitting each byte in order.
 */
package com.bravetor.pack.audio

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

class ReferenceChromaprintLeftFlow {
    suspend operator fun invoke(bytes: ByteArray): Flow<Byte> = bytes.asSequence().asFlow()
}
