/*
 * Receives audio bytes from one TCP client at a time and forwards them to whichever consumer
 * currently holds the capture channel. run() keeps asking SocketProvider for a Capture, which
 * reuses the open client socket or blocks accepting a new one, then reads chunks until that client
 * ends. capture() and stop() install and remove the shared channel with compare-and-set, and
 * chunks read while no channel is installed are dropped rather than buffered. Consumers receive
 * data only while run() is executing in some coroutine.
 */
package com.bravetor.pack.audio

import io.ktor.util.logging.KtorSimpleLogger
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

class TcpAudioCapture(port: Int) : CaptureSource {

    private val provider = SocketProvider(port)
    /**
     * Null means no consumer is attached; only capture() and stop() change it, and run() only
     * reads it once per chunk.
     */
    private val sendChannel = AtomicReference<Channel<ByteArray>?>(null)

    suspend fun run() {
        // use closes the server socket and any client socket when run() exits, whether by
        // cancellation or by an exception.
        provider.use {
            while (currentCoroutineContext().isActive) {
                LOGGER.info("Requesting a client socket")
                val capture = provider.captureOnCurrentSocket()
                LOGGER.info("Client socket acquired")
                while (true) {
                    // Null means the client disconnected or the read failed; the outer loop then
                    // asks the provider for a socket again.
                    val chunk = capture.read() ?: break
                    val channel = sendChannel.get()
                    if (channel != null) {
                        LOGGER.debug("Captured {} bytes", chunk.size)
                        // If stop() swaps the channel out after the get above, the old channel is
                        // closed and this chunk is discarded, as is a chunk for a channel that a
                        // failed test cancelled; only a cancellation of run() itself ends the loop.
                        try {
                            // The channel is a rendezvous channel, so this suspends until the
                            // consumer receives, and a slow consumer holds back further socket
                            // reads.
                            channel.send(chunk)
                        } catch (e: ClosedSendChannelException) {
                            LOGGER.debug("Discarding {} bytes", chunk.size)
                        } catch (e: CancellationException) {
                            currentCoroutineContext().ensureActive()
                            LOGGER.debug("Discarding {} bytes", chunk.size)
                        }
                    } else {
                        LOGGER.debug("Discarding {} bytes", chunk.size)
                    }
                    LOGGER.debug("Read {} bytes", chunk.size)
                }
                LOGGER.debug("The current capture ended")
            }
        }
    }

    override fun capture(scope: CoroutineScope): ReceiveChannel<ByteArray> {
        LOGGER.info("Starting TCP audio capture")
        while (true) {
            val current = sendChannel.get()
            // Throws IllegalStateException when a capture is active; the loop repeats only when
            // another thread changed the reference between get and compareAndSet.
            check(current == null) {
                "A capture is already running"
            }

            val channel = Channel<ByteArray>()
            if (sendChannel.compareAndSet(current, channel)) {
                return channel
            }
        }
    }

    override fun stop() {
        LOGGER.info("Stopping TCP audio capture")
        while (true) {
            val current = sendChannel.get()
            check(current != null) {
                "No capture is currently running"
            }

            // Closing before clearing makes later sends on this channel fail with
            // ClosedSendChannelException, which run() treats as a discarded chunk.
            current.close()
            if (sendChannel.compareAndSet(current, null)) {
                return
            }
        }
    }

    /**
     * Owns the listening socket and the latest client socket, so at most one client is read at a
     * time.
     */
    class SocketProvider(private val serverSocket: ServerSocket) : AutoCloseable {

        private val clientSocket = AtomicReference<Socket?>(null)

        constructor(port: Int) : this(ServerSocket(port))

        init {
            LOGGER.info("Initializing the socket provider")
        }

        // Reuses the current client socket while it is open, otherwise waits for a new connection.
        fun captureOnCurrentSocket(): Capture {
            while (true) {
                val current = clientSocket.get()
                val socket = current
                    ?.takeIf { !it.isClosed }
                    ?: run {
                        LOGGER.info("Waiting for TCP audio connection on port {}", serverSocket.localPort)
                        // accept() blocks the calling thread, not just the coroutine, until a
                        // client connects.
                        val accepted = serverSocket.accept()
                        LOGGER.info("TCP audio client connected: {}", accepted.remoteSocketAddress)
                        accepted
                    }

                if (clientSocket.compareAndSet(current, socket)) {
                    return Capture(socket)
                }
            }
        }

        override fun close() {
            LOGGER.info("Closing the socket provider")
            while (true) {
                // Each socket seen is closed before the reference is cleared, so a retry never
                // leaves an earlier one open.
                val socket = clientSocket.get()
                socket?.close()

                if (clientSocket.compareAndSet(socket, null)) {
                    break
                }
            }

            serverSocket.close()
        }
    }

    class Capture(private val socket: Socket) {

        fun read(): ByteArray? {
            // A blocking read returns 1 to 8192 bytes or -1, so if 300 bytes are available the
            // caller gets a new 300-byte array.
            val buffer = ByteArray(8192)
            val read = try {
                socket.getInputStream().read(buffer)
            } catch (e: IOException) {
                // An IOException is handled like end of stream, so the socket is closed below.
                LOGGER.info("TCP audio capture failed", e)
                -1
            }

            return if (read < 0) {
                LOGGER.info("TCP audio capture ended")
                // Closing marks the socket closed, so the next captureOnCurrentSocket call waits
                // for a new client instead of reusing it.
                socket.close()
                null
            } else {
                buffer.copyOfRange(0, read)
            }
        }
    }

    private companion object {
        val LOGGER = KtorSimpleLogger(TcpAudioCapture::class.qualifiedName!!)
    }
}
