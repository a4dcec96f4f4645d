/*
 * Holds the editable state of one image sticker layer: its asset and variant, its size and aspect,
 * its tint, and its background-removal flags. It also builds the GL layer that draws the sticker.
 * Most fields delegate to ImglySettings.ValueImp, and changes are announced with the Event
 * strings. Setting stickerConfig runs as a sequenced runnable under stickerConfigChangeLock. It
 * maps a variant asset back to its multi-variant parent, and it detaches and reattaches the layer
 * when the source switches between GIF and non-GIF. createLayer does the same unwrapping before it
 * picks a layer class by product.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.R
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.bgremoval.StickerBackgroundRemovalSupport
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.layer.AnimatedStickerGlLayer
import ly.img.android.pesdk.backend.layer.StickerGlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.MultiImageStickerAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ThreadUtils

open class ImageStickerLayerSettings @Keep constructor(parcel: Parcel? = null) :
  SpriteLayerSettings(parcel) {
  @Keep
  constructor(stickerConfig: ImageStickerAsset) : this() {
    // Writes the backing value directly, so this constructor skips the sequenced setter, the
    // parent lookup and the CONFIG event.
    this.stickerConfigValue = stickerConfig
    this.variantCount = stickerConfig.variantCount
  }

  /**
   * Raw, unclamped size with a default of 0.75; readers go through stickerSize, which clamps it.
   */
  private var stickerSizeValue: Double by ImglySettings.ValueImp(
      0.75, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(),
      null, null, null, null, null
  )

  open var stickerConfigValue: ImageStickerAsset? by ImglySettings.ValueImp<ImageStickerAsset?>(
      null, ImageStickerAsset::class.java, RevertStrategy.CLONE_REVERT, true, arrayOf(),
      null, null, null, null, null
  )

  /**
   * Ratio of width to height, used by relativeWidth and relativeHeight so that the longer side
   * equals the sticker size.
   */
  var serializeAspect: Double by ImglySettings.ValueImp(
      1.0, Double::class.javaObjectType, RevertStrategy.NONE, true, arrayOf(),
      null, null, null, null, null
  )

  private var variantValue: Int by ImglySettings.ValueImp(
      0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(),
      null, null, null, null, null
  )

  /**
   * Plain field, kept in step with the asset's variantCount by the constructor, the stickerConfig
   * setter and createLayer; nextVariant wraps by it.
   */
  private var variantCount = 1

  var removeBackground: Boolean by ImglySettings.ValueImp(
      false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(Event.REMOVE_BACKGROUND),
      null, null, null, null, null
  )

  override fun getLayerToolId(): String = "imgly_tool_sticker_options"

  override fun getSpriteEventName(event: String): String = "${Event.CLASS}.$event"

  override fun getScaleDownFactor(): Float = 1f

  var variant: Int
    get() = variantValue
    set(value) {
      // Only the lower bound is enforced here; callers keep the upper bound with a modulo by
      // variantCount.
      variantValue = value.coerceAtLeast(0)
    }

  fun hasVariants(): Boolean = variantCount > 1

  /**
   * For a MultiImageStickerAsset the getter returns the asset of the current variant, otherwise
   * the stored asset; it requires a config to have been set.
   */
  open var stickerConfig: ImageStickerAsset
    get() = stickerConfigValue.let { it as? MultiImageStickerAsset }?.getVariantAsset(variant)
        ?: stickerConfigValue!!
    set(rawValue) {
      // We need a sequenced execution of this part
      val name = "Set_Sticker_Source${System.identityHashCode(null)}"
      object : ThreadUtils.SequencedThreadRunnable(name) {
        override fun run() = stickerConfigChangeLock.withLock {
          val variantConfig = unwrapChildToParent(rawValue)
          // A changing image format only have an impact if we loading a single gif or loading one that is not a gif.
          // If we load a gif and a gif only variant change will not have an impact
          val isChangingFormat = stickerConfigValue != null && variantConfig.stickerSource.let {
            (stickerConfigValue?.stickerSource?.imageFormat == ImageFileFormat.GIF)
                .xor(it.imageFormat == ImageFileFormat.GIF)
          }

          // Just restart the layer if a sticker was loaded before and the image format has changed
          if (isChangingFormat) {
            onDetached() // First detach the layer
            // Held until the new config and variant are stored, so no layer is created between the
            // reset and the reattach.
            layerCreationLock.lock() // then hold the layer creation until the new image is set
            resetLayer() // and ensure to reset the body
          }

          stickerConfigValue = variantConfig // then load the new image
          variantCount = variantConfig.variantCount // assert the variant size kept
          // Keeps the index in range for the new asset; for example, variant 3 with a new count of
          // 2 becomes 1.
          variant = variant %
              variantConfig.variantCount // assert the variant size will not make use go out of range

          if (isChangingFormat) { // if we reset the layer reattach the layer
            layerCreationLock.unlock()
            onAttached()
          }
          // Dispatched after any reattach, so listeners see the final config and variant.
          dispatchEvent(Event.CONFIG)
        }
      }.invoke()
    }

  /**
   * Returns the parent multi-variant asset from AssetConfig when the given asset is one of its
   * variants, matched by id, and sets variant to that index as a side effect. Otherwise it returns
   * the input unchanged.
   */
  internal fun unwrapChildToParent(rawValue: ImageStickerAsset): ImageStickerAsset {
    // A variant knows the id of its parent, look the parent up in the config.
    val parentId = rawValue.parentId
    if (parentId != null) {
      val variantConfig = settingsHandler[AssetConfig::class].getAssetById(
          ImageStickerAsset::class.java, parentId
      )

      if (variantConfig is MultiImageStickerAsset) {
        for (index in 0 until variantConfig.variantCount) {
          if (variantConfig.getVariantAsset(index).id == rawValue.id) {
            variant = index
            return variantConfig
          }
        }
      }
    }
    return rawValue
  }

  override fun createLayer(): LayerI {
    // stickerConfig yields the variant asset, so this maps it back to the parent when AssetConfig
    // knows it.
    val unwrapChildToParent = unwrapChildToParent(stickerConfig)

    if (unwrapChildToParent != stickerConfig) { // if we found now a real config in the stateHandler
      stickerConfig = unwrapChildToParent
    } else {
      variantCount = stickerConfigValue!!.variantCount
    }

    // For VESDK an animated layer is built through its reflected constructor, and StickerGlLayer
    // is used when that throws ClassNotFoundException. Other products always get StickerGlLayer.
    return when (product) {
      IMGLYProduct.VESDK -> try {
        val constructor =
          AnimatedStickerGlLayer::class.java.getConstructor(StateHandler::class.java, ImageStickerLayerSettings::class.java)
        constructor.newInstance(settingsHandler!!, this) as LayerI
      } catch (e: ClassNotFoundException) {
        StickerGlLayer(settingsHandler!!, this) // else return a non animated layer
      }
      else -> StickerGlLayer(settingsHandler!!, this)
    }
  }

  fun nextVariant() {
    // Wraps around; with 3 variants, variant 2 goes to 0.
    variant = (variant + 1) % variantCount
    dispatchEvent(Event.CONFIG)
  }

  fun toggleRemoveBackground() {
    removeBackground = !removeBackground
  }

  internal val stickerConfigChangeLock = ReentrantLock()

  /**
   * Always reports non-default state, so every sticker layer counts as modified.
   */
  override fun hasNonDefaults() = true

  val relativeHeight: Double
    get() = if (serializeAspect < 1.0) stickerSizeValue else stickerSizeValue / serializeAspect
  val relativeWidth: Double
    get() = if (serializeAspect < 1.0) stickerSizeValue * serializeAspect else stickerSizeValue

  fun refreshContent() = dispatchEvent(Event.CONFIG)

  val tintMode: TintMode
    get() = when {
      // A non-zero solid color wins over a colorize color, and zero in both means no tint.
      solidColor != 0 -> TintMode.SOLID
      colorizeColor != 0 -> TintMode.COLORIZED
      else -> TintMode.NONE
    }

  /**
   * Plain field; only YES and NO dispatch an event, so setting UNKNOWN is silent.
   */
  var backgroundRemovalState = StickerBackgroundRemovalSupport.UNKNOWN
    set(value) {
      field = value
      when (value) {
        StickerBackgroundRemovalSupport.YES ->
          dispatchEvent(Event.BG_REMOVAL_SUPPORTED)

        StickerBackgroundRemovalSupport.NO ->
          dispatchEvent(Event.BG_REMOVAL_UNSUPPORTED)

        else -> {
          /* no-op */
        }
      }
    }

  final override fun isAllowedWithLicensed(): Boolean = hasFeature(Feature.STICKER)
  override fun isSingleton() = false

  /**
   * Stores the size unclamped and marks the initial position as set. It then dispatches POSITION
   * before PLACEMENT_INVALID.
   */
  override fun setPosition(
      newX: Double,
      newY: Double,
      newRotation: Float,
      newSize: Double
  ): ImageStickerLayerSettings {
    normalizedXValue = newX
    normalizedYValue = newY
    stickerSizeValue = newSize
    rotationValue = newRotation
    hasInitialPosition = true
    dispatchEvent(Event.POSITION)
    dispatchEvent(Event.PLACEMENT_INVALID)
    return this
  }

  override fun layerCanvasMode(): Int = 4

  override fun clone(): Any = super.clone()

  override fun describeContents(): Int = 0

  @ImglyEvents
  object Event {
    const val CLASS = "ImageStickerLayerSettings"
    const val POSITION = "$CLASS.SpriteLayer.POSITION"
    const val COLORIZE_COLOR = "$CLASS.SpriteLayer.COLORIZE_COLOR"
    /**
     * INK_COLOR has the same string as COLORIZE_COLOR, and TINT_COLOR has the same string as
     * SOLID_COLOR, so a listener for either name of a pair receives both.
     */
    const val INK_COLOR = "$CLASS.SpriteLayer.COLORIZE_COLOR"
    const val CONFIG = "$CLASS.CONFIG"
    const val TINT_COLOR = "$CLASS.SpriteLayer.SOLID_COLOR"
    const val SOLID_COLOR = "$CLASS.SpriteLayer.SOLID_COLOR"
    const val PLACEMENT_INVALID = "$CLASS.SpriteLayer.PLACEMENT_INVALID"
    const val REMOVE_BACKGROUND = "$CLASS.REMOVE_BACKGROUND"
    const val BG_REMOVAL_SUPPORTED = "$CLASS.BG_REMOVAL_SUPPORTED"
    const val BG_REMOVAL_UNSUPPORTED = "$CLASS.BG_REMOVAL_UNSUPPORTED"
    const val EDIT_MODE = "$CLASS.EDIT_MODE"
    const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
    const val START_TIME: String = "$CLASS.SpriteLayer.START_TIME"
    const val END_TIME = "$CLASS.SpriteLayer.END_TIME"
    const val FLIP_VERTICAL = "$CLASS.SpriteLayer.FLIP_VERTICAL"
    const val FLIP_HORIZONTAL = "$CLASS.SpriteLayer.FLIP_HORIZONTAL"
    const val COLOR_FILTER = "$CLASS.SpriteLayer.COLOR_FILTER"
  }

  enum class TintMode(val id: String) {
    NONE("none"), SOLID("solid"), COLORIZED("colorized")
  }

  companion object {
    // 5% min scaling
    @JvmField
    var MIN_STICKER_SCALING = 0.05

    // 250% max scaling
    @JvmField
    var MAX_STICKER_SCALING = 2.5

    private val STICKER_NOT_LOADED_DUMMY = ImageStickerAsset(
        "sticker_not_loaded", ImageSource.create(R.drawable.imgly_icon_wait)
    )

    @JvmField
    val CREATOR: Parcelable.Creator<ImageStickerLayerSettings> = object :
      Parcelable.Creator<ImageStickerLayerSettings> {
      // Rebuilds the settings through the Parcel constructor.
      override fun createFromParcel(source: Parcel) = ImageStickerLayerSettings(source)
      override fun newArray(size: Int) = arrayOfNulls<ImageStickerLayerSettings>(size)
    }
  }

  val stickerSize: Double
    get() = MathUtils.clamp(stickerSizeValue, MIN_STICKER_SCALING, MAX_STICKER_SCALING)

}
