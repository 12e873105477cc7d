package update

import java.net.ConnectException
import java.net.URI
import java.net.UnknownHostException
import java.net.http.HttpClient
import java.net.http.HttpConnectTimeoutException
import java.net.http.WebSocket
import java.net.http.WebSocketHandshakeException
import java.nio.ByteBuffer
import java.util.Base64
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CompletionException
import java.util.concurrent.CompletionStage
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import javax.net.ssl.SSLException

import kotlin.concurrent.thread

import org.slf4j.LoggerFactory

/**
 * Holds this node's connection to its Burrow: connects over WebSocket, checks the
 * Burrow's signed hello, then verifies every instruction and signs every answer.
 *
 * [run] owns the reconnect loop: classify the latest [ConnectionState], take the
 * matching [Backoff] delay, report it, wait it out (in slices, so [stop] stays
 * prompt), reconnect. A ping runs on every live connection so a connection that
 * has gone silent gets detected instead of sitting open.
 */
class BurrowLink(
    private val identity: NodeIdentity,
    private val signingKey: ByteArray,
    private val instructions: NodeInstructions = NodeInstructions(),
    private val backoff: Backoff = Backoff(),
    private val clock: () -> Long = System::currentTimeMillis,
    private val httpClient: HttpClient = TlsClients.newClient(identity.mode, identity.pin),
    version: String = VersionInfo.version ?: "dev",
) {

    private val logger = LoggerFactory.getLogger(BurrowLink::class.java)

    /** The Burrow's public key for this node, used to verify what it sends. */
    private val burrowKey: ByteArray = Base64.getDecoder().decode(identity.burrowKey)

    /**
     * Only the leading "http" is replaced, so http becomes ws and https becomes wss. Trailing
     * slashes are trimmed so the path keeps a single slash.
     */
    private val uri: URI = URI.create(
        identity.url.trimEnd('/').replaceFirst(Regex("^http"), "ws") + NodeProtocol.CONNECT_PATH
    )

    private val clientId: String = NodeProtocol.userAgent(version)

    @Volatile private var started = false
    @Volatile private var stopRequested = false

    /**
     * Starts the reconnect loop on a daemon thread; later calls do nothing.
     */
    fun start() {
        if (started) return
        started = true
        // A daemon thread, so this loop never keeps the JVM running.
        thread(name = "ratel-node-link", isDaemon = true) { run() }
    }

    /**
     * Stop reconnecting; a live connection is closed at its next poll.
     */
    fun stop() {
        stopRequested = true
    }

    private fun run() {
        var failures = 0
        var trustReset = false
        while (!stopRequested) {
            // Whatever connect returns or throws becomes one state, so the loop keeps running.
            val state = try {
                connect()
            } catch (e: Throwable) {
                // connect's failure paths classify themselves; this catches
                // anything that escaped them.
                ConnectionState.Lost(e.message ?: e.javaClass.simpleName)
            }
            // A greeted connection resets the count, so backoff only grows across attempts that
            // never got a hello.
            failures = if (state.greeted) 0 else failures + 1
            // After a greeted connection, a later 4404 may reset trust once more.
            if (state.greeted) trustReset = false
            // The Burrow no longer knows this node: take its SSH trust back off
            // the host, once until the next greeted connection.
            if (!trustReset &&
                (state as? ConnectionState.Closed)?.code == NodeProtocol.CloseCodes.UNKNOWN_NODE) {
                trustReset = true
                runCatching { instructions.resetTrust() }
                    .onFailure { logger.warn("Couldn't take this node's SSH trust back off its host: {}", it.message) }
            }

            val delay = backoff.delayFor(state, failures)
            reportStatus(state, delay)
            waitBeforeRetry(delay)
        }
    }

    // -- the connection --

    /** Connect once and serve the connection until it ends. */
    fun connect(): ConnectionState {
        // The nonce identifies this connection. The hello and every instruction must carry it
        // back.
        val nonce = NodeProtocol.generateNonce()
        val timestamp = clock()
        // The headers below carry the same node id, timestamp, nonce and client id that this
        // signature covers.
        val signature = KeyGenerator.sign(
            signingKey,
            NodeProtocol.signPayload(identity.nodeId, timestamp, nonce, clientId),
        )

        val frames = LinkedBlockingQueue<Frame>()
        val listener = FrameListener(frames)
        val connecting = httpClient.newWebSocketBuilder()
            .header(NodeProtocol.NODE_HEADER, identity.nodeId)
            .header(NodeProtocol.TIMESTAMP_HEADER, timestamp.toString())
            .header(NodeProtocol.NONCE_HEADER, nonce)
            .header(NodeProtocol.CLIENT_HEADER, clientId)
            .header("X-Ratel-Node-Signature", Base64.getEncoder().encodeToString(signature))
            .buildAsync(uri, listener)

        val socket = try {
            connecting.get(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (e: TimeoutException) {
            // Abort the socket if the handshake completes after all, so the late
            // connection isn't left open.
            connecting.thenAccept(WebSocket::abort)
            return ConnectionState.Unreachable(
                "it didn't take the connection within $CONNECT_TIMEOUT_SECONDS seconds")
        } catch (e: Exception) {
            return ConnectionState.Unreachable(describeFailure(e))
        }

        return Session(socket, nonce, frames, listener).runSession()
    }

    private fun reportStatus(state: ConnectionState, delayMillis: Long) {
        val (message, alerting) = when (state) {
            is ConnectionState.Unreachable ->
                "Can't reach your Burrow at ${identity.url}: ${state.reason}" to true
            is ConnectionState.Lost ->
                "The connection to your Burrow ended: ${state.reason}" to !state.greeted
            is ConnectionState.Protocol ->
                "Your Burrow at ${identity.url} sent a frame that didn't check out " +
                    "(${state.problem}), so the connection was closed and nothing in it was used" to true
            is ConnectionState.Closed -> when (state.code) {
                NodeProtocol.CloseCodes.REQUEST_REFUSED -> "Your Burrow didn't accept this node's connection request. " +
                    "If this machine's clock is wrong, correct it" to true
                NodeProtocol.CloseCodes.NODE_DISABLED -> "This node is disabled in your Burrow, so it isn't connected. " +
                    "It connects once it's enabled there" to true
                NodeProtocol.CloseCodes.UNKNOWN_NODE -> "Your Burrow doesn't know this node: it was removed there" to true
                NodeProtocol.CloseCodes.REPLACED -> "Another connection with this node's identity took over from this one. " +
                    "If this node's data folder was copied to another machine, " +
                    "that copy is using this node's key" to true
                else -> "Your Burrow closed the connection" to !state.greeted
            }
        }
        val line = "$message. Trying again in ${describeDelay(delayMillis)}."
        // Only a change is logged above debug, so a Burrow that stays down
        // doesn't repeat the same line.
        if (message == lastStatus) {
            logger.debug(line)
        } else {
            if (alerting) logger.warn(line) else logger.info(line)
        }
        lastStatus = message
    }

    /** Last status the reconnect loop reported, to deduplicate identical lines. */
    private var lastStatus: String? = null

    private fun describeFailure(e: Exception): String {
        var cause: Throwable = e
        // Unwraps executor wrappers down to the real cause and stops at a wrapper that has none.
        while (cause is ExecutionException || cause is CompletionException) {
            cause = cause.cause ?: break
        }
        return when (cause) {
            is WebSocketHandshakeException ->
                "it answered ${cause.response.statusCode()} instead of taking the connection"
            is HttpConnectTimeoutException ->
                "nothing answered within ${TlsClients.connectTimeout.seconds} seconds"
            is ConnectException -> "nothing is taking connections there"
            is UnknownHostException -> "${uri.host} doesn't resolve"
            is SSLException -> "the TLS handshake failed: " +
                (cause.message?.takeIf { it.isNotBlank() } ?: cause.javaClass.simpleName)
            else -> cause.message?.takeIf { it.isNotBlank() } ?: cause.javaClass.simpleName
        }
    }

    private fun describeDelay(millis: Long): String {
        // Rounds to the nearest second with at least 1. For example, 1499 ms gives 1 second, 1500
        // ms gives 2 seconds, and 0 gives 1 second.
        val seconds = maxOf(1L, (millis + 500) / 1000)
        return when {
            seconds == 1L -> "1 second"
            seconds < 120 -> "$seconds seconds"
            else -> "${seconds / 60} minutes"
        }
    }

    /** Wait out [millis], in slices, so [stop] stays prompt. */
    private fun waitBeforeRetry(millis: Long) {
        // A delay of 0 skips sleeping entirely, because the clock is already at until.
        val until = clock() + millis
        while (!stopRequested && clock() < until) {
            // Each sleep is between 1 ms and one poll interval, so stop is noticed within about a
            // second.
            Thread.sleep(minOf(POLL_INTERVAL_MILLIS, maxOf(1L, until - clock())))
        }
    }

    /**
     * One connection, from the Burrow's hello to its close. Owns the socket until
     * it ends. The first frame must be the Burrow's hello and every frame after it
     * is an instruction. Any frame that fails a check closes the connection at once.
     */
    private inner class Session(
        private val socket: WebSocket,
        private val nonce: String,
        private val frames: BlockingQueue<Frame>,
        private val listener: FrameListener,
    ) {
        /**
         * Null until a verified hello for this node and connection arrives. Every frame before
         * that is treated as the hello.
         */
        private var hello: Hello? = null
        private var lastSeq = 0L
        private var replySeq = 0L
        /**
         * Starting at connect time puts the first ping about 30 seconds into the session.
         */
        private var lastPingSent = clock()

        fun runSession(): ConnectionState {
            try {
                while (!stopRequested) {
                    // The one-second poll is what lets stop, the silence check and the ping run
                    // while no frames arrive.
                    val frame = frames.poll(POLL_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
                    val now = clock()
                    if (frame == null) {
                        // Nothing heard for too long means the connection is gone;
                        // otherwise keep it alive with a ping.
                        if (now - listener.lastActivity > SILENCE_LIMIT_MILLIS) {
                            return ConnectionState.Lost(
                                "nothing heard from the Burrow in ${SILENCE_LIMIT_MILLIS / 1000} seconds", greeted = hello != null)
                        }
                        if (now - lastPingSent >= PING_INTERVAL_MILLIS) {
                            lastPingSent = now
                            // A failed ping is ignored. If the connection is really gone, the
                            // silence check catches it.
                            runCatching { socket.sendPing(ByteBuffer.wrap(PING_DATA)) }
                        }
                        continue
                    }
                    when (frame) {
                        is Frame.TextFrame -> handleFrame(frame.text)?.let {
                            // The close is best-effort: it waits up to 15 seconds and ignores
                            // failure, and the finally aborts the socket anyway.
                            runCatching { socket.sendClose(NodeProtocol.CloseCodes.PROTOCOL_ERROR, "protocol error").get(CLOSE_TIMEOUT_SECONDS, TimeUnit.SECONDS) }
                            // greeted records whether a hello was accepted. run resets failures on
                            // it and reportStatus picks the log level from it.
                            return ConnectionState.Protocol(it, greeted = hello != null)
                        }
                        is Frame.Binary -> {
                            runCatching { socket.sendClose(NodeProtocol.CloseCodes.PROTOCOL_ERROR, "protocol error").get(CLOSE_TIMEOUT_SECONDS, TimeUnit.SECONDS) }
                            return ConnectionState.Protocol(
                                "it sent a binary frame", greeted = hello != null)
                        }
                        is Frame.CloseFrame -> return ConnectionState.Closed(
                            frame.code, greeted = hello != null)
                        is Frame.ErrorFrame -> return ConnectionState.Lost(
                            frame.message, greeted = hello != null)
                    }
                }
                // Reached only when stop was requested while the connection was open.
                runCatching { socket.sendClose(WebSocket.NORMAL_CLOSURE, "stopping").get(CLOSE_TIMEOUT_SECONDS, TimeUnit.SECONDS) }
                return ConnectionState.Lost("the node stopped", greeted = hello != null)
            } finally {
                // This runs on every return and on any exception. It aborts any socket whose input
                // is still open, so the socket never outlives its session.
                if (!socket.isInputClosed) socket.abort()
            }
        }

        /**
         * Handle one text frame. Returns null when it checked out, or the reason
         * it didn't, after which the connection is closed.
         */
        private fun handleFrame(text: String): String? {
            val signed = runCatching { NodeCodec.json.decodeFromString(SignedFrame.serializer(), text) }.getOrNull()
                ?: return "it isn't a signed frame"
            val signature = runCatching { Base64.getDecoder().decode(signed.sig) }.getOrNull()
                ?: return "its signature isn't base64"
            // The signature covers these exact UTF-8 bytes of the body string, so the body is only
            // parsed after it verifies.
            val body = signed.body.toByteArray(Charsets.UTF_8)

            val greeting = hello
            if (greeting == null) {
                // The first frame must be the Burrow's hello, signed by the
                // Burrow's key for this node; anything else closes the connection
                // before any of it is used.
                if (!KeyGenerator.verify(burrowKey, NodeCodec.prefixed(NodeProtocol.HELLO_PREFIX, body), signature)) {
                    return "its hello isn't signed by the Burrow's key for this node"
                }
                val parsed = runCatching { NodeCodec.json.decodeFromString(Hello.serializer(), signed.body) }.getOrNull()
                    ?: return "its hello isn't one"
                if (parsed.nodeId != identity.nodeId) return "its hello is for another node"
                // The hello must echo the nonce this node signed at connect, which ties it to this
                // connection and no earlier one.
                if (parsed.connection != nonce) return "its hello is for another connection"
                hello = parsed
                // Clearing this makes the first status after a greeted connection log at info or
                // warn, even if the message is unchanged.
                lastStatus = null
                if (parsed.approved) {
                    logger.info("Connected to {} as {}", parsed.burrowName, identity.name)
                } else {
                    logger.info(
                        "Connected to {} as {}, waiting for a member to approve this node there",
                        parsed.burrowName, identity.name)
                }
                return null
            }

            // Each frame kind is verified with its own prefix, so a signature made for a hello is
            // checked differently from one made for an instruction.
            if (!KeyGenerator.verify(burrowKey, NodeCodec.prefixed(NodeProtocol.INSTRUCTION_PREFIX, body), signature)) {
                return "an instruction isn't signed by the Burrow's key for this node"
            }
            val instruction = runCatching { NodeCodec.json.decodeFromString(Instruction.serializer(), signed.body) }.getOrNull()
                ?: return "an instruction isn't one"
            if (instruction.connection != nonce) return "an instruction is for another connection"
            // Sequence numbers must run 1, 2, 3… with no gap or repeat, so a replayed or reordered
            // instruction closes the connection. lastSeq advances before the handler runs, so an
            // instruction that fails still uses up its number.
            if (instruction.seq != lastSeq + 1) return "an instruction is out of sequence"
            lastSeq = instruction.seq
            handleInstruction(instruction)
            return null
        }

        private fun handleInstruction(instruction: Instruction) {
            // An unsupported type is only logged here. It still goes to execute, whose result
            // becomes the answer.
            if (!instructions.isSupported(instruction.type)) {
                logger.warn(
                    "Your Burrow sent an instruction this node doesn't have ({}); it was told so, and nothing ran",
                    instruction.type)
            }
            // A handler defect that escapes execute would otherwise kill this
            // session's thread and drop a live connection; contain it here and
            // answer the instruction as it failed.
            val result = try {
                instructions.execute(instruction.type, instruction.data)
            } catch (e: Throwable) {
                NodeInstructions.InstructionResult.Failed(
                    "It failed on this node: ${e.message ?: e.javaClass.simpleName}")
            }
            // Answers are numbered from 1 on their own counter. replySeq only advances after the
            // send completes, so a failed send doesn't skip a number.
            val answer = when (result) {
                is NodeInstructions.InstructionResult.Done -> NodeAnswer(
                    connection = nonce, seq = replySeq + 1, ref = instruction.id, ok = true, data = result.data,
                    client = clientId)
                is NodeInstructions.InstructionResult.Failed -> NodeAnswer(
                    connection = nonce, seq = replySeq + 1, ref = instruction.id, ok = false, error = result.error,
                    client = clientId)
            }
            val answerBody = NodeCodec.json.encodeToString(NodeAnswer.serializer(), answer)
            val signature = KeyGenerator.sign(
                signingKey,
                NodeCodec.prefixed(NodeProtocol.ANSWER_PREFIX, answerBody.toByteArray(Charsets.UTF_8)),
            )
            val envelope = NodeCodec.json.encodeToString(
                SignedFrame.serializer(),
                SignedFrame(body = answerBody, sig = Base64.getEncoder().encodeToString(signature)),
            )
            // If the send fails or takes longer than 15 seconds, the exception leaves runSession.
            // Its finally aborts the socket, and run records the result as ConnectionState.Lost.
            socket.sendText(envelope, true).get(CLOSE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            replySeq = answer.seq
        }
    }

    /**
     * The receive side of one socket. Buffers a text frame up to its last piece,
     * bounding one to 1048576 characters, so a misbehaving or hostile peer can't
     * grow memory without limit.
     */
    private inner class FrameListener(
        private val frames: BlockingQueue<Frame>,
    ) : WebSocket.Listener {

        /**
         * Written on the socket's listener thread and read on the session thread, hence volatile.
         */
        @Volatile var lastActivity = clock()
        private val text = StringBuilder()

        override fun onOpen(webSocket: WebSocket) {
            // Frames are delivered one at a time on demand. Each callback asks for the next, and a
            // callback that doesn't ask stops delivery.
            webSocket.request(1)
        }

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            lastActivity = clock()
            // The length is checked before appending, so a message of exactly 1048576 characters
            // is accepted, and one character more is rejected.
            if (text.length + data.length > NodeProtocol.MAX_SIZE) {
                // Over the cap before it completes is just as bad as a complete
                // frame over it, stop buffering and don't wait for the rest.
                frames.put(Frame.ErrorFrame(
                    "the Burrow sent a frame larger than ${NodeProtocol.MAX_SIZE} bytes"))
                webSocket.abort()
                // Returning without request(1) means nothing more is delivered from the aborted
                // socket.
                return null
            }
            text.append(data)
            if (last) {
                frames.put(Frame.TextFrame(text.toString()))
                // Clears the buffer so the next message starts empty.
                text.setLength(0)
            }
            webSocket.request(1)
            return null
        }

        override fun onBinary(webSocket: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
            lastActivity = clock()
            // Websockets carry JSON here, a binary frame is itself the protocol
            // violation; don't buffer its payload just to discard it.
            if (last) frames.put(Frame.Binary)
            webSocket.request(1)
            return null
        }

        override fun onPing(webSocket: WebSocket, message: ByteBuffer): CompletionStage<*>? {
            lastActivity = clock()
            webSocket.request(1)
            return null
        }

        override fun onPong(webSocket: WebSocket, message: ByteBuffer): CompletionStage<*>? {
            lastActivity = clock()
            webSocket.request(1)
            return null
        }

        override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
            // The queue is unbounded, so put never blocks the listener thread.
            frames.put(Frame.CloseFrame(statusCode))
            return null
        }

        override fun onError(webSocket: WebSocket, error: Throwable) {
            frames.put(Frame.ErrorFrame(error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName))
        }
    }

    private sealed interface Frame {
        class TextFrame(val text: String) : Frame
        data object Binary : Frame
        class CloseFrame(val code: Int) : Frame
        class ErrorFrame(val message: String) : Frame
    }

    companion object {
        const val CONNECT_TIMEOUT_SECONDS = 30L
        const val CLOSE_TIMEOUT_SECONDS = 15L
        const val POLL_INTERVAL_MILLIS = 1_000L
        const val PING_INTERVAL_MILLIS = 30_000L

        /** Silence after which the connection counts as lost: three ping intervals. */
        const val SILENCE_LIMIT_MILLIS = 90_000L

        val PING_DATA = "ratel-node".toByteArray(Charsets.UTF_8)
    }
}
