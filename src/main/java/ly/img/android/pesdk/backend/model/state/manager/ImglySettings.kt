package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import java.io.Serializable
import kotlin.reflect.KProperty

/**
 * Settings whose values are declared as delegated properties (`var x by ValueImp(default, ...)`).
 * The values live in this instance, in declaration order, so a clone has its own copy; they
 * travel in a parcel and are saved and restored for reverts by their [RevertStrategy].
 */
abstract class ImglySettings @JvmOverloads constructor(parcel: Parcel? = null) : Settings<ImglySettings.Event>(parcel) {

    enum class Event

    /**
     * Parallel to values: the delegate at an index owns the value at the same index, in
     * declaration order.
     */
    private var delegates = ArrayList<ValueImp<*>>()
    private var values = ArrayList<Any?>()

    /** Values read from a parcel, taken by the delegates as they register. */
    private var parcelValues: Array<Any?>? = null

    init {
        if (parcel != null) {
            val count = parcel.readInt()
            // Each value is stored as a flag: 1 followed by the value, or 0 if the value was not
            // written.
            parcelValues = Array(count) {
                if (parcel.readInt() == 1) parcel.readValue(ImglySettings::class.java.classLoader) else NotPersisted
            }
        }
    }

    /**
     * Marks a slot that was left unwritten, so its delegate starts from its default.
     */
    private object NotPersisted

    /**
     * A settings value; use it as a property delegate.
     *
     * @param value the default value
     * @param type the value's class
     * @param revertStrategy how the value is saved for a revert
     * @param isChangeMarker false to leave the value out of [hasChanges]
     * @param propertyDispatch events dispatched on every write
     * @param feature the licensed feature that writes need
     * @param propertyEvents, eventId one more event dispatched on every write
     * @param aResetCanceled true to keep the value on [reset]
     */
    class ValueImp<T> @JvmOverloads constructor(
        internal val value: T,
        internal val type: Class<*>? = null,
        internal val revertStrategy: RevertStrategy = RevertStrategy.PRIMITIVE,
        internal val isChangeMarker: Boolean = true,
        internal val propertyDispatch: Array<String> = arrayOf(),
        internal val feature: Feature? = null,
        internal val readLock: (() -> Unit)? = null,
        internal val readUnlock: (() -> Unit)? = null,
        internal val writeLock: (() -> Unit)? = null,
        internal val writeUnlock: (() -> Unit)? = null,
        internal val propertyEvents: String? = null,
        internal val eventId: String? = null,
        internal val aResetCanceled: Boolean = false
    ) {
        /**
         * Stays -1 until provideDelegate registers this delegate with its settings instance.
         */
        private var index = -1

        operator fun provideDelegate(thisRef: ImglySettings, property: KProperty<*>): ValueImp<T> {
            // This runs as the property is initialised, so indexes follow declaration order and
            // match the parcel's slots.
            index = thisRef.register(this)
            return this
        }

        @Suppress("UNCHECKED_CAST")
        operator fun getValue(thisRef: ImglySettings, property: KProperty<*>): T {
            readLock?.invoke()
            try {
                return thisRef.values[index] as T
            } finally {
                readUnlock?.invoke()
            }
        }

        operator fun setValue(thisRef: ImglySettings, property: KProperty<*>, value: T) {
            thisRef.writeValue(index, value)
        }

        /**
         * Order is propertyDispatch, then propertyEvents, then eventId; null entries are left out.
         */
        internal val events: List<String>
            get() = propertyDispatch.toList() + listOfNotNull(propertyEvents, eventId)
    }

    private fun register(delegate: ValueImp<*>): Int {
        val index = delegates.size
        delegates.add(delegate)
        val fromParcel = parcelValues?.getOrNull(index)
        // A null read back from the parcel also falls back to the default. If the parcel has fewer
        // slots than there are delegates, the rest keep their defaults.
        values.add(if (fromParcel != null && fromParcel !== NotPersisted) fromParcel else delegate.value)
        return index
    }

    /**
     * Writes a value unless its feature is not licensed, then dispatches its events.
     */
    private fun writeValue(index: Int, value: Any?) {
        val delegate = delegates[index]
        // A write to an unlicensed feature is dropped, and no event is sent.
        if (!isAllowedWithLicensed(delegate.feature)) return
        delegate.writeLock?.invoke()
        try {
            values[index] = value
        } finally {
            delegate.writeUnlock?.invoke()
        }
        // Events are dispatched after the write lock is released, and even when the value did not
        // change.
        delegate.events.forEach { dispatchEvent(it) }
    }

    /**
     * @return whether these settings may change with the current licence; a subclass gates its
     * reset with it
     */
    open fun isAllowedWithLicensed(): Boolean = true

    /**
     * @return whether a value needing this feature may be written
     */
    open fun isAllowedWithLicensed(feature: Feature?): Boolean = feature == null || (!isUnbound && hasFeature(feature))

    /** Read by the [Settings] constructor too, before this class's fields are set. */
    @Suppress("SENSELESS_COMPARISON")
    val hasRevertibleValues: Boolean
        get() = delegates != null && delegates.any { it.revertStrategy != RevertStrategy.NONE }

    /**
     * Sets every value back to its default, except those with aResetCanceled, if the licence allows.
     */
    override fun reset() {
        // Without the licence nothing is reset, not even values that need no feature.
        if (!isAllowedWithLicensed()) return
        delegates.forEachIndexed { index, delegate ->
            if (!delegate.aResetCanceled) writeValue(index, delegate.value)
        }
    }

    /**
     * Each value is compared with equals against the default given to its delegate.
     */
    override fun hasNonDefaults(): Boolean = delegates.indices.any { values[it] != delegates[it].value }

    /**
     * @return the values saved by their strategies; a value a parcel can't hold is wrapped in
     * [NonPersistentWrapper.Value]
     */
    fun createValueDump(): Array<Any?> = Array(values.size) { index ->
        val dump = SaveState.createDumpByStrategy(values[index], delegates[index].revertStrategy)
        if (dump == null || dump is List<*> || dump is Parcelable || dump is Serializable) dump else NonPersistentWrapper.Value(dump)
    }

    /**
     * One entry per delegate, in the same order as the values and createValueDump.
     */
    fun getChangeMarkerList(): Array<Boolean> = Array(delegates.size) { delegates[it].isChangeMarker }

    /**
     * Restores the values of a dump made by [createValueDump].
     *
     * @return true if a value changed
     */
    fun restoreValueDump(dump: Array<Any?>?): Boolean {
        if (dump == null) return false
        var changed = false
        // A dump of a different length restores only the indexes that both have.
        for (index in 0 until minOf(dump.size, values.size)) {
            val strategy = delegates[index].revertStrategy
            var saved = dump[index]
            if (strategy == RevertStrategy.NONE || saved === NonPersistentWrapper.Empty) continue
            if (saved is NonPersistentWrapper.Value) saved = saved.value
            val current = values[index]
            when (strategy) {
                // This counts as a change whenever the value is Revertible, without comparing.
                RevertStrategy.REVERTIBLE_INTERFACE -> if (current is Revertible) {
                    current.revertState(saved)
                    changed = true
                }
                RevertStrategy.CLONE_REVERT -> if (current != saved) {
                    values[index] = SaveState.clone(saved)
                    changed = true
                }
                RevertStrategy.SETTINGS_LIST_REVERT -> if (current is MutableList<*> && saved is List<*>) {
                    @Suppress("UNCHECKED_CAST")
                    val list = current as MutableList<Any?>
                    // The same list instance is kept and refilled. Dumped items that are not
                    // history items are dropped.
                    list.clear()
                    for (item in saved) if (item is SaveState.SettingsListHistoryItem) {
                        item.revertState()
                        list.add(item.layerSettings)
                    }
                    changed = true
                }
                else -> if (current != saved) {
                    values[index] = saved
                    changed = true
                }
            }
        }
        return changed
    }

    public override fun clone(): Any {
        val clone = super.clone() as ImglySettings
        // The clone gets its own list, so writes on either side stay apart. The value objects
        // themselves are not copied here.
        clone.values = ArrayList(values)
        return clone
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // The init block reads this back: the count, then a flag and a value for each slot.
        dest.writeInt(values.size)
        for (value in values) {
            // Tried in a parcel of its own first, so a value a parcel can't hold leaves no half-written data.
            val probe = Parcel.obtain()
            val bytes = try {
                probe.writeValue(value)
                probe.marshall()
            } catch (e: RuntimeException) {
                null
            } finally {
                probe.recycle()
            }
            // A value the probe could not take is written as flag 0 and comes back as the
            // delegate's default.
            if (bytes == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeValue(value)
            }
        }
    }
}
