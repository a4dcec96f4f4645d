/*
 * Renders a live preview of one filter on a GL texture view by drawing the shared preview texture
 * from RoxLoadOperation through a rectangle that fills the viewport. Each frame picks a program by
 * filter type: a 3D LUT program for LUT filters, a duotone program for duotone filters, and a
 * plain draw otherwise. setFilter and glSetup both raise the reloadLut flag, and the draw loop
 * consumes it so the LUT bitmap is uploaded only once per change. The draw loop then reposts
 * itself for as long as the view stays attached.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.opengl.GLES20
import android.util.AttributeSet

import java.util.concurrent.atomic.AtomicBoolean

import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.canvas.GlShape
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.pesdk.backend.filter.DuotoneFilterAsset
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.filter.LutColorFilterAsset
import ly.img.android.pesdk.backend.opengl.programs.GlProgram3DLut
import ly.img.android.pesdk.backend.opengl.programs.GlProgramDuoTone
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUITextureView

open class FilterPreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        ImgLyUITextureView(context, attrs, defStyleAttr) {

    private val shape by SetupInit { GlRect(GlShape.FILL_VIEWPORT_VERTICES_DATA_VERTICAL_FLIPPED, true) }

    private val lutProgram by SetupInit { GlProgram3DLut() }
    private val duoToneProgram by SetupInit { GlProgramDuoTone() }
    private val shapeDrawProgram by SetupInit { GlProgramShapeDraw() }
    /**
     * Nearest sampling with edge clamping means lookups into the LUT grid are not interpolated
     * between cells and do not wrap around.
     */
    private val lutTexture by SetupInit { GlImageTexture().apply { setBehave(GLES20.GL_NEAREST, GLES20.GL_CLAMP_TO_EDGE) } }

    /**
     * Atomic so that a set from setFilter or glSetup is not lost against the compare-and-set in
     * onDrawGl.
     */
    private var reloadLut = AtomicBoolean(false)

    private var currentFilter: FilterAsset? = null

    override fun onDrawGl() {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        // This is let, not ?.let, so a null filter falls into the plain-draw branch; only a
        // missing preview texture leaves the frame as the black clear.
        currentFilter.let { filterAsset ->
            RoxLoadOperation.previewTexture?.let { textureTile ->
                if (filterAsset is LutColorFilterAsset) {

                    // The compare-and-set uploads the bitmap once per raised flag, so later frames
                    // reuse the texture until the filter changes or GL is set up again.
                    if (reloadLut.compareAndSet(true, false)) {
                        lutTexture.setBitmap(filterAsset.lutBitmap)
                    }

                    lutProgram.setUseDynamicInput(textureTile.isExternalTexture)
                    shape.enable(lutProgram)
                    lutProgram.setUniformLutTexture(lutTexture)
                    lutProgram.setUniformHTileCount(filterAsset.horizontalTileCount)
                    lutProgram.setUniformVTileCount(filterAsset.verticalTileCount)
                    lutProgram.setUniformIntensity(1f)
                    lutProgram.setUniformTexRes(filterAsset.textureSize)
                    lutProgram.setUniformImage(textureTile)
                    shape.draw()
                    shape.disable()
                } else if (filterAsset is DuotoneFilterAsset) {
                    duoToneProgram.setUseDynamicInput(textureTile.isExternalTexture)
                    shape.enable(duoToneProgram)
                    duoToneProgram.setUniformIntensity(0f)
                    duoToneProgram.setUniformImage(textureTile)
                    duoToneProgram.setUniformLight(filterAsset.lightColor)
                    duoToneProgram.setUniformDark(filterAsset.darkColor)
                    shape.draw()
                    shape.disable()
                } else {
                    shapeDrawProgram.setUseDynamicInput(textureTile.isExternalTexture)
                    shape.enable(shapeDrawProgram)
                    shapeDrawProgram.setUniformImage(textureTile)
                    shape.draw()
                    shape.disable()
                }
            }
        }
        // Keep re-rendering while the view is attached.
        if (isAttached) {
            post { render() }
        }
    }


    /**
     * Raises reloadLut so the LUT bitmap is uploaded into the freshly set-up texture on the next
     * draw.
     */
    override fun glSetup(): Boolean {
        reloadLut.set(true)
        return true
    }

    fun setFilter(filter: FilterAsset) {
        currentFilter = filter
        reloadLut.set(true)
    }

}
