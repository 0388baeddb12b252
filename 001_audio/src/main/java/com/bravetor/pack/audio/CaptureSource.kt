/*
 * A source of audio chunks, delivered as byte arrays through a channel and stoppable on demand.
 */
package com.bravetor.pack.audio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel

public interface CaptureSource {
    public fun capture(scope: CoroutineScope): ReceiveChannel<ByteArray>
    public fun stop()
}
