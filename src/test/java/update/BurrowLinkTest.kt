/*
 * Tests BurrowLink against a local WebSocketPeer that plays the server's side of the link. The
 * test signs hello and instruction frames with burrowKey, and the link must check them against the
 * public key in its identity. It must answer each accepted instruction with a frame signed by
 * nodeKey, and end with a ConnectionState naming the first problem. connect runs the blocking
 * link.connect on another thread, takes the nonce from the handshake headers once the peer
 * accepts, runs the scripted exchange and waits for the result. Because nonce is set only inside
 * connect, hello and instruction work only from within the block passed to it. The last test
 * checks Backoff's retry delays on their own.
 */
package update

import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class BurrowLinkTest {
    private val peer = WebSocketPeer()
    /**
     * Signs every frame sent to the link; the identity holds only its public half, which is what
     * the link verifies against.
     */
    private val burrowKey = KeyGenerator.generateKey()
    /**
     * The link's own private key; the test checks the handshake signature and each answer against
     * its public half.
     */
    private val nodeKey = KeyGenerator.generateKey()
    private val identity = NodeIdentity(
        nodeId = "node-1", name = "web-1", burrowName = "Test Burrow", slug = "web-1", url = peer.url,
        mode = TrustFlags.ENCRYPTED, burrowKey = Base64.getEncoder().encodeToString(KeyGenerator.publicKey(burrowKey)),
        approved = true, registeredAt = 0,
    )
    /**
     * The status provider fixes what a "status" instruction reports, so the answer's platform can
     * be asserted as "linux-x64".
     */
    private val link = BurrowLink(identity, nodeKey, NodeInstructions(statusProvider = { NodeStatus("linux-x64", "web-1", "1.0.0") }))
    /**
     * Set by connect from the handshake header and placed in every hello and instruction as the
     * connection they belong to.
     */
    private lateinit var nonce: String

    @AfterTest
    fun stop() = peer.close()

    /**
     * Signs the body under the given prefix and wraps body and Base64 signature in a SignedFrame;
     * passing another key yields a frame the link must refuse.
     */
    private fun signed(prefix: String, body: String, key: ByteArray = burrowKey): String {
        val sig = KeyGenerator.sign(key, NodeCodec.prefixed(prefix, body.toByteArray()))
        return NodeCodec.json.encodeToString(SignedFrame.serializer(), SignedFrame(body, Base64.getEncoder().encodeToString(sig)))
    }

    /**
     * The defaults make a valid hello; tests override nodeId or connection to make exactly one
     * field mismatch.
     */
    private fun hello(nodeId: String = "node-1", connection: String = nonce) =
        signed(NodeProtocol.HELLO_PREFIX, NodeCodec.json.encodeToString(Hello.serializer(), Hello(nodeId, connection, "Test Burrow", true)))

    /**
     * The ref is "i-" plus the sequence number, so instruction 1 is answered with ref "i-1".
     */
    private fun instruction(seq: Long, type: String, key: ByteArray = burrowKey) = signed(NodeProtocol.INSTRUCTION_PREFIX,
        NodeCodec.json.encodeToString(Instruction.serializer(), Instruction(nonce, seq, "i-$seq", type)), key)

    /** Connects the link to the peer, lets [burrow] play its side, and returns how the connection ended. */
    private fun connect(burrow: () -> Unit): ConnectionState {
        // link.connect returns only when the connection ends, so it runs off this thread while the
        // test acts as the peer.
        val ended = CompletableFuture.supplyAsync { link.connect() }
        peer.accept()
        // Headers can only be read once the peer has accepted the upgrade.
        nonce = peer.headers.getValue("x-ratel-node-nonce")
        burrow()
        // Bounds the wait so a link that never ends fails the test instead of hanging it.
        return ended.get(30, TimeUnit.SECONDS)
    }

    @Test
    fun `the link checks the hello, answers a signed instruction, and closes on a bad signature`() {
        val state = connect {
            val h = peer.headers
            // Rebuilds the handshake payload from the node, timestamp, nonce and client headers to
            // check the header signature with the node's public key.
            val payload = NodeProtocol.signPayload(h.getValue("x-ratel-node"), h.getValue("x-ratel-node-timestamp").toLong(),
                nonce, h.getValue("x-ratel-node-client"))
            assertTrue(KeyGenerator.verify(KeyGenerator.publicKey(nodeKey), payload,
                Base64.getDecoder().decode(h.getValue("x-ratel-node-signature"))))

            peer.sendText(hello())
            peer.sendText(instruction(1, "status"))
            // The answer is valid only when signed by the node key over the answer prefix and its
            // body.
            val frame = NodeCodec.json.decodeFromString(SignedFrame.serializer(), peer.receiveText()!!)
            assertTrue(KeyGenerator.verify(KeyGenerator.publicKey(nodeKey),
                NodeCodec.prefixed(NodeProtocol.ANSWER_PREFIX, frame.body.toByteArray()), Base64.getDecoder().decode(frame.sig)))
            val answer = NodeCodec.json.decodeFromString(NodeAnswer.serializer(), frame.body)
            assertEquals(listOf(nonce, "i-1", "true"), listOf(answer.connection, answer.ref, answer.ok.toString()))
            assertEquals("linux-x64", answer.data!!.jsonObject["platform"]!!.jsonPrimitive.content)

            // Sequence 2 is in order here, so only the fresh signing key is wrong; the link closes
            // without answering and receiveText returns null.
            peer.sendText(instruction(2, "status", key = KeyGenerator.generateKey()))
            assertEquals(null, peer.receiveText())
        }
        // greeted is true because the hello was accepted before the bad instruction arrived.
        assertEquals(ConnectionState.Protocol("an instruction isn't signed by the Burrow's key for this node", greeted = true), state)
        assertEquals(4400, peer.closeCode)
    }

    @Test
    fun `a hello for another node ends the connection`() {
        assertEquals("its hello is for another node", (connect { peer.sendText(hello(nodeId = "node-2")) } as ConnectionState.Protocol).problem)
    }

    @Test
    fun `a hello for another connection ends it`() {
        // A hello naming any nonce other than this connection's is refused.
        assertEquals("its hello is for another connection",
            (connect { peer.sendText(hello(connection = "an-earlier-nonce-0000")) } as ConnectionState.Protocol).problem)
    }

    @Test
    fun `an instruction out of sequence ends the connection`() {
        val state = connect {
            peer.sendText(hello())
            // Sending sequence 2 with no instruction 1 before it is enough to end the connection.
            peer.sendText(instruction(2, "status"))
        }
        assertEquals(ConnectionState.Protocol("an instruction is out of sequence", greeted = true), state)
    }

    @Test
    fun `retries wait from a second, doubling up to five minutes, and the longest at once when refused`() {
        val backoff = Backoff()
        val lost = ConnectionState.Lost("gone")
        // Attempts 0 and 1 both wait 1000 ms, then each attempt doubles (2 gives 2000, 3 gives
        // 4000); attempt 40 is capped at 300000, five minutes.
        assertEquals(listOf(1_000L, 1_000L, 2_000L, 4_000L, 300_000L), listOf(0, 1, 2, 3, 40).map { backoff.delayFor(lost, it) })
        // A 4403 close jumps to the cap on the first retry, while 1006 is treated like a lost
        // connection.
        assertEquals(300_000L, backoff.delayFor(ConnectionState.Closed(4403), 1))
        assertEquals(1_000L, backoff.delayFor(ConnectionState.Closed(1006), 1))
    }
}
