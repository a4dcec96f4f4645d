/*
 * Defines the base filter asset with intensity defaults and a lazy GL setup path. Subclasses
 * declare SetupInit delegates, and each one registers itself in setupBlocks when it is
 * constructed. The first call to drawTextureFiltered runs every registered initializer, clears the
 * list, calls glSetup and only then draws. Later calls go straight to onDrawTextureFiltered.
 */
package ly.img.android.pesdk.backend.filter

import android.os.Parcel
import android.os.Parcelable
import kotlin.reflect.KProperty
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.config.AbstractAsset

open class FilterAsset : AbstractAsset {
  companion object {
    @JvmField
    val NONE_FILER = FilterAsset(NONE_FILTER_ID)
    const val NONE_FILTER_ID = "imgly_filter_none"

    @JvmField
    val CREATOR: Parcelable.Creator<FilterAsset> = object : Parcelable.Creator<FilterAsset> {
      override fun createFromParcel(source: Parcel): FilterAsset {
        return FilterAsset(source)
      }

      override fun newArray(size: Int): Array<FilterAsset?> {
        return arrayOfNulls(size)
      }
    }
  }

  open val defaultIntensityValue = 1.0f

  open val neutralStartPoint: Float = 0.0f

  /**
   * True only for subclasses that implement the FilterConfigIntensity marker, such as
   * DuotoneFilterAsset.
   */
  fun hasIntensityConfig(): Boolean = this is FilterConfigIntensity

  override val configType: Class<out AbstractAsset>
    get() = FilterAsset::class.java

  protected var needSetup = true

  private val setupBlocks = arrayListOf<SetupInit<*>>()

  protected constructor(identifier: String) : super(identifier)

  fun drawTextureFiltered(texture: GlTexture) {
    if (needSetup) {
      // The flag is cleared before the initializers run, so setup happens at most once per
      // instance.
      needSetup = false
      setupBlocks.forEach { it.init() }
      // Clearing drops the delegates from the list; values already stored stay readable through
      // each delegate.
      setupBlocks.clear()
      glSetup()
    }

    onDrawTextureFiltered(texture)
  }

  protected open fun glSetup() {}
  open fun onDrawTextureFiltered(texture: GlTexture) {}

  protected inner class SetupInit<T : Any>(internal var initializer: () -> T) {
    private var _value: Any? = null
    @Suppress("UNCHECKED_CAST")
    val value: T get() = _value as T
    operator fun getValue(nil: Any?, property: KProperty<*>): T = value
    fun init() {
      _value = initializer()
    }

    /**
     * A SetupInit created after setup has already run is added to the list but never initialized.
     */
    init {
      setupBlocks.add(this)
    }

    override fun toString(): String {
      return value.toString()
    }
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
  }

  override fun describeContents(): Int {
    return 0
  }

  protected constructor(_in: Parcel) : super(_in)

  interface FilterConfigIntensity
}
