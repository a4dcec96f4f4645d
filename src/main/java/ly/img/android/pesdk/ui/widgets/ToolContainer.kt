package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.util.AttributeSet
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUIFrameContainer
import ly.img.android.pesdk.ui.model.state.UiStateMenu

/**
 * Shows the views of the open tools, stacked: each tool that came on the stack gets its view here.
 * A tool that leaves the stack takes its view away itself.
 */
open class ToolContainer @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ImgLyUIFrameContainer(context, attrs, defStyleAttr) {

    override fun onAttachedToUI(stateHandler: StateHandler) {
        super.onAttachedToUI(stateHandler)
        // The ground tool opens with the editor's tool container.
        stateHandler[UiStateMenu::class].let { if (it.currentTool == null) it.openMainMenu() }
    }

    @OnEvent(value = ["UiStateMenu.TOOL_STACK_CHANGED"], ignoreReverts = true)
    fun onToolStackChanged(menuState: UiStateMenu) {
        for (panel in menuState.toolStack) {
            if (!panel.isAttached) panel.attach(this)
        }
    }
}
