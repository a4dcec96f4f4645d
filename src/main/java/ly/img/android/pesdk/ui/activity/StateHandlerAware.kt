package ly.img.android.pesdk.ui.activity

import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext

/**
 * A part of the editor that has the editor's state handler; as a [StateHandlerContext] it is
 * found by [ly.img.android.pesdk.backend.model.state.manager.StateHandler.findInViewContext].
 */
interface StateHandlerAware : StateHandlerContext
