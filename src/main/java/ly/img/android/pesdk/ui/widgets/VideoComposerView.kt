/*
 * Shows the clips of the video composition as a horizontal strip, lets the user reorder them by
 * dragging, opens trimming for a tapped clip and can add new clips. When the view is attached to
 * the UI, a posted task wraps `VideoCompositionSettings.videos` in a DelegateWrapperList, with
 * `VideoItem` for each part and an add tile when adding is allowed. The adapter is also registered
 * as a callback on that list, so changes made elsewhere redraw the strip. Dragging only reorders
 * adapter rows; the part itself is moved in the settings once, when the drag ends in `clearView`.
 * Detaching from the UI drops the touch helper, the click listener and the callback.
 */
package ly.img.android.pesdk.ui.widgets

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import android.util.AttributeSet
import android.view.DragEvent
import android.view.View
import android.widget.Toast

import androidx.annotation.Keep
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import ly.img.android.PESDK
import ly.img.android.R
import ly.img.android.SourceType
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.DelegateWrapperList
import ly.img.android.pesdk.backend.model.VideoPart
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.activity.ImgLyContext
import ly.img.android.pesdk.ui.adapter.DataSourceInterface
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigComposition
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.VideoLibraryToolPanel
import ly.img.android.pesdk.ui.panels.item.AbstractItem
import ly.img.android.pesdk.ui.viewholder.DefaultViewHolder
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk.utils.DownloadUtils
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * VideoComposerView is a widget that can be attached to an Activity and then displays an overview
 * of all parts added to the composition.
 */
open class VideoComposerView : HorizontalListView {

  /**
   * Read lazily from `stateHandler` on first use, which in this class happens in click handlers,
   * drag callbacks and the posted setup task, not during construction.
   */
  private val menuState: UiStateMenu by lazy {
    stateHandler.getStateModel(UiStateMenu::class.java)
  }
  private val videoState: VideoState by lazy {
    stateHandler.getStateModel(VideoState::class.java)
  }
  internal val videoCompositionSettings: VideoCompositionSettings by lazy {
    stateHandler.getStateModel(VideoCompositionSettings::class.java)
  }

  /**
   * Replaced by each `setListAdapter` call; `onDetachedFromUI` removes whatever instance this
   * holds then, so it must still be the one registered as the list callback.
   */
  internal var listAdapter = DataSourceListAdapter()
  private var itemTouchHelper: SingletonReference<ItemTouchHelper>

  init {
    // The helper is built and attached on the first read of `value`; `destroy` in
    // `onDetachedFromUI` detaches it, so the next attach makes a fresh one.
    itemTouchHelper = SingletonReference {
      ItemTouchHelper(TouchCallback()).apply {
        this.attachToRecyclerView(this@VideoComposerView)
      }
    }
  }

  @Keep
  @JvmOverloads
  constructor(context: Context, attr: AttributeSet? = null, defStyleAttr: Int = 0) :
      super(context, attr, defStyleAttr)

  private fun setListAdapter(list: List<DataSourceInterface>) {
    listAdapter = DataSourceListAdapter().also {
      it.data = list
    }
    this.adapter = listAdapter
    // The add tile starts the add flow; a clip row becomes the selected part and opens the trim
    // tool.
    listAdapter.setOnItemClickListener { dsi ->
      if (dsi is VideoAddItem) {
        addVideoAction()
      } else if (dsi is VideoItem) {
        // Set before the tool opens, so the trim tool finds this part already selected.
        videoState.selectedPart = dsi.video
        menuState.openSubTool("imgly_tool_composition_trim")
      }
    }
  }

  @SuppressLint("NotifyDataSetChanged")
  protected fun addVideoAction() {
    // The video library panel takes priority; the system picker is only the fallback.
    if (tryToOpenLibrary()) {
      return
    }
    // The cast throws if the view's context is not an ImgLyContext.
    val context = context as ImgLyContext
    val activity = context.activity

    val intent = Intent(Intent.ACTION_PICK).apply {
      setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*")
      putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("video/*"))
      // With multiple selection the picked items come back in `clipData`; a single pick may come
      // back only in `data`.
      putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    }

    try {
      activity.getActivityResult(intent) { resultCode, data ->
        if (data == null) {
          return@getActivityResult
        }
        if (resultCode == Activity.RESULT_OK) {
          val newVideoParts = mutableListOf<VideoPart>()
          val clipData = data.clipData

          if (clipData != null) {
            for (i in 0 until clipData.itemCount) {
              val item: ClipData.Item = clipData.getItemAt(i)
              // In the multi-pick branch, items with no URI, a failed download or a non-video type
              // are skipped without a message.
              val rawUri = item.uri ?: continue

              val uri = DownloadUtils.downloadIfNeeded(stateHandler, rawUri) ?: continue
              if (SourceType.detectTypeSafe(uri) == SourceType.VIDEO) {
                newVideoParts.add(VideoPart(uri))
              }
            }
          } else {
            val rawUri = data.data
            val uri = if (rawUri != null) DownloadUtils.downloadIfNeeded(stateHandler, rawUri) else null
            if (uri != null && SourceType.detectTypeSafe(uri) == SourceType.VIDEO) {
              newVideoParts.add(VideoPart(uri))
            } else {
              // Only the single-pick branch tells the user when the source can't be used.
              Toast.makeText(
                PESDK.getAppContext(),
                R.string.imgly_unknown_source_from_gallery,
                Toast.LENGTH_LONG
              ).show()
            }
          }

          // New parts are collected first and then applied in one batch through
          // `syncWithMainThread`. Example: picking three items where one is an image appends two
          // parts, in pick order.
          ThreadUtils.syncWithMainThread {
            for (bitmap in newVideoParts) {
              videoCompositionSettings.addCompositionPart(bitmap)
            }
            // The adapter's data is revalidated before the full redraw, so the new row count
            // covers the added parts.
            listAdapter.revalidateData()
            listAdapter.notifyDataSetChanged()
          }
        }
      }
    } catch (e: ActivityNotFoundException) {
      // Raised when no app on the device handles ACTION_PICK for videos.
      Toast.makeText(PESDK.getAppContext(), R.string.imgly_no_gallery_found, Toast.LENGTH_LONG).show()
    }
  }

  override fun onAttachedToUI(handler: StateHandler?) {
    super.onAttachedToUI(handler)

    // `handler` must be non-null here.
    val uCC = handler!![UiConfigComposition::class]
    val allowAdd = uCC.allowAddVideoClips

    // The setup runs in a posted task, so the adapter and touch helper are installed after this
    // call returns.
    post {
      videoCompositionSettings.videos.let {
        setListAdapter(
          DelegateWrapperList(
            it,
            if (allowAdd) { _: Int -> VideoAddItem() } else null,
            if (allowAdd) 1 else 0,
            ::VideoItem
          )
        )
        // The strip follows the clips added, moved and removed elsewhere (library, clip trim).
        (it as? DataSourceArrayList<*>)?.addCallback(listAdapter)
      }
      // Reading `value` builds and attaches the helper the first time; the extra attach names the
      // same view.
      itemTouchHelper.value.attachToRecyclerView(this)
      itemAnimator = DefaultItemAnimator()
    }
  }

  override fun onDetachedFromUI(handler: StateHandler?) {
    super.onDetachedFromUI(handler)
    itemTouchHelper.destroy {
      it.attachToRecyclerView(null)
    }

    listAdapter.setOnItemClickListener(null)
    (videoCompositionSettings.videos as? DataSourceArrayList<*>)?.removeCallback(listAdapter)
  }

  /**
   * Drags may go in any horizontal direction; the swipe flags are 0, so rows can't be swiped away.
   */
  @Keep
  inner class TouchCallback : ItemTouchHelper.SimpleCallback(
    ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT or
        ItemTouchHelper.START or ItemTouchHelper.END, 0
  ) {
    /**
     * Set in `onMove` when a move is accepted; a non-null value tells `clearView` that the order
     * changed and must be committed.
     */
    private var latestTarget: RecyclerView.ViewHolder? = null

    override fun onMove(
      recyclerView: RecyclerView,
      viewHolder: RecyclerView.ViewHolder,
      target: RecyclerView.ViewHolder
    ): Boolean {
      val position = viewHolder.adapterPosition
      val targetPosition = target.adapterPosition
      val endAllowed = videoCompositionSettings.videos.size - 1

      // Only the clips' rows may move, which keeps the trailing add tile (if any) in place.
      // Example: with 3 clips and the add tile, endAllowed is 2, so row 3 is never a source or target.
      if (position <= endAllowed && targetPosition <= endAllowed) {
        val vholder1 = unwrapViewHolder(viewHolder)
        val vholder2 = unwrapViewHolder(target)

        if (vholder1 is VideoItemViewHolder && vholder2 is VideoItemViewHolder) {
          latestTarget = target
          // Only the adapter rows move while dragging; the settings stay untouched until
          // `clearView`.
          listAdapter.notifyItemMoved(position, targetPosition)
          return true
        }
      }
      // Cancels the pending long press when a move is rejected.
      cancelLongPress()

      return false
    }

    fun startDrag(viewHolder: RecyclerView.ViewHolder) {
      // Clears any target left from an earlier drag.
      latestTarget = null
    }

    override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
      // Rows past the last clip (the add tile when present) return 0 drag directions, so they
      // can't be picked up.
      return if (viewHolder.adapterPosition <= videoCompositionSettings.videos.size - 1) {
        super.getDragDirs(recyclerView, viewHolder)
      } else {
        0
      }
    }

    /**
     * Never called, because the swipe directions are 0.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    /**
     * Commits the drag. `pos` is the row where the dragged holder ended up. Example: a clip
     * dragged from row 0 across rows 1 and 2 ends at 2, so its part is moved to index 2.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
      super.clearView(recyclerView, viewHolder)

      val targetHolder = latestTarget ?: return
      val pos = viewHolder.adapterPosition
      val endAllowed = videoCompositionSettings.videos.size - 1

      if (pos <= endAllowed) {
        val vHolder1 = unwrapViewHolder(viewHolder)
        val vHolder2 = unwrapViewHolder(targetHolder)

        if (vHolder1 is VideoItemViewHolder && vHolder2 is VideoItemViewHolder) {
          // The move and the redraw run under the part-list read lock, which is released even if
          // either one throws.
          videoCompositionSettings.acquirePartListReadLock()
          try {
            val videos = videoCompositionSettings.videos
            vHolder1.data?.video?.let {
              videoCompositionSettings.moveCompositionParts(it, pos)
              listAdapter.notifyDataSetChanged()
            }
          } finally {
            videoCompositionSettings.releasePartListReadLock()
          }
        }
      }

      latestTarget = null
    }

    override fun interpolateOutOfBoundsScroll(
      recyclerView: RecyclerView,
      viewSize: Int,
      viewSizeOutOfBounds: Int,
      totalSize: Int,
      msSinceStartScroll: Long
    ): Int {
      // Auto-scroll speed is a tenth of the overshoot; a drag 50 px past the edge scrolls 5 px per
      // step.
      return viewSizeOutOfBounds / 10
    }
  }

  /**
   * Keeps the bound VideoItem so the drag code can reach its part; for the add tile the cast fails
   * and `data` stays null.
   */
  @Keep
  class VideoItemViewHolder(v: View) : DefaultViewHolder(v) {

    var data: VideoItem? = null

    override fun bindData(item: AbstractItem) {
      super.bindData(item)
      data = (item as? VideoItem)
    }
  }

  /**
   * Has no name and uses the source's thumbnail. Equality is by identity, so two items over the
   * same part are still different rows.
   */
  @Keep
  class VideoItem(val video: CompositionPart) : AbstractItem(
    null as String?,
    video.videoSource.getThumbnailImageSource()
  ) {
    override fun isSelectable(): Boolean {
      return true
    }

    override fun getLayout(): Int {
      return ly.img.android.pesdk.ui.video_composition.R.layout.imgly_list_item_video_thump
    }

    override fun getViewHolderClass(): Class<VideoItemViewHolder> {
      return VideoItemViewHolder::class.java
    }

    override fun toString(): String {
      // Items built here have a null name, so this gives "unknown".
      return name ?: "unknown"
    }

    override fun equals(other: Any?): Boolean {
      return this === other
    }

    override fun hashCode(): Int {
      return super.hashCode()
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<VideoItem> = object : Parcelable.Creator<VideoItem> {
        override fun createFromParcel(source: Parcel): VideoItem {
          throw NotImplementedError()
        }

        override fun newArray(size: Int): Array<VideoItem?> {
          return arrayOfNulls(size)
        }
      }
    }
  }

  /**
   * Returns false when VideoLibraryToolPanel can't be loaded at runtime, so the caller falls back
   * to the system picker.
   */
  fun tryToOpenLibrary(): Boolean {
    return try {
      VideoLibraryToolPanel.openIfEnabled(stateHandler)
    } catch (t: NoClassDefFoundError) {
      false
    }
  }

  @Keep
  class VideoAddItem : AbstractItem("Video1") {
    override fun isSelectable(): Boolean {
      return false
    }

    override fun getLayout(): Int {
      return ly.img.android.pesdk.ui.video_composition.R.layout.imgly_list_item_video_add
    }

    override fun getViewHolderClass(): Class<VideoItemViewHolder> {
      return VideoItemViewHolder::class.java
    }

    override fun equals(other: Any?): Boolean {
      // Every add tile equals every other one, which fits the constant hash code below.
      return this::class == other?.let { it::class }
    }

    override fun hashCode(): Int {
      return 0
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<VideoAddItem> = object : Parcelable.Creator<VideoAddItem> {
        override fun createFromParcel(source: Parcel): VideoAddItem {
          // A restored tile is a fresh instance, which still equals any other add tile.
          return VideoAddItem()
        }

        override fun newArray(size: Int): Array<VideoAddItem?> {
          return arrayOfNulls(size)
        }
      }
    }
  }

  override fun onDragEvent(event: DragEvent): Boolean {
    return super.onDragEvent(event)
  }
}
