package update

/**
 * `ratel-node` rewrites the body of the section delimited by the `# BEGIN/END ratel-node` markers
 * of any file it manages on a Burrow. Everything outside those markers is left alone.
 */
object ManagedBlockEditor {
    /**
     * Both markers are matched by prefix, so any line that merely starts with them also counts as
     * a marker.
     */
    const val beginMarker = "# BEGIN ratel-node"
    const val endMarker = "# END ratel-node"

    /**
     * Starts with beginMarker, so the sections this object writes are found again by the prefix
     * checks.
     */
    private const val beginHeader =
        "# BEGIN ratel-node: managed by ratel-node for its Burrow, which rewrites this block; edit outside it"

    /**
     * [text] with every managed section removed, markers included, wherever it sits. An unmatched
     * begin drops only its own line, never the rest of the file.
     */
    fun stripManagedBlocks(text: String): String {
        val lines = text.lines()
        val kept = ArrayList<String>(lines.size)
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            when {
                line.startsWith(beginMarker) -> {
                    // An unmatched begin moves on one line only, keeping everything after it.
                    val end = (i + 1 until lines.size).firstOrNull { lines[it].startsWith(endMarker) }
                    i = if (end != null) end + 1 else i + 1
                }
                // A stray end marker with no begin is dropped on its own.
                line.startsWith(endMarker) -> i++
                else -> {
                    kept.add(line)
                    i++
                }
            }
        }
        // lines() also splits on "\r\n" and "\r", so all line breaks come back as "\n". A trailing
        // newline survives: "a\n" gives ["a", ""], which joins back to "a\n".
        return kept.joinToString("\n")
    }

    /** The body of the first managed section, or empty when there is none, it is unterminated, or it was emptied. */
    fun extractManagedBlock(text: String): List<String> {
        val lines = text.lines()
        val begin = lines.indexOfFirst { it.startsWith(beginMarker) }
        if (begin < 0) return emptyList()
        val end = (begin + 1 until lines.size).firstOrNull { lines[it].startsWith(endMarker) } ?: return emptyList()
        return lines.subList(begin + 1, end)
    }

    /** A complete section carrying [kept]; empty when there is nothing to write back. */
    fun renderBlock(kept: List<String>): String {
        if (kept.isEmpty()) return ""
        return (listOf(beginHeader) + kept + endMarker).joinToString("\n", postfix = "\n")
    }

    /** [text] with every existing managed section removed and one section carrying [kept] appended. */
    fun appendBlock(text: String, kept: List<String>): String {
        val base = stripManagedBlocks(text)
        if (kept.isEmpty()) return base
        // Keeps the begin marker on a line of its own when the stripped text lacks a final
        // newline.
        val separator = if (base.isNotEmpty() && !base.endsWith("\n")) "\n" else ""
        return base + separator + renderBlock(kept)
    }

    /** [text] with every existing managed section removed and one section carrying [kept] prepended. */
    fun prependBlock(text: String, kept: List<String>): String = renderBlock(kept) + stripManagedBlocks(text)
}
