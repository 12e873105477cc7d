package update

/**
 * The canonical bytes covered by a release signature:
 * `service \n version \n checksum \n size`.
 */
object SigningPayload {
    /**
     * Field order and newline separators must match what the signer encoded.
     */
    fun encode(service: String, version: String, checksum: String, size: Long): ByteArray =
        "$service\n$version\n$checksum\n$size".encodeToByteArray()
}
