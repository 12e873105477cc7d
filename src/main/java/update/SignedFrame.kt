package update

import kotlinx.serialization.Serializable

/** One frame on the link: a JSON [body] and the Base64 Ed25519 signature [sig] over its UTF-8 bytes. */
@Serializable
data class SignedFrame(
    val body: String,
    val sig: String,
)
