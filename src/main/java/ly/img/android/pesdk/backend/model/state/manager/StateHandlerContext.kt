package ly.img.android.pesdk.backend.model.state.manager

/**
 * Something that belongs to one editor session and gives its [StateHandler].
 */
interface StateHandlerContext {
    val stateHandler: StateHandler
}

/**
 * A [StateHandlerContext] that is handed its [StateHandler] after construction.
 */
interface StateHandlerBindable : StateHandlerContext {
    /**
     * Implementations must make this writable; bindStateHandler only assigns it.
     */
    override var stateHandler: StateHandler

    fun bindStateHandler(stateHandler: StateHandler) {
        this.stateHandler = stateHandler
    }
}
