/*
 * Manages the action bar title area. It inflates its layout, wires the accept and cancel buttons
 * to menu-state notifications, and swaps title views with a vertical fade and slide when a tool is
 * entered or left. `titleViews` works as a stack whose last element is the visible title.
 * `onAttachedToUI` must run before any `setTitle` call, because it creates the first placeholder
 * entry; the first `setTitle` then reuses that placeholder. When a `tabContent` reference is set,
 * the tab bar is linked to the matching `ImgLyTabContentHolder` and can itself serve as the title
 * for root tools. Each finished animation removes the outgoing view from the stack and, for text
 * views, from the container.
 */
package ly.img.android.pesdk.ui.widgets

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView

import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUIFrameContainer
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.activity.ImgLyActivity
import ly.img.android.pesdk.ui.model.state.UiState
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.utils.ViewUtils
import ly.img.android.pesdk.utils.AnimatorListener

/**
 * This class handles most of the action bar part by the main activity actionbar.
 */
open class ImgLyTitleBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImgLyUIFrameContainer(context, attrs, defStyleAttr) {

    private var tabContentHolder: ImgLyTabContentHolder? = null
    /**
     * Lazy, so `stateHandler` is first read when a button is clicked or an event arrives, not
     * during construction.
     */
    private val uiState: UiState by lazy { stateHandler.getStateModel(UiState::class.java) }
    private val menuState: UiStateMenu by lazy { stateHandler.getStateModel(UiStateMenu::class.java) }
    private val inflater: LayoutInflater = ImgLyActivity.createStyledInflater(context, defStyleAttr)
    /**
     * Title views in display order; the last entry is the one currently shown, and the tab bar can
     * appear here more than once.
     */
    private val titleViews = ArrayList<View>()
    /**
     * True until the first `setTitle` call, which then fills the placeholder instead of adding
     * another view.
     */
    private var needSetup = true
    private val titleContainer: ViewGroup?
    private val tabBar: ImgLyTabBar?
    private val tabContentReference: Int

    /**
     * Corner used to animate TitleViews in
     */
    @Suppress("unused")
    internal enum class Direction {
        TOP_TO_BOTTOM,
        BOTTOM_TO_TOP
    }

    init {
        inflater.inflate(R.layout.imgly_widget_actionbar, this)
        titleContainer = findViewById(R.id.actionBarTitleBox)
        tabBar = findViewById(R.id.tabBar)
        // Save and close on the ground tool, apply and cancel in a tool.
        findViewById<View>(R.id.acceptButton)?.setOnClickListener {
            // The same button saves at the root tool and accepts inside a tool; the cancel button
            // likewise closes or cancels.
            if (menuState.isRootTool) menuState.notifySaveClicked() else menuState.notifyAcceptClicked()
        }
        findViewById<View>(R.id.cancelButton)?.setOnClickListener {
            if (menuState.isRootTool) menuState.notifyCloseClicked() else menuState.notifyCancelClicked()
        }

        val ta = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.ImgLyTitleBar,
            defStyleAttr,
            0
        )
        // Yields 0 when the attribute is absent, and 0 disables the tab-bar setup in
        // `onAttachedToUI`.
        tabContentReference = ta.getResourceId(
            R.styleable.ImgLyTitleBar_tabContent, 0
        )
        ta.recycle()
    }

    /**
     * Adds a new TitleView
     */
    private fun addNewTitleView(useTabBar: Boolean = false): View {
        // Copied into a local so the null check below smart-casts the mutable property.
        val tabContentHolder = tabContentHolder

        // Use the TabBar if requested and available
        if (useTabBar && tabBar != null && tabContentHolder != null) {
            // The tab bar is not re-inflated; the same instance is pushed onto the stack again
            // with full opacity.
            titleViews.add(tabBar)
            tabBar.alpha = 1f
            return tabBar
        }

        // Return a empty Text View if container is null.
        val container = titleContainer ?: return TextView(context)

        // Inflate a new TextView to visualise the title

        val textView = inflater.inflate(R.layout.imgly_widget_actionbar_title, container, false)
            as TextView

        // Index 0 puts the new title first in drawing order, beneath the outgoing one.
        container.addView(textView, 0)
        titleViews.add(textView)
        return textView
    }

    /**
     * Animate the transition from the old to the new title view
     */
    private fun animate(oldView: View, newView: View, corner: Direction) {
        val animatorSet = AnimatorSet()

        // Titles travel half the bar height. With height 112, entering a tool moves the old title
        // to 56 and brings the new one from -56 to 0; leaving mirrors both.
        val height = this.height.toFloat()

        when (corner) {
            Direction.TOP_TO_BOTTOM -> {
                animatorSet.playTogether(
                    ObjectAnimator.ofFloat(oldView, "alpha", oldView.alpha, 0f),
                    ObjectAnimator.ofFloat(newView, "alpha", 0f, newView.alpha),
                    ObjectAnimator.ofFloat(
                        oldView, "translationY", oldView.translationY,
                        height / 2
                    ),
                    ObjectAnimator.ofFloat(newView, "translationY", -height / 2, 0f)
                )
            }
            Direction.BOTTOM_TO_TOP -> {
                animatorSet.playTogether(
                    ObjectAnimator.ofFloat(oldView, "alpha", oldView.alpha, 0f),
                    ObjectAnimator.ofFloat(newView, "alpha", 0f, newView.alpha),
                    ObjectAnimator.ofFloat(
                        oldView, "translationY", oldView.translationY,
                        -height / 2
                    ),
                    ObjectAnimator.ofFloat(newView, "translationY", height / 2, 0f)
                )
            }
        }

        // Set after the animators were built, so the fade-in still targets the alpha the view had
        // before this line; setting it earlier would make the fade end at 0.
        newView.alpha = 0f

        animatorSet.addListener(AnimatorListener(onEnd = {
            titleViews.remove(oldView)
            if (oldView is TextView) {
                // Only inflated text views leave the container; the tab bar stays in the layout.
                titleContainer?.removeView(oldView)
            }
        }))
        animatorSet.interpolator = AccelerateDecelerateInterpolator()
        animatorSet.duration = ANIMATION_DURATION.toLong()
        animatorSet.start()
    }

    override fun onAttachedToUI(stateHandler: StateHandler) {
        super.onAttachedToUI(stateHandler)
        if (tabContentReference != 0 && tabBar != null) {
            // Throws if the referenced view is missing or of another type.
            val holder = ViewUtils.findViewByIdInParent(this, tabContentReference) as? ImgLyTabContentHolder
                ?: throw RuntimeException("Only ImgLyTabContentHolder is supported for as tabContent.")

            tabContentHolder = holder
            tabBar.tabContentHolder = holder
            // Placed at the bottom of the stack, so a later title sits above it.
            titleViews.add(0, tabBar)
        }
        // ensure to have one empty view
        val view = addNewTitleView(true)
        (view as? TextView)?.text = ""
        // The placeholder is hidden until the first `setTitle` makes it visible.
        view.visibility = View.INVISIBLE
    }

    @OnEvent("UiStateMenu.ENTER_TOOL")
    protected open fun onMenuStateEnter() {
        val currentTitle = uiState.title
        // `isRootTool` is passed as `tab`, so the root tool shows the tab bar when one is
        // configured; otherwise a text title is shown.
        if (currentTitle != null) setTitle(currentTitle.name, false, menuState.isRootTool)
    }

    @OnEvent("UiStateMenu.LEAVE_TOOL", "UiStateMenu.LEAVE_AND_REVERT_TOOL")
    protected open fun onMenuStateLeave() {
        val currentTitle = uiState.title
        if (currentTitle != null) setTitle(currentTitle.name, true, menuState.isRootTool)
    }

    fun setTitle(stringId: Int, leaving: Boolean, tab: Boolean) {
        this.setTitle(resources.getString(stringId), leaving, tab)
    }

    fun setTitle(title: CharSequence, leaving: Boolean, tab: Boolean) {
        // Without a container no title can be shown, so nothing changes.
        if (titleContainer == null) return

        // Throws on an empty stack, which happens if this runs before `onAttachedToUI`.
        val oldView = titleViews[titleViews.size - 1]
        val newView: View = if (needSetup) {
            needSetup = false
            oldView
        } else {
            addNewTitleView(tab)
        }
        if (newView is TextView) {
            newView.text = title
        }
        newView.visibility = View.VISIBLE

        // No animation when the view is reused, as on the first call, or when the tab bar follows
        // itself.
        if (oldView != newView) {
            if (leaving) {
                animate(oldView, newView, Direction.BOTTOM_TO_TOP)
            } else {
                animate(oldView, newView, Direction.TOP_TO_BOTTOM)
            }
        }
    }

    companion object {
        private const val ANIMATION_DURATION = 500
    }
}
