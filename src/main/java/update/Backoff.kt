package update

/**
 * How long the link waits before connecting again: from a second, doubling with each failure in a
 * row, up to five minutes.
 */
class Backoff {
    /** The delay in milliseconds after [state], the [failures]th failed attempt in a row. */
    fun delayFor(state: ConnectionState, failures: Int): Long {
        // The Burrow refusing this node won't change within seconds, so wait the longest at once.
        if (state is ConnectionState.Closed && state.code in REFUSALS) return MAX_DELAY_MILLIS
        val doublings = (failures - 1).coerceIn(0, MAX_DOUBLINGS)
        return minOf(MAX_DELAY_MILLIS, FIRST_DELAY_MILLIS shl doublings)
    }

    private companion object {
        const val FIRST_DELAY_MILLIS = 1_000L
        const val MAX_DELAY_MILLIS = 300_000L

        /** Enough doublings to pass the maximum, and few enough that the shift can't overflow. */
        const val MAX_DOUBLINGS = 20
        val REFUSALS = setOf(
            NodeProtocol.CloseCodes.REQUEST_REFUSED, NodeProtocol.CloseCodes.NODE_DISABLED,
            NodeProtocol.CloseCodes.UNKNOWN_NODE, NodeProtocol.CloseCodes.REPLACED,
        )
    }
}
