package ly.img.android.pesdk.backend.model.state.manager

/**
 * Stands in a save state for a value that a parcel can't hold. After a parcel round trip it is
 * [Empty], which compares equal to anything and is not restored.
 */
sealed class NonPersistentWrapper {
    /**
     * Restoring checks for it by identity and skips any slot that holds it.
     */
    object Empty : NonPersistentWrapper()

    data class Value(val value: Any?) : NonPersistentWrapper()
}
