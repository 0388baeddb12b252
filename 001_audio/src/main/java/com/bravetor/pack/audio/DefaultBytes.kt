package com.bravetor.pack.audio

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * For each missed byte, substitute a byte of 0
 */
internal fun Flow<Pair<Byte?, Byte?>>.withDefaultBytes() = map { (captured, replica) ->
    (captured ?: 0) to (replica ?: 0)
}
