/*
 * Renders the source through the shader program that matches the FilterSettings' filter: a LUT, a
 * hatch or a duotone filter. The result goes into a frame buffer texture of the source's size, and
 * that texture is returned. Any other filter returns the source texture untouched, without
 * drawing. The LUT texture keeps the bitmap of the last LUT asset it was given, so it is uploaded
 * again only when the selected asset changes or after setup(). A change of filter or intensity
 * marks the step dirty, so it renders again.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Color
import android.opengl.GLES20
import kotlin.math.min
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.filter.DuotoneFilterAsset
import ly.img.android.pesdk.backend.filter.FilterAssetHatch
import ly.img.android.pesdk.backend.filter.LutColorFilterAsset
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.opengl.programs.GlProgram3DLut
import ly.img.android.pesdk.backend.opengl.programs.GlProgramDuoTone
import ly.img.android.pesdk.backend.opengl.programs.GlProgramHatch
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.MathUtils

/**
 * Applies the filter of the [FilterSettings] with its intensity: a LUT, hatch or duotone filter.
 * Any other filter passes the source through.
 */
class RoxFilterOperation : RoxGlOperation() {

    override val estimatedMemoryConsumptionFactor = 1f

    private val filterSettings: FilterSettings by lazy { stateHandler.getStateModel(FilterSettings::class.java) }

    private val lutProgram by SetupInit { GlProgram3DLut() }
    private val hatchProgram by SetupInit { GlProgramHatch() }
    private val duoToneProgram by SetupInit { GlProgramDuoTone() }
    private val lutTexture by SetupInit {
        GlImageTexture().apply { setBehave(GLES20.GL_NEAREST, GLES20.GL_CLAMP_TO_EDGE) }
    }
    private val frameBufferTexture by SetupInit {
        GlFrameBufferTexture().apply { setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE) }
    }

    /** The LUT whose bitmap the LUT texture holds. */
    private var lutInTexture: LutColorFilterAsset? = null

    override fun setup() {
        super.setup()
        // Forgetting which LUT the texture holds makes the next LUT draw call setBitmap again, so
        // a texture set up anew is not used without its bitmap.
        lutInTexture = null
    }

    override fun doOperation(requested: Requested): GlTexture? {
        val request = Request.generateSourceRequest(requested)
        val source = requestSourceAsTexture(request)
        request.recycle()

        val filter = filterSettings.filter
        // This early return skips the frame buffer entirely, so a step with no supported filter
        // costs no draw.
        if (filter !is LutColorFilterAsset && filter !is FilterAssetHatch && filter !is DuotoneFilterAsset) {
            return source
        }

        // The output texture follows the source's size on each call, so the blit to the viewport
        // maps pixel for pixel.
        frameBufferTexture.changeSize(source)
        // stopRecord sits in finally, so the frame buffer stops recording even when a program call
        // throws.
        try {
            frameBufferTexture.startRecord(true, 0)
            when (filter) {
                is LutColorFilterAsset -> {
                    // The comparison uses equals, so the bitmap upload, the costly part, happens
                    // only when another LUT asset is chosen.
                    if (lutInTexture != filter) {
                        lutTexture.setBitmap(filter.lutBitmap)
                        lutInTexture = filter
                    }
                    // This tells the program whether the source is an external texture. It is set
                    // before use(), so the program in use matches the kind of input.
                    lutProgram.setUseDynamicInput(source.isExternalTexture)
                    lutProgram.use()
                    lutProgram.setUniformTexRes(filter.textureSize)
                    lutProgram.setUniformHTileCount(filter.horizontalTileCount)
                    lutProgram.setUniformVTileCount(filter.verticalTileCount)
                    lutProgram.setUniformIntensity(filterSettings.intensity)
                    lutProgram.setUniformImage(source)
                    lutProgram.setUniformLutTexture(lutTexture)
                    lutProgram.blitToViewPort()
                }
                is FilterAssetHatch -> {
                    hatchProgram.setUseDynamicInput(source.isExternalTexture)
                    hatchProgram.use()
                    // One hatch line every sixtieth of the shorter side.
                    hatchProgram.setDelta((min(source.width, source.height) / 60).toFloat())
                    hatchProgram.setWidth(source.width.toFloat())
                    hatchProgram.setHeight(source.height.toFloat())
                    hatchProgram.setUniformImage(source)
                    hatchProgram.blitToViewPort()
                }
                is DuotoneFilterAsset -> {
                    duoToneProgram.setUseDynamicInput(source.isExternalTexture)
                    duoToneProgram.use()
                    // Intensity 0..1 becomes -1..1 for the shader, 0.5 leaves the duotone as it is.
                    duoToneProgram.setUniformIntensity(MathUtils.mapRange(filterSettings.intensity, 0f, 1f, -1f, 1f))
                    duoToneProgram.setUniformLight(channels(filter.lightColor))
                    duoToneProgram.setUniformDark(channels(filter.darkColor))
                    duoToneProgram.setUniformImage(source)
                    duoToneProgram.blitToViewPort()
                }
            }
        } finally {
            frameBufferTexture.stopRecord()
        }
        // The same frame buffer texture is returned on every call, so the next call overwrites its
        // content.
        return frameBufferTexture
    }

    /**
     * Splits an ARGB colour int into red, green, blue and alpha, each scaled to 0..1. For example,
     * 0xFF808080 gives about 0.502 for each colour channel and 1 for alpha.
     */
    private fun channels(color: Int) = floatArrayOf(
        Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f
    )

    /**
     * Overridden only to carry the event annotation: a change of the filter or its intensity flags
     * the step dirty.
     */
    @OnEvent("FilterSettings.FILTER", "FilterSettings.INTENSITY")
    override fun flagAsDirty() {
        super.flagAsDirty()
    }
}
