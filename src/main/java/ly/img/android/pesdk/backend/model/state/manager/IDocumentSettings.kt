package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcelable

import kotlin.reflect.KClass

/**
 * A Document state base
 */
interface IDocumentSettings : Parcelable {
    /**
     * Document can hold information about granted uriPermissions
     */
    var saveUriPermissions: Boolean

    /**
     * Get a state by reference
     */
    operator fun <StateClass : StateObservable<*>> get(stateClass: KClass<StateClass>): StateClass

    /**
     * Get a state by java class
     */
    operator fun <StateClass : StateObservable<*>> get(stateClass: Class<StateClass>): StateClass

    /**
     * Returns the whole state map
     */
    val asMap: Map<Class<out StateObservable<*>>, StateObservable<*>>

    /**
     * Release all states and internal data objects states. ONLY call ths when
     * you are not use this anymore.
     */
    fun release()
}
