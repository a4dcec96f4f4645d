package http2

/**
 * Represents the configuration settings exchanged between the client and server in an HTTP/2 connection.
 * This class manages configuration parameters.
 *
 * ### Supported Settings
 * - [HEADER_TABLE_SIZE]
 * - [MAX_CONCURRENT_STREAMS]
 * - [INITIAL_WINDOW_SIZE]
 * - [MAX_FRAME_SIZE]
 */
class Settings {
    /**
     * Bit mask of ids that were explicitly set: bit n is on once set(n, ...) has stored a value in
     * values[n].
     */
    private var flags = 0
    /**
     * Indexed by setting id, 0 until COUNT; an id that was never set keeps 0 here.
     */
    private val values = IntArray(COUNT)

    /**
     * Only ids set in other overwrite this instance; ids unset there keep their current value and
     * flag.
     */
    fun merge(other: Settings) {
        for (i in 0 until COUNT) {
            if (other.isSet(i)) {
                set(i, other[i])
            }
        }
    }

    fun set(id: Int, value: Int): Settings {
        // Ids outside 0 until COUNT are dropped without error, and this is still returned so
        // chained calls carry on.
        if (id < 0 || id >= values.size) {
            return this
        }

        // For example, set(MAX_CONCURRENT_STREAMS, 100) turns on bit 1 shl 4 = 16 and stores 100
        // in values[4].
        flags = flags or (1 shl id)
        values[id] = value
        return this
    }

    /**
     * Does not check the flag: an unset id in range gives 0, and an id outside 0 until COUNT
     * throws ArrayIndexOutOfBoundsException.
     */
    operator fun get(id: Int): Int = values[id]

    /**
     * Retrieves the size of the header table for HTTP/2 connections, if set.
     *
     * @return The size of the header table in bytes, represented as an Integer. If not set, returns -1.
     */
    val headerTableSize: Int
        get() = if ((flags and (1 shl HEADER_TABLE_SIZE)) != 0) values[HEADER_TABLE_SIZE] else -1

    /**
     * Retrieves the size of the initial window size for HTTP/2 connections, if set.
     *
     * @return The size of the initial window in bytes, represented as an Integer used for flow control.
     * If not set, returns 65535.
     */
    val initialWindowSize: Int
        get() = if ((flags and (1 shl INITIAL_WINDOW_SIZE)) != 0) values[INITIAL_WINDOW_SIZE] else 65535

    /**
     * Retrieves the maximum number of concurrent streams allowed for HTTP/2 connections, if set.
     *
     * @return The maximum number of concurrent streams as an Integer. If not set, returns [Int.MAX_VALUE].
     */
    val maxConcurrentStreams: Int
        get() = if ((flags and (1 shl MAX_CONCURRENT_STREAMS)) != 0) values[MAX_CONCURRENT_STREAMS] else Int.MAX_VALUE

    /**
     * Retrieves the maximum frame size for HTTP/2 connections, if set.
     *
     * This defines the size of the largest frame payload a sender is willing to receive.
     *
     * @return The maximum frame size in bytes as an Integer. If not set, returns [defaultValue].
     */
    fun getMaxFrameSize(defaultValue: Int): Int {
        // defaultValue is returned only when MAX_FRAME_SIZE was never set.
        return if ((flags and (1 shl MAX_FRAME_SIZE)) != 0) values[MAX_FRAME_SIZE] else defaultValue
    }

    fun isSet(id: Int): Boolean {
        return (flags and (1 shl id)) != 0
    }

    /** Number of settings that have a value. */
    fun size(): Int = Integer.bitCount(flags)

    companion object {
        /** HTTP/2: Size in bytes of the table used to decode the sender's header blocks. */
        const val HEADER_TABLE_SIZE: Int = 1

        /** HTTP/2: Value above which the sender may not initiate new streams. */
        const val MAX_CONCURRENT_STREAMS: Int = 4

        /** HTTP/2: Bytes an endpoint can receive before its sender must stop and await a WINDOW_UPDATE. */
        const val INITIAL_WINDOW_SIZE: Int = 7

        /** HTTP/2: The size of the largest frame payload a sender will read. */
        const val MAX_FRAME_SIZE: Int = 5

        // Upper bound for ids; set() keeps every flag bit below 10, so the Int mask is large
        // enough.
        const val COUNT: Int = 10
    }
}
