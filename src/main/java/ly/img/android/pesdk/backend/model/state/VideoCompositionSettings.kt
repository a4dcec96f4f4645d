package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import java.util.UUID
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.CompositionPartUpdateListener
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.kotlin_extension.weak
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.floorMod
import ly.img.android.pesdk.utils.WeakCallSet

/**
 * Settings class to hold the [CompositionPart]s of a video composition.
 *
 * @see VideoState
 * @see VideoPart
 */
open class VideoCompositionSettings
/**
 * The parcel constructor for video settings objects.
 *
 * @param parcel the parcel to read the settings from, or null for default settings
 */
constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

  private val videoState by stateHandlerResolve<VideoState>()
  private val trimSettings by stateHandlerResolve<TrimSettings>()

  private var sourceChanged = false

  @ImglyEvents
  object Event {
    private const val CLASS = "VideoCompositionSettings"

    // ON REVERT:
    /**
     * Is called on revert comp.
     */
    const val STATE_REVERTED = "${CLASS}.STATE_REVERTED"

    // ON VIDEO TIME:
    /**
     * Is called when the composition duration has been updated.
     */
    const val VIDEO_TIME_CHANGED = "${CLASS}.VIDEO_START_TIME"

    // ON VIDEO PART:
    /**
     * Is called if the part list has changed.
     * - on [removeCompositionPart]
     * - on [addCompositionPart]
     * - on [swapCompositionParts]
     * - on [moveCompositionParts]
     * - on [deleteAllVideos]
     */
    const val VIDEO_LIST_CHANGED = "${CLASS}.VIDEO_LIST_CHANGED"

    /**
     * Is called on remove video composition part
     */
    const val VIDEO_REMOVED = "${CLASS}.VIDEO_REMOVED"

    /**
     * Is called on add video composition part
     */
    const val VIDEO_ADDED = "${CLASS}.VIDEO_ADDED"
  }

  override fun hasNonDefaults(): Boolean {
    val loadState: LoadState = getStateModel(LoadState::class.java)
    val videoSource = loadState.videoSource
    val videoPart = videos.firstOrNull()

    // A single untrimmed part that matches the loaded source counts as the default state.
    return videos.size > 1 || videoPart != null && (videoPart.videoSource != videoSource || videoPart.isTrimmed)
  }

  override fun onCreate() {
    super.onCreate()
    val loadState: LoadState = getStateModel(LoadState::class.java)
    val videoSource = loadState.videoSource

    // A default part is created only on first creation with a non-empty source; a list restored
    // from the parcel is kept.
    if (videoSource != null && videoSource.let { it.sourceType != VideoSource.SOURCE_TYPE.EMPTY } && videosValue.size == 0) {
      videosValue.add(CompositionPartImpl(videoPart = ly.img.android.pesdk.backend.model.VideoPart(videoSource)))
    }
    // Parts restored from a parcel carry no settings reference, so it is set again here; without
    // it their lock-guarded neighbour links read as null.
    for (item in videosValue) {
      (item as CompositionPartImpl).settings = this@VideoCompositionSettings
    }


    val last = videos.lastOrNull()
    videoState.durationInNano = last?.globalEndInNano ?: -1L
  }

  /**
   * Marks the source as changed when the load settings source changes.
   */
  @OnEvent("LoadSettings.SOURCE")
  protected fun onSourceChanged() {
    sourceChanged = true
  }

  /**
   * Rebuilds the part list from the loaded video source when its info is available.
   */
  @OnEvent("LoadState.SOURCE_INFO")
  protected fun onSourceInfoAvailable() {
    val firstVideo = readVideoList {
      it.firstOrNull()
    }

    if (sourceChanged || firstVideo == null) {
      val loadState = getStateModel(LoadState::class.java)
      val videoSource = loadState.videoSource
      if (videoSource != null) {
        if (videoSource.sourceType != VideoSource.SOURCE_TYPE.EMPTY) {
          // Only a different source replaces the list; the same source keeps its part and only
          // loses its trim.
          if (firstVideo?.videoSource != videoSource) {
            videoLock.write {
              videosValue.clear()
              videosValue.add(CompositionPartImpl(ly.img.android.pesdk.backend.model.VideoPart(videoSource)).apply {
                settings = this@VideoCompositionSettings
              })
            }
            dispatchEvent(Event.VIDEO_LIST_CHANGED)
          } else if (firstVideo.isTrimmed) {
            firstVideo.trimStartInNano = 0
            firstVideo.trimEndInNano = -1
          }
          onUpdateVideoTime()
        }
        // The flag stays set while the source is null, so a later SOURCE_INFO event still rebuilds
        // the list.
        sourceChanged = false
      }
    }
  }

  private fun onUpdateVideoTime() {
    val lastVideoInList = videos.lastOrNull()
    // Duration is the end of the last part minus one nanosecond, or 1 when the list is empty,
    // which differs from the -1 set in onCreate.
    videoState.durationInNano = lastVideoInList?.globalEndInNano?.let { it - 1 } ?: 1

    // Every change to the part list or a part trim resets the trim range to the full composition.
    trimSettings.startTimeInNanoseconds = 0
    trimSettings.endTimeInNanoseconds = -1

    dispatchEvent(Event.VIDEO_TIME_CHANGED)
  }

  /**
   * This method returns the part index for a given composition time.
   * So we can select a part for each composition time.
   *
   * @param compositionTime the composition time in nanoseconds
   * @param whenOutsetRound offset added to the index of the part found for [compositionTime]
   * @param forceClamp wrap time and index around inside the trimmed composition range
   * @return the part index for the given composition time or -1
   * @see getPart
   */
  fun getPartIndex(compositionTime: Long, whenOutsetRound: Int = 0, forceClamp: Boolean = false): Int {
    return videoLock.read {
      internalGetIndex(compositionTime, whenOutsetRound, forceClamp)
    }
  }

  /**
   * This method returns the part for a given composition time.
   * Depending on [whenOutsetRound] and [forceClamp].
   *
   * @param compositionTime the composition time in nanoseconds
   * @param whenOutsetRound offset added to the index of the part found for [compositionTime]
   * @param forceClamp wrap time and index around inside the trimmed composition range
   * @param clampFallback ignore the trim settings and use the whole composition
   * @return the part for the given composition time or null
   * @see getPartIndex
   */
  fun getPart(compositionTime: Long, whenOutsetRound: Int = 0, forceClamp: Boolean = false, clampFallback: Boolean = false): CompositionPart? {
    return videoLock.read {
      videos.getOrNull(internalGetIndex(compositionTime, whenOutsetRound, forceClamp, clampFallback))
    }
  }


  private fun internalGetIndex(compositionTime: Long, whenOutsetRound: Int = 0, forceClamp: Boolean = false, clampFallback: Boolean = false): Int {
    return videoLock.read {
      var startInNano = if (clampFallback) 0L else trimSettings.startTimeInNanoseconds
      // A negative trim end means no end trim, so the whole composition duration is used;
      // clampFallback ignores both trim bounds.
      var endInNano = trimSettings.endTimeInNanoseconds.takeIf { !clampFallback && it >= 0 } ?: durationInNano


      // With forceClamp the time wraps into [start, end) instead of being rejected; e.g. start 2s,
      // end 10s, time 13s gives (11 % 8) + 2 = 5s. butMin(1) keeps the divisor at least 1
      // when end is at or before start.
      val nTime = if (forceClamp) (compositionTime - startInNano) % (endInNano - startInNano).butMin(1L) + startInNano
      else compositionTime.takeIf { it in startInNano..endInNano } ?: return -1

      var wantedIndex = -1
      var startIndex = -1
      var endIndex = -1

      var sumTime = 0L

      // One pass finds the first part that reaches the trim start, the last part that starts at or
      // before the trim end, and the last part that starts at or before the wanted time, using the
      // summed trimmed durations as part start times.
      videos.forEachIndexed { index: Int, part: CompositionPart ->
        if (part.globalEndInNano >= startInNano && startIndex == -1) startIndex = index
        if (sumTime <= endInNano) endIndex = index
        if (sumTime <= nTime) wantedIndex = index
        sumTime += part.trimDurationInNano
      }

      if (wantedIndex < 0) return -1
      // The offset result wraps around inside the startIndex..endIndex window; e.g. window 1..3,
      // wanted 3, offset +1 gives (3 + 1 - 1) floorMod 3 + 1 = 1. butMin(1) keeps the modulus at
      // least 1.
      val resultIndex = if (forceClamp) (wantedIndex + whenOutsetRound - startIndex).floorMod((endIndex - startIndex + 1).butMin(1)) + startIndex
      else wantedIndex + whenOutsetRound

      // Without forceClamp an offset that leaves the visible window gives -1, which getPart turns
      // into null.
      if (resultIndex !in startIndex..endIndex) return -1
      resultIndex
    }
  }

  class VideoPart(videoSource: VideoSource, trimStartInNano: Long = 0L,
                  trimEndInNano: Long = -1L
  ) : ly.img.android.pesdk.backend.model.VideoPart(videoSource, trimStartInNano, trimEndInNano) {
    constructor(uri: Uri, trimStartInNano: Long = 0L,
                trimEndInNano: Long = -1L) :
        this(VideoSource.create(uri), trimStartInNano, trimEndInNano)
  }

  // The read lock is held for the whole action, so the list cannot change while it runs; the lock
  // is reentrant, so action may call other reading methods.
  inline fun <T> readVideoList(
    action: (videos: List<CompositionPart>) -> T): T {
    acquirePartListReadLock()
    try {
      return action(videos)
    } finally {
      releasePartListReadLock()
    }
  }

  fun acquirePartListReadLock() = videoLock.readLock().lock()

  fun releasePartListReadLock() = videoLock.readLock().unlock()

  internal fun acquirePartListWriteLock() = videoLock.writeLock().lock()

  internal fun releasePartListWriteLock() = videoLock.writeLock().unlock()

  // Locks are taken by the list itself through the lock callbacks.
  private var videosValue: DataSourceArrayList<CompositionPart> by ValueImp(DataSourceArrayList<CompositionPart>(true),
      DataSourceArrayList::class.java,
      RevertStrategy.NONE,
      true,
      arrayOf<String>(),
      null,
      this::acquirePartListReadLock,
      this::releasePartListReadLock,
      this::acquirePartListWriteLock,
      this::releasePartListWriteLock)

  // A fair lock, so queued writers are not starved by continuous readers.
  private val videoLock = ReentrantReadWriteLock(true)

  /**
   * To Call this method please call acquirePartListReadLock and releasePartListReadLock
   */
  val videos: List<CompositionPart>
    get() = videosValue

  final override fun isAllowedWithLicensed(): Boolean {
    return hasFeature(Feature.COMPOSITION)
  }

  /**
   * Add a [VideoPart] to current available VideoParts.
   *
   * @param videoPart to be added.
   * @see CompositionPart
   */
  fun addCompositionPart(videoPart: ly.img.android.pesdk.backend.model.VideoPart) {
    // An empty list adopts the first part's source as the load source before the license check, so
    // this happens even when adding is refused.
    if (videosValue.isEmpty()) {
      val loadSettings = getStateModel(LoadSettings::class)
      if (loadSettings.source == null) loadSettings.source = videoPart.videoSource.sourceAsUri
    }
    // Without the composition feature nothing is added and no events are dispatched.
    if (!isAllowedWithLicensed()) return

    videoLock.write {
      videosValue.add(CompositionPartImpl(videoPart).apply {
        this.settings = this@VideoCompositionSettings
      })
    }
    onUpdateVideoTime()

    dispatchEvent(Event.VIDEO_ADDED)
    dispatchEvent(Event.VIDEO_LIST_CHANGED)
  }

  /**
   * Swap two [CompositionPart]s which are currently available.
   *
   * @param part [CompositionPart] to be swapped with [with]
   * @param with [CompositionPart] to be swapped with [part]
   */
  fun swapCompositionParts(part: CompositionPart, with: CompositionPart) {
    videoLock.write {
      val indexA = videos.indexOf(part)
      val indexB = videos.indexOf(with)
      if (indexA >= 0 && indexB >= 0 && indexA != indexB) {
        videosValue.swap(indexA, indexB)
      }
    }
    dispatchEvent(Event.VIDEO_LIST_CHANGED)
  }

  /**
   * Swap two [CompositionPart]s which are currently available.
   *
   * @param videoPartA the index of the first video part
   * @param videoPartB the index of the second video part
   */
  fun swapCompositionParts(videoPartA: Int, videoPartB: Int) {
    videoLock.write {
      // Only non-negative, distinct indices are swapped, but the event is dispatched in every
      // case.
      if (videoPartA >= 0 && videoPartB >= 0 && videoPartA != videoPartB) {
        videosValue.swap(videoPartA, videoPartB)
      }
    }
    dispatchEvent(Event.VIDEO_LIST_CHANGED)
  }

  /**
   * Move a [CompositionPart] to a new Position.
   *
   * @param part [CompositionPart] to move.
   * @param moveTo the new index of the part.
   */
  fun moveCompositionParts(part: CompositionPart, moveTo: Int) {
    videoLock.write {
      videosValue.apply {
        // remove runs first, so moveTo is an index into the list without the part; a part not in
        // the list is still inserted.
        remove(part)
        add(moveTo, part)
      }
    }
    dispatchEvent(Event.VIDEO_LIST_CHANGED)
  }

  /**
   * Remove a [CompositionPart] which is currently available.
   *
   * @param videoPart [CompositionPart] to remove.
   */
  fun removeCompositionPart(videoPart: CompositionPart?) {
    if (videoPart != null) {
      videoLock.write {
        videosValue.remove(videoPart)
      }
      // Events fire even if the part was not in the list.
      dispatchEvent(Event.VIDEO_REMOVED)
      dispatchEvent(Event.VIDEO_LIST_CHANGED)
      onUpdateVideoTime()
    }
  }

  /**
   * Remove all of the [CompositionPart]s which are currently available.
   */
  fun deleteAllVideos() {
    videoLock.write {
      videosValue.clear()
    }
    dispatchEvent(Event.VIDEO_REMOVED)
    dispatchEvent(Event.VIDEO_LIST_CHANGED)
    onUpdateVideoTime()
  }

  private class CompositionPartImpl(
    videoPart: ly.img.android.pesdk.backend.model.VideoPart,
    private val uuid: String = UUID.randomUUID().toString()
  ) : DataSourceArrayList.ListInfo<CompositionPart>, Parcelable, CompositionPart {
    private val listeners = ListenerSet()
    override val videoSource: VideoSource = videoPart.videoSource
    override val audioSource: AudioSource = AudioSource.create(videoSource)
    override var trimStartInNano: Long = videoPart.trimStartInNanoseconds
      set(value) {
        field = value
        onChanged()
      }
    /**
     * A non-positive trim end is replaced by the source duration, or 0 if format info is missing,
     * so a stored part always has an explicit end.
     */
    override var trimEndInNano: Long = videoPart.trimEndInNanoseconds.takeIf { it > 0 } ?: (videoSource.fetchFormatInfo()?.durationInNano ?: 0L)
      set(value) {
        field = value
        onChanged()
      }

    /**
     * Held weakly so a part does not keep the settings alive; while null, trim changes update no
     * duration and neighbour links read as null.
     */
    var settings: VideoCompositionSettings? by weak()

    constructor(parcel: Parcel) : this(parcel.readParcelable(ly.img.android.pesdk.backend.model.VideoPart::class.java.classLoader)!!, parcel.readString()!!)

    override val durationInNano: Long get() = videoSource.fetchFormatInfo()?.durationInNano ?: 0

    override fun addListener(listener: CompositionPartUpdateListener) {
      listeners.add(listener)
    }

    override fun removeListener(listener: CompositionPartUpdateListener) {
      listeners.remove(listener)
    }

    private class ListenerSet : CompositionPartUpdateListener, WeakCallSet<CompositionPartUpdateListener>() {
      override fun onCompositionPartTrimUpdated(part: CompositionPart) {
        for (listener in this) {
          listener.onCompositionPartTrimUpdated(part)
        }
      }
    }

    /**
     * The composition duration is updated before part listeners are told, so they see the new
     * totals.
     */
    private fun onChanged() {
      settings?.onUpdateVideoTime()
      listeners.onCompositionPartTrimUpdated(this)
    }

    private var nextItemValue: CompositionPart? = null
    private var prevItemValue: CompositionPart? = null
    override var nextItem
      get() = settings?.run {
        videoLock.read { nextItemValue }
      }
      set(value) {
        nextItemValue = value
      }

    override var prevItem
      get() = settings?.run {
        videoLock.read { prevItemValue }
      }
      set(value) {
        prevItemValue = value
      }

    /**
     * Start times are the chained ends of previous parts, so each call walks back to the first
     * part.
     */
    override val globalStartInNano: Long get() = prevItem?.globalEndInNano ?: 0L
    override val globalEndInNano: Long get() = globalStartInNano + trimDurationInNano

    /**
     * A missing format info counts as duration 0, so any positive end then reads as trimmed.
     */
    override val isTrimmed get() = trimStartInNano != 0L || trimEndInNano != videoSource.fetchFormatInfo()?.durationInNano ?: 0L

    /**
     * A non-positive trim end means untrimmed, so the full source duration is used.
     */
    override val trimDurationInNano get() = if (trimEndInNano > 0) trimEndInNano - trimStartInNano else durationInNano

    override val isLast: Boolean get() = nextItem == null

    /**
     * Identity is the UUID, which survives parceling, so a restored part equals the one written.
     */
    override fun equals(other: Any?): Boolean = if (this === other) true else uuid == (other as? CompositionPartImpl)?.uuid

    override fun hashCode(): Int = uuid.hashCode()

    override fun getInternalPresentationTimeInNano(timeInNano: Long, clamp: Boolean): Long {
      // Maps composition time into source time; e.g. part starting at 4s with trim start 1s maps
      // 5s to 2s.
      val relativeTimeInNano = timeInNano - globalStartInNano + trimStartInNano
      return if (clamp) relativeTimeInNano.clamp(trimStartInNano, trimEndInNano)
      else relativeTimeInNano
    }

    override fun getGlobalPresentationTimeInNano(timeInNano: Long): Long {
      return timeInNano + globalStartInNano - trimStartInNano
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
      // Trims are written through a plain VideoPart so the parcel constructor can read them back
      // with the UUID in the same order.
      dest.writeParcelable(ly.img.android.pesdk.backend.model.VideoPart(videoSource, trimStartInNano, trimEndInNano), flags)
      dest.writeString(uuid)
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<CompositionPartImpl> = object : Parcelable.Creator<CompositionPartImpl> {
        override fun createFromParcel(source: Parcel): CompositionPartImpl {
          return CompositionPartImpl(source)
        }

        override fun newArray(size: Int): Array<CompositionPartImpl?> {
          return arrayOfNulls(size)
        }
      }
    }
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<VideoCompositionSettings> = object : Parcelable.Creator<VideoCompositionSettings> {
      override fun createFromParcel(source: Parcel): VideoCompositionSettings {
        return VideoCompositionSettings(source)
      }

      override fun newArray(size: Int): Array<VideoCompositionSettings?> {
        return arrayOfNulls(size)
      }
    }
  }

  @Throws(CloneNotSupportedException::class)
  public override fun clone(): Any = super.clone()

  /**
   * The duration that is visible of all parts of the composition.
   */
  val durationInNano: Long
    get() = (videos.lastOrNull()?.globalEndInNano ?: 0L) - (videos.firstOrNull()?.globalStartInNano ?: 0L)

  /**
   * The end time of the last available [CompositionPart] in the composition list.
   *
   * @return The end time of the last [CompositionPart], or 1 if the list is empty.
   */
  val stopInNano: Long
    get() = videos.lastOrNull()?.globalEndInNano ?: 1
}
