/*
 * Defines three trust flag strings and collects them into a set.
 */
package update

object TrustFlags {
    const val ENCRYPTED = "encrypted"
    const val SYSTEM = "system"
    const val PINNED = "pinned"

    val flags = setOf(ENCRYPTED, SYSTEM, PINNED)
}
