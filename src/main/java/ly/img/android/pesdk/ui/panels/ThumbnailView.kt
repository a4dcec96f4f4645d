/*
 * Draws the editor's preview texture into a texture view, clearing each frame to opaque black and
 * filling the viewport with a vertically flipped rectangle when RoxLoadOperation has a preview.
 * After each draw it posts another render while attached, so it redraws continuously.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.opengl.GLES20
import android.util.AttributeSet
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.canvas.GlShape
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUITextureView

open class ThumbnailView : ImgLyUITextureView {
  constructor(context: Context) : this(context, null, 0)
  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
    context,
    attrs,
    defStyleAttr
  )


  /**
   * The shape and program are created through SetupInit instead of at construction.
   */
  private val shape by SetupInit {
    GlRect(GlShape.FILL_VIEWPORT_VERTICES_DATA_VERTICAL_FLIPPED, true)
  }

  private val shapeDrawProgram by SetupInit {
    GlProgramShapeDraw()
  }

  override fun glSetup(): Boolean {
    return true
  }

  override fun onDrawGl() {
    GLES20.glClearColor(0f, 0f, 0f, 1f)
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

    val texture = RoxLoadOperation.previewTexture
    if (texture != null) {
      // The program switches to dynamic input when the preview is an external texture.
      shapeDrawProgram.useDynamicInput = texture.isExternalTexture
      shape.enable(shapeDrawProgram)
      shapeDrawProgram.setUniformImage(texture)
      shape.draw()
      shape.disable()
    }

    // Schedules the next frame; the loop stops once the view is detached.
    if (isAttached) {
      post { render() }
    }
  }
}
