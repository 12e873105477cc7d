package update

/**
 * How a connection attempt to the Burrow ended.
 */
sealed interface ConnectionState {
    /** Whether the Burrow greeted this node before the connection ended. */
    val greeted: Boolean

    /**
     * Always false: this state never carries a greeting. The other states default to false.
     */
    data class Unreachable(val reason: String) : ConnectionState {
        override val greeted: Boolean
            get() = false
    }

    data class Closed(val code: Int, override val greeted: Boolean = false) : ConnectionState

    data class Lost(val reason: String, override val greeted: Boolean = false) : ConnectionState

    data class Protocol(val problem: String, override val greeted: Boolean = false) : ConnectionState
}
