package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context
import android.content.ContextWrapper
import android.os.Parcel
import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.PhotoEditorSettingsList
import ly.img.android.pesdk.backend.model.EventAccessorInterface
import ly.img.android.sdk.IMGLYEventAccessors
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * The live states of one editor session. It takes its settings from a [SettingsList], binds
 * them, and dispatches their events to the `@OnEvent` handlers of registered objects (through
 * their event accessors, on the thread each handler asks for) and to callbacks registered by
 * event name. An object registered late gets the events dispatched before as an init call.
 */
class StateHandler(context: Context, override val product: IMGLYProduct, settingsList: SettingsList) : SettingsHolderInterface {

    /**
     * Defaults to a PhotoEditorSettingsList and its product.
     */
    constructor(context: Context) : this(context, PhotoEditorSettingsList())

    constructor(context: Context, settingsList: SettingsList) : this(context, settingsList.product, settingsList)

    /**
     * Called on every event that it was registered for, or on every event.
     */
    fun interface EventCallback {
        fun onStateChanged(event: String, isRevert: Boolean)
    }

    class StateHandlerNotFoundException : RuntimeException("No StateHandler found in this context")

    /**
     * Weak, so the handler does not keep the context alive. context is null once the context is
     * collected or cleared.
     */
    private var contextReference = WeakReference(context)
    /**
     * Keyed by translateToClassKey, so a product's own class and the class it stands for share one
     * entry.
     */
    private val states = HashMap<Class<out StateObservable<*>>, StateObservable<*>>()

    /** The events dispatched so far, replayed to late listeners; read by the listeners' wrappers on any thread. */
    private val initStates = object : HashSet<String>() {
        @Synchronized
        override fun add(element: String) = super.add(element)

        @Synchronized
        override fun contains(element: String) = super.contains(element)
    }
    /**
     * dispatchEvent reads this without a lock.
     */
    private val callers = ConcurrentHashMap<String, EventCaller>()
    /**
     * Weak keys: a listener that is collected drops out without being unregistered.
     */
    private val listeners = WeakHashMap<Any, EventCallWrapper>()
    private val eventCallbacks = EventCallbackHolder()
    /**
     * Maps each function to its wrapper, so unregistering with the same function finds that
     * wrapper.
     */
    private val functionCallbacks = HashMap<Function2<String, Boolean, Unit>, EventCallback>()

    override var saveUriPermissions: Boolean = settingsList.saveUriPermissions

    init {
        // Copies, so the document stays as it is; all are in the map before any binds.
        val copies = settingsList.asMap.values.filterIsInstance<Settings<*>>().map { copyOf(it) }
        synchronized(states) {
            copies.forEach { states[translateToClassKey(it.javaClass)] = it }
        }
        // Binding waits until the map is full so that a state's onBind finds the other copies
        // instead of making new states.
        copies.forEach { it.onBind(this) }
        // Init states are saved only once every copy is bound.
        copies.forEach { it.saveInitState() }
    }

    /** Tells this handler apart from others, for example to a service that runs its export. */
    val id: String = java.util.UUID.randomUUID().toString()

    val context: Context?
        get() = contextReference.get()

    fun setContext(context: Context) {
        contextReference = WeakReference(context)
    }

    fun clearContext() {
        contextReference.clear()
    }

    override fun hasFeature(feature: Feature) = product.hasFeature(feature)

    // region states

    /**
     * @return this session's instance of the state class, made and bound on first use
     */
    @Suppress("UNCHECKED_CAST")
    fun <StateClass : StateObservable<*>> getStateModel(stateClass: Class<StateClass>): StateClass {
        val key = translateToClassKey(stateClass)
        synchronized(states) {
            states[key]?.let { return it as StateClass }
            val state = try {
                newState(translateClass(product, stateClass))
            } catch (e: ReflectiveOperationException) {
                throw RuntimeException("StateClass \"$stateClass\" can't be made", e)
            }
            // Stored before onBind, so a lookup of the same class during binding gets this
            // instance. The lock is reentrant for the calling thread.
            states[key] = state
            state.onBind(this)
            (state as? Settings<*>)?.saveInitState()
            return state as StateClass
        }
    }

    fun <StateClass : StateObservable<*>> getStateModel(stateClass: KClass<StateClass>): StateClass = getStateModel(stateClass.java)

    /**
     * @param className the state's full class name
     */
    @Suppress("UNCHECKED_CAST")
    fun getStateModel(className: String): StateObservable<*> =
        getStateModel(Class.forName(className) as Class<StateObservable<*>>)

    /**
     * @return the state of the named class, or null if the class isn't there
     */
    @Suppress("UNCHECKED_CAST")
    fun <StateClass> getStateModel(className: String, type: Class<StateClass>): StateClass? = try {
        // A state of another type throws ClassCastException; only a missing class gives null.
        type.cast(getStateModel(className))
    } catch (e: ClassNotFoundException) {
        null
    }

    override fun <StateClass : Settings<*>> getSettingsModel(settingsClass: Class<StateClass>): StateClass = getStateModel(settingsClass)

    override fun <StateClass : Settings<*>> getSettingsModel(settingsClass: KClass<StateClass>): StateClass = getStateModel(settingsClass.java)

    override operator fun <StateClass : StateObservable<*>> get(stateClass: Class<StateClass>): StateClass = getStateModel(stateClass)

    override operator fun <StateClass : StateObservable<*>> get(stateClass: KClass<StateClass>): StateClass = getStateModel(stateClass.java)

    inline fun <reified StateClass : StateObservable<*>> get(): StateClass = getStateModel(StateClass::class.java)

    override val asMap: Map<Class<out StateObservable<*>>, StateObservable<*>>
        get() = synchronized(states) { HashMap(states) }

    /**
     * False for an unknown class name.
     */
    fun hasModelNonDefaultValues(className: String): Boolean = getStateModel(className, Settings::class.java)?.hasNonDefaults() ?: false

    fun hasModelNonDefaultValues(settingsClass: Class<out Settings<*>>): Boolean = getStateModel(settingsClass).hasNonDefaults()

    /**
     * Only a state that already exists is reset; none is created for this.
     */
    override fun reset(settingsClass: Class<out Settings<*>>) {
        (synchronized(states) { states[translateToClassKey(settingsClass)] } as? Settings<*>)?.reset()
    }

    override fun acquireReference(): StateHandler = this

    /**
     * @param inSingleToolMode true if the editor shows only one tool, whose changes are not yet
     * saved as a step of the editor's history
     * @return true if the editor's history has a step to undo, or the single tool one
     */
    fun hasChanges(inSingleToolMode: Boolean): Boolean {
        val history = getStateModel(ly.img.android.pesdk.backend.model.state.HistoryState::class.java)
        return history.hasUndoState(0) || (inSingleToolMode && history.hasUndoState(1))
    }

    /**
     * @return a new layer settings model of the class, made by its constructor that takes the arguments
     */
    fun <T : ly.img.android.pesdk.backend.model.state.AbsLayerSettings> createLayerSettingsModel(layerClass: Class<T>, vararg args: Any?): T =
        createLayerSettingsModel<T, T>(product, layerClass, *args)

    /**
     * @return a new settings document with copies of this session's settings
     */
    fun createSettingsListDump(): SettingsList {
        val copies = HashMap<Class<out StateObservable<*>>, StateObservable<*>>()
        // Only Settings are copied, so session states stay out of the dump.
        asMap.forEach { (key, state) -> if (state is Settings<*>) copies[key] = copyOf(state) }
        val list = SettingsList(product, copies)
        list.saveUriPermissions = saveUriPermissions
        // A copy's binding may add states to the list, so the copies are bound from a snapshot.
        copies.values.toList().forEach { it.onBind(list) }
        return list
    }

    // endregion

    // region events

    /**
     * Registers the object's `@OnEvent` handlers, found through its class's event accessor; the
     * handlers of events dispatched before are called at once (the init call).
     */
    fun registerSettingsEventListener(obj: Any) {
        // An object whose class has no accessor is ignored.
        val accessor = findAccessor(obj.javaClass) ?: return
        // Made outside the lock: its init call may call handlers that look up states.
        val wrapper = EventCallWrapper(obj, accessor, initStates, this)
        // Registering the same object again releases its previous wrapper.
        synchronized(listeners) { listeners.put(obj, wrapper) }?.releaseInstance()
        accessor.synchronyCalls.keys.forEach { caller(it).addSyncCall(wrapper) }
        accessor.mainThreadCalls.keys.forEach { caller(it).addMainCall(wrapper) }
        accessor.workerThreadCalls.keys.forEach { caller(it).addWorkCall(wrapper) }
    }

    fun unregisterSettingsEventListener(obj: Any) {
        synchronized(listeners) { listeners.remove(obj) }?.releaseInstance()
    }

    /**
     * @param events the events to call back on; none for every event
     */
    fun registerEventCallback(callback: EventCallback, vararg events: String) = eventCallbacks.addCallback(callback, events)

    fun registerEventCallback(callback: Function2<String, Boolean, Unit>, vararg events: String) {
        val wrapper = EventCallback { event, isRevert -> callback(event, isRevert) }
        synchronized(functionCallbacks) { functionCallbacks[callback] = wrapper }
        eventCallbacks.addCallback(wrapper, events)
    }

    fun unregisterEventCallback(callback: EventCallback) = eventCallbacks.removeCallback(callback)

    fun unregisterEventCallback(callback: Function2<String, Boolean, Unit>) {
        synchronized(functionCallbacks) { functionCallbacks.remove(callback) }?.let { eventCallbacks.removeCallback(it) }
    }

    /**
     * Dispatches an event to the registered handlers and callbacks, and remembers it for the init
     * calls of later listeners.
     */
    fun dispatchEvent(event: String, isRevert: Boolean) {
        // The event is remembered even when no handler is registered for it yet.
        initStates.add(event)
        // No caller exists until some listener registers for this event.
        callers[event]?.callAll(isRevert)
        eventCallbacks.triggerEventCall(event, isRevert)
    }

    private fun caller(event: String) = callers.getOrPut(event) { EventCaller(event) }

    // endregion

    /**
     * Ends the session: no handler is called any more.
     */
    override fun release() {
        synchronized(listeners) {
            listeners.values.forEach { it.releaseInstance() }
            listeners.clear()
        }
        callers.clear()
    }

    override fun describeContents() = 0

    /**
     * Writes this session's settings as a [SettingsList].
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Written as a SettingsList, so it is read back as one, not as a StateHandler.
        createSettingsListDump().writeToParcel(dest, flags)
    }

    companion object {
        /** Classes a product replaces by its own, by name, as they may not be in the build. */
        private val productClasses = mapOf(
            "ly.img.android.pesdk.backend.model.state.SaveSettings" to mapOf(
                IMGLYProduct.PESDK to "ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings",
                IMGLYProduct.VESDK to "ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings"
            )
        )

        /**
         * @return a new layer settings model of the product's class for the class, made by its
         * constructor that takes the arguments
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <B : ly.img.android.pesdk.backend.model.state.AbsLayerSettings, T : B> createLayerSettingsModel(product: IMGLYProduct, layerClass: Class<T>, vararg args: Any?): T =
            translateClass(product, layerClass).constructors.first { c -> c.parameterTypes.size == args.size && c.parameterTypes.indices.all { c.parameterTypes[it].isInstance(args[it]) } }
                .newInstance(*args) as T

        /**
         * @return the product's own class for the state class, or the class itself
         */
        @JvmStatic
        fun translateClass(product: IMGLYProduct, stateClass: Class<*>): Class<*> {
            // Example: SaveSettings with IMGLYProduct.VESDK becomes VideoEditorSaveSettings.
            val name = productClasses[translateToClassKey(stateClass).name]?.get(product) ?: return stateClass
            return try {
                // The replacement is used only if it loads and is a subclass of the requested
                // class.
                Class.forName(name).takeIf { stateClass.isAssignableFrom(it) } ?: stateClass
            } catch (e: ClassNotFoundException) {
                stateClass
            }
        }

        /**
         * @return the class that a product's own class stands for, under which the state is kept
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> translateToClassKey(stateClass: Class<T>): Class<T> {
            var type: Class<*>? = stateClass
            while (type != null) {
                // Example: PhotoEditorSaveSettings, if it extends SaveSettings, walks up to
                // SaveSettings, so both are stored under one key.
                if (type.name in productClasses) return type as Class<T>
                type = type.superclass
            }
            return stateClass
        }

        /**
         * @return the state handler of the editor that the (view's) context belongs to
         */
        @JvmStatic
        @Throws(StateHandlerNotFoundException::class)
        fun findInViewContext(context: Context): StateHandler {
            var current: Context? = context
            while (current != null) {
                if (current is StateHandlerContext) return current.stateHandler
                // Unwraps ContextWrapper layers; a context that wraps nothing ends the search.
                current = (current as? ContextWrapper)?.baseContext
            }
            throw StateHandlerNotFoundException()
        }

        /**
         * @return the event accessor of the class or of its nearest superclass that has one
         */
        private fun findAccessor(type: Class<*>): EventAccessorInterface? {
            var current: Class<*>? = type
            while (current != null) {
                // The nearest class wins, so a subclass's accessor hides its parent's.
                IMGLYEventAccessors.typedEventWrapper[current]?.let { return it }
                current = current.superclass
            }
            return null
        }

        /**
         * @return a new state of the class, made with its constructor without arguments, or with
         * its parcel constructor given no parcel (a Kotlin constructor whose parcel defaults to null)
         */
        private fun newState(type: Class<*>): StateObservable<*> = try {
            // Constructors must be public, because getConstructor finds no others.
            type.getConstructor().newInstance()
        } catch (e: NoSuchMethodException) {
            // The parcel constructor is called with a null parcel.
            type.getConstructor(Parcel::class.java).newInstance(null)
        } as StateObservable<*>

        /**
         * @return a copy of the settings, made through a parcel
         */
        private fun copyOf(settings: Settings<*>): Settings<*> {
            val parcel = Parcel.obtain()
            try {
                parcel.writeParcelable(settings, 0)
                // Rewinds so that reading starts at the written data.
                parcel.setDataPosition(0)
                // Uses the settings class's own loader so the class can be found when reading.
                return parcel.readParcelable(settings.javaClass.classLoader)!!
            } finally {
                parcel.recycle()
            }
        }
    }
}
