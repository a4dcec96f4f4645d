package ly.img.android.pesdk.backend.model.state.manager

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A property that looks up a state of its owner's session on first read. The owner is a state or
 * a [StateHandlerContext].
 */
inline fun <reified T : StateObservable<*>> stateHandlerResolve(): ReadOnlyProperty<Any, T> = StateHandlerResolve(T::class.java)

class StateHandlerResolve<T : StateObservable<*>>(private val stateClass: Class<T>) : ReadOnlyProperty<Any, T> {
    // Cached after the first lookup. Each owner instance has its own delegate, and so its own
    // cache.
    private var value: T? = null

    // An owner that is neither a state nor a StateHandlerContext throws on every read, since
    // nothing gets cached.
    override fun getValue(thisRef: Any, property: KProperty<*>): T = value ?: when (thisRef) {
        is StateObservable<*> -> thisRef.getStateModel(stateClass)
        is StateHandlerContext -> thisRef.stateHandler.getStateModel(stateClass)
        else -> throw IllegalArgumentException("${thisRef.javaClass} is neither a state nor a StateHandlerContext")
    }.also { value = it }
}
