package ly.img.android.pesdk.backend.text_design.type

/**
 * The words of a text or of one of its lines, in order.
 */
class Words() : ArrayList<String>() {

    constructor(words: List<String>) : this() {
        addAll(words)
    }

    /** Replaces the content with the words of [text], split at white space. */
    fun splitIntoWords(text: String) {
        clear()
        // Leading or trailing white space makes empty pieces, which are dropped. " a  b " gives
        // [a, b].
        text.split(WHITE_SPACE).filterTo(this) { it.isNotEmpty() }
    }

    /** The number of characters of all words, spaces not counted. */
    fun countNumberOfCharacters() = sumOf { it.length }

    fun copyInLowerCase() = Words(map { it.lowercase() })

    fun copyInUpperCase() = Words(map { it.uppercase() })

    /**
     * The words joined into [count] strings, in order; the first strings take one word more while
     * the words don't divide evenly, and a string gets no word when there are fewer words than [count].
     */
    fun joined(count: Int): Array<String> {
        var start = 0
        return Array(count) { index ->
            val end = start + (size - start + count - index - 1) / (count - index)
            subList(start, end).joinToString(" ").also { start = end }
        }
    }

    /** The words joined by single spaces. */
    fun joined() = joinToString(" ")

    private companion object {
        val WHITE_SPACE = Regex("\\s+")
    }
}
