/*
 * Runs NodeSetup over HTTPS against a script started under Node.js on a free local port, keeping
 * the script's state in a temporary folder. Each test asks the script for a token and may edit the
 * token's decoded JSON. It then runs setup and checks the exit code, the last printed line, and
 * whether IdentityStore kept an identity and node key. readInput always returns null, so setup
 * never waits on a person. The last test also shows that BurrowLink refuses the same untrusted
 * certificate that setup refused.
 */
package update

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Setup against the Burrow stand-in (`stubs/burrow`, run with Node.js) over HTTPS. */
class NodeSetupTest {
    private val state: File = Files.createTempDirectory("burrow").toFile()
    private val dataDir: File = Files.createTempDirectory("node").toFile()
    /**
     * Binding port 0 lets the system pick a free port; the socket is closed at once so the script
     * can listen on it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val printed = mutableListOf<String>()
    private lateinit var burrow: Process

    /**
     * Each script run gets the same state folder and port, so the tokens it issues are the ones
     * the serving process later checks and marks as used.
     */
    private fun stub(vararg args: String): ProcessBuilder = ProcessBuilder("node", "stubs/burrow", *args).apply {
        environment()["BURROW_STATE"] = state.path
        environment()["BURROW_PORT"] = port.toString()
    }

    @BeforeTest
    fun start() {
        // Merging stderr means an error message also ends the wait below.
        burrow = stub("serve").redirectErrorStream(true).start()
        // It prints its address once it listens.
        assertNotNull(burrow.inputStream.bufferedReader().readLine())
    }

    @AfterTest
    fun stop() {
        burrow.destroy()
        burrow.waitFor(10, TimeUnit.SECONDS)
    }

    private fun token(mode: String, change: (String) -> String = { it }): String {
        // The script prints a token; it is decoded to JSON, passed through change, and encoded
        // again the same way.
        val made = stub("token", mode).start().inputStream.bufferedReader().readText().trim()
        return Base64.getUrlEncoder().withoutPadding().encodeToString(change(String(Base64.getUrlDecoder().decode(made))).toByteArray())
    }

    /**
     * Returns setup's exit code, which the tests expect as 0 on success and 1 on refusal.
     */
    private fun setup(token: String): Int = NodeSetup(dataDir, NodeRegistrar(), HostFacts("linux", "x64", "web-1"), "1.0.0",
        readInput = { null }, printLine = { printed += it }).run(token)

    @Test
    fun `setup with a pinned token registers the node and keeps its identity`() {
        val token = token("pinned")
        assertEquals(0, setup(token))
        assertEquals("Connected to Test Burrow as web-1.", printed.last())
        val identity = assertNotNull(IdentityStore.loadIdentity(dataDir))
        assertEquals(listOf("Test Burrow", "web-1", "pinned"), listOf(identity.burrowName, identity.name, identity.mode))
        assertNotNull(IdentityStore.loadNodeKey(dataDir))

        // A second setup with a fresh token keeps the identity it already has and reports it is
        // already connected.
        assertEquals(0, setup(token("pinned")))
        assertEquals("Already connected to Test Burrow as web-1.", printed.last())
    }

    @Test
    fun `a used token is refused`() {
        val token = token("pinned")
        assertEquals(0, setup(token))
        // Removing the saved identity makes setup register again, this time with a token already
        // spent.
        File(dataDir, "identity").deleteRecursively()
        assertEquals(1, setup(token))
        assertTrue("expired, used or revoked" in printed.last())
        assertNull(IdentityStore.loadIdentity(dataDir))
    }

    @Test
    fun `a certificate that doesn't match the pin shows both fingerprints`() {
        // Replaces the pin with 64 hex digits that can't match the certificate, so the message
        // shows both the expected and the received fingerprint.
        assertEquals(1, setup(token("pinned") { it.replace(Regex("\"p\":\"[0-9a-f]+\""), "\"p\":\"${"ab".repeat(32)}\"") }))
        assertTrue("expected: ${"ab".repeat(32)}\n  got:      " in printed.last(), printed.last())
        assertNull(IdentityStore.loadIdentity(dataDir))
    }

    @Test
    fun `an answer not signed by the token's key is refused`() {
        val otherKey = Base64.getEncoder().encodeToString(KeyGenerator.publicKey(KeyGenerator.generateKey()))
        // Puts a freshly made public key into the token, so the server's signed answer fails to
        // verify.
        assertEquals(1, setup(token("pinned") { it.replace(Regex("\"k\":\"[^\"]+\""), "\"k\":\"$otherKey\"") }))
        assertTrue("didn't come from the Burrow in your token" in printed.last())
        assertNull(IdentityStore.loadIdentity(dataDir))
    }

    @Test
    fun `an encrypted token trusts only certificates this machine trusts, at setup and on the link`() {
        // An encrypted token relies on the machine's own trust store, which doesn't hold the
        // script's certificate.
        assertEquals(1, setup(token("encrypted")))
        assertTrue("isn't one this machine trusts" in printed.last(), printed.last())
        assertNull(IdentityStore.loadIdentity(dataDir))

        val burrowKey = Base64.getEncoder().encodeToString(KeyGenerator.publicKey(KeyGenerator.generateKey()))
        val identity = NodeIdentity("node-1", "web-1", "Test Burrow", "web-1", "https://127.0.0.1:$port", TrustFlags.ENCRYPTED,
            burrowKey = burrowKey, approved = true, registeredAt = 0)
        // The link reaches the same server and fails in its TLS handshake, reported as
        // Unreachable.
        val state = BurrowLink(identity, KeyGenerator.generateKey()).connect()
        assertTrue(state is ConnectionState.Unreachable && "TLS handshake failed" in state.reason, state.toString())
    }
}
