package update

import java.security.SecureRandom
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Ed25519 on raw keys: a private key is its 32-byte seed, a public key its 32-byte encoding, a
 * signature 64 bytes.
 */
object KeyGenerator {
    private const val KEY_SIZE = 32
    private const val SIGNATURE_SIZE = 64
    private val random = SecureRandom()

    /** A fresh private key. */
    fun generateKey(): ByteArray = Ed25519PrivateKeyParameters(random).encoded

    /** The public key that belongs to [privateKey]. */
    fun publicKey(privateKey: ByteArray): ByteArray = privateParameters(privateKey).generatePublicKey().encoded

    fun sign(privateKey: ByteArray, message: ByteArray): ByteArray {
        val signer = Ed25519Signer()
        signer.init(true, privateParameters(privateKey))
        signer.update(message, 0, message.size)
        return signer.generateSignature()
    }

    /** Whether [signature] over [message] was made with [publicKey]'s private half; false for any bad input. */
    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean = runCatching {
        // BouncyCastle reads a fixed length from an offset, so longer arrays are refused here.
        if (publicKey.size != KEY_SIZE || signature.size != SIGNATURE_SIZE) return false
        val verifier = Ed25519Signer()
        verifier.init(false, Ed25519PublicKeyParameters(publicKey, 0))
        verifier.update(message, 0, message.size)
        verifier.verifySignature(signature)
    }.getOrDefault(false)

    private fun privateParameters(privateKey: ByteArray): Ed25519PrivateKeyParameters {
        require(privateKey.size == KEY_SIZE) { "An Ed25519 private key is $KEY_SIZE bytes" }
        return Ed25519PrivateKeyParameters(privateKey, 0)
    }
}
