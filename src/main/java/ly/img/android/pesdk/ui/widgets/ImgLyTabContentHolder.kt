/*
 * Shows one direct child at a time as a "page" and slides between pages horizontally. Children are
 * indexed by their position, so `pageViews` and `pageTitles` are live views over the current
 * children rather than copies. Assigning `page`, or adding a child, runs `invalidPage`. That hides
 * the uninvolved children, then either animates the old and new pages across or switches their
 * visibility directly, and finally notifies `tabListener`. Only one slide animation is kept in
 * `oldAnimation`, and a new switch cancels it.
 */
package ly.img.android.pesdk.ui.widgets

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator

import ly.img.android.pesdk.backend.model.DelegateList
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUIRelativeContainer
import ly.img.android.pesdk.utils.AnimatorListener

/**
 * This is a container view which handles the visibility of the child views.
 * It also animates the transition between the childs
 */
open class ImgLyTabContentHolder @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImgLyUIRelativeContainer(context, attrs, defStyleAttr) {

    /**
     * The slide currently running, kept so the next page switch can cancel it before starting its
     * own.
     */
    private var oldAnimation: Animator? = null

    var page: Int = 0
        set(value) {
            // Runs before the assignment so `field` still holds the previous page, which sets the
            // slide direction.
            invalidPage(value, field)
            field = value
        }

    private val pageViews = DelegateList(this::pageCount, this::getChildAt)

    /**
     * This is a custom listener which is invoked after the page was invalidated
     */
    var tabListener: (() -> Unit)? = null

    /**
     * This are the tab titles as data source objects.
     */
    val pageTitles: List<ImgLyTabContent.TitleDataSource> = DelegateList(this::pageCount, this::getPageTitle)


    init {
        invalidPage(page)
    }

    val pageCount get() = childCount

    @SuppressLint("ObjectAnimatorBinding")
    private fun invalidPage(currentPage: Int, previewsPage: Int = NONE_PAGE) {
        // `getOrNull` yields null for an out-of-range index, including `NONE_PAGE`, so a missing
        // page falls through to the non-animated branch.
        val targetView = pageViews.getOrNull(currentPage)
        val oldView = pageViews.getOrNull(previewsPage)

        pageViews.forEach {
            if (it != targetView && it != oldView) {
                it.visibility = View.GONE
            }
        }
        if (currentPage != previewsPage) {
            if (oldView != null && targetView != null) {
                val animatorSet = AnimatorSet()

                oldAnimation?.cancel()
                oldAnimation = animatorSet

                val width = this.width
                // Only a target that is hidden or fully off-screen is moved to the entry edge. A
                // target caught mid-slide keeps its partial offset, so it continues from where it
                // is. With width 1080, going from page 0 to 1 puts the target at 1080; going back
                // puts it at -1080.
                if (targetView.visibility == View.GONE || Math.abs(targetView.translationX) >= (width - 1).toFloat()) {
                    targetView.translationX = (if (previewsPage < currentPage) width else -width).toFloat()
                }

                // The old page leaves on the opposite side from where the target enters. From page
                // 0 to 1 the old view goes to -1080 while the target moves from 1080 to 0.
                animatorSet.playTogether(
                    ObjectAnimator.ofFloat(
                        oldView, "translationX",
                        oldView.translationX,
                        (if (previewsPage < currentPage) -width else width).toFloat()
                    ),
                    ObjectAnimator.ofFloat(targetView, "translationX", targetView.translationX, 0f)
                )
                animatorSet.interpolator = AccelerateDecelerateInterpolator()
                animatorSet.duration = 500
                // Visibility is changed only in these animator callbacks, not before `start()`.
                animatorSet.addListener(
                    AnimatorListener(
                        {
                            targetView.visibility = View.VISIBLE
                        }, null, null, null, {
                            oldView.visibility = View.GONE
                        })
                )
                animatorSet.start()
            } else {
                // Used when there is no previous page or the target index has no child, so the
                // views are switched without animation.
                oldView?.visibility = View.GONE
                targetView?.visibility = View.VISIBLE
            }
        }
        // Invoked on every call, even when the page did not change.
        tabListener?.invoke()
    }

    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        super.addView(child, index, params)
        // With no previous page given, `previewsPage` is -1, so the current page is shown directly
        // and every other child, including a newly added one, is set to GONE.
        invalidPage(page)
    }

    override fun addViewInLayout(
        child: View?,
        index: Int,
        params: ViewGroup.LayoutParams?,
        preventRequestLayout: Boolean
    ): Boolean {
        return super.addViewInLayout(child, index, params, preventRequestLayout)
            .also { invalidPage(page) }
    }

    private fun getPageTitle(page: Int): ImgLyTabContent.TitleDataSource {
        // A child that is not an `ImgLyTabContent` gets a placeholder title, so `pageTitles`
        // always has one entry per child.
        return (getChildAt(page) as? ImgLyTabContent)?.titleData ?: ImgLyTabContent.TitleDataSource("[Unknown]")
    }

    companion object {
        /**
         * No child has this index, so it marks "no previous page".
         */
        private const val NONE_PAGE = -1
    }
}
