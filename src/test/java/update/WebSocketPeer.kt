package update

import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64

/** A minimal plain WebSocket server taking one connection, enough to play a Burrow in the link tests. */
class WebSocketPeer : AutoCloseable {
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    private lateinit var socket: Socket
    private lateinit var input: DataInputStream

    /** The request headers of the accepted connection, by lowercase name. */
    lateinit var headers: Map<String, String>

    /** The close code the client sent, once [receiveText] has met its close frame. */
    var closeCode: Int? = null

    val url: String get() = "http://127.0.0.1:${server.localPort}"

    /** Accepts the next connection and completes its opening handshake. */
    fun accept() {
        socket = server.accept().apply { soTimeout = 20_000 }
        input = DataInputStream(socket.getInputStream())
        val lines = generateSequence { readLine() }.takeWhile { it.isNotEmpty() }.toList()
        headers = lines.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((headers.getValue("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        socket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n" +
            "Connection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
    }

    /** Sends [text] as one unmasked text frame. */
    fun sendText(text: String) {
        val payload = text.toByteArray()
        val length = if (payload.size < 126) byteArrayOf(payload.size.toByte())
        else byteArrayOf(126, (payload.size shr 8).toByte(), payload.size.toByte())
        socket.getOutputStream().write(byteArrayOf(0x81.toByte()) + length + payload)
    }

    /** The next text frame from the client, or null once it closes or the connection ends. */
    fun receiveText(): String? {
        while (true) {
            val (opcode, payload) = try { readFrame() } catch (e: IOException) { return null }
            when (opcode) {
                0x1 -> return payload.toString(Charsets.UTF_8)
                0x8 -> {
                    closeCode = if (payload.size >= 2) ((payload[0].toInt() and 0xff) shl 8) or (payload[1].toInt() and 0xff) else null
                    return null
                }
            }
        }
    }

    private fun readFrame(): Pair<Int, ByteArray> {
        val first = input.readUnsignedByte()
        val second = input.readUnsignedByte()
        val length = when (val short = second and 0x7f) {
            126 -> input.readUnsignedShort().toLong()
            127 -> input.readLong()
            else -> short.toLong()
        }
        val mask = if (second and 0x80 != 0) ByteArray(4).also(input::readFully) else null
        val payload = ByteArray(length.toInt()).also(input::readFully)
        if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
        return (first and 0x0f) to payload
    }

    private fun readLine(): String {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }

    override fun close() {
        server.close()
        if (::socket.isInitialized) socket.close()
    }
}
