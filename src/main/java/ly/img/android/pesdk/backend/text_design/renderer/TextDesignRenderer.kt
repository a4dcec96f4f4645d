package ly.img.android.pesdk.backend.text_design.renderer

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import ly.img.android.pesdk.backend.text_design.model.SizeValue
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMasked

/**
 * Renderer for text design. Has to layout first: [createLayout].
 * @param stateHandler for bindings
 */
class TextDesignRenderer(private val stateHandler: StateHandler) {
    companion object {
        /**
         * The text design is calculated for a width of [REFERENCE_WIDTH].
         * On rendering, the layout is scaled to fit the desired width.
         */
        const val REFERENCE_WIDTH: Float = 1000f
    }

    val paint: Paint by lazy {
        Paint().also {
            it.isFilterBitmap = true
            it.isAntiAlias = true
            it.style = Paint.Style.FILL
        }
    }

    private var seed: Long = 0
    private var layoutData: TextDesignLayoutData? = null

    /**
     * Returns true if [createLayout] was called before, false otherwise.
     */
    val hasLayout: Boolean
        get() = layoutData != null

    /**
     * Generates layout data for the given text to render in [drawToCanvas].
     * @param layout the layout to generate
     * @param text the text to render
     * @param seed determines which elements of those with random layouting will be chosen
     */
    fun createLayout(layout: TextDesign, text: String, seed: Long) {
        // The seed is kept so background rendering in drawToCanvas gets the same random sequence
        // on every draw.
        this.seed = seed
        layout.bindStateHandler(stateHandler)
        layout.setSeed(seed)
        // Layout is always computed at REFERENCE_WIDTH, so it does not depend on the output size;
        // drawToCanvas scales it later.
        this.layoutData = layout.generateLayoutData(text, REFERENCE_WIDTH)
    }

    /**
     * Renders the layout to the given canvas.
     * @param canvas the canvas to draw to
     * @param targetWidth the target width of the drawn layout
     * @param argbColor the color of the text
     * @param inverted whether the renderer is used in an inverted layout or not
     */
    @SuppressLint("WrongCall")
    fun drawToCanvas(canvas: Canvas, targetWidth: Float, argbColor: Int, inverted: Boolean) {
        val scale = targetWidth / REFERENCE_WIDTH
        // Throws if no layout exists. The output height is targetWidth divided by the layout
        // aspect; for example, width 500 with aspect 2 gives height 250.
        val targetAspect = calculateAspect()
        val backupLayoutElements = layoutData ?: throw RuntimeException("generate layout first")
        Math.round(targetWidth).let { width ->
            Math.round(width / targetAspect).let { height ->
                MultiRect.obtain().also {
                    it.top = backupLayoutElements.relativeInsets.top
                    it.left = backupLayoutElements.relativeInsets.left
                    it.bottom = backupLayoutElements.relativeInsets.bottom
                    it.right = backupLayoutElements.relativeInsets.right
                }.scaleSize(
                    REFERENCE_WIDTH
                ).let { textArea ->
                    val lineSpacing = backupLayoutElements.relativeLineSpacing * REFERENCE_WIDTH

                    var currentY = textArea.top
                    canvas.save()
                    try {
                        // The background is drawn before canvas.scale, so it uses the real output
                        // pixel size, not reference units.
                        backupLayoutElements.background?.render(
                            canvas,
                            SizeValue(width.toFloat(), height.toFloat()),
                            backupLayoutElements.relativeInsets,
                            if (inverted) Color.WHITE else argbColor,
                            PseudoRandom(seed),
                        )
                        // From here on, one reference unit becomes targetWidth/1000 pixels.
                        canvas.scale(scale, scale)
                        Transformation.obtain().let { transformation ->
                            backupLayoutElements.rows.forEach { lineElement ->
                                canvas.save()
                                // The transformation is reused for each row, so it is reset first;
                                // otherwise translations and skews would build up from row to row.
                                transformation.reset()
                                transformation.postTranslate(
                                    textArea.left,
                                    currentY,
                                )
                                // Skew is applied after the translate, so it shears around the
                                // canvas origin rather than the row's own top-left corner.
                                transformation.postSkew(
                                    0f,
                                    lineElement.shearingAngle,
                                )
                                canvas.concat(transformation)

                                // The row's shared attributes are overwritten on every draw, so
                                // the color follows the latest call. In inverted mode everything
                                // is drawn white, so it can be used as a mask.
                                lineElement.attributes.textColor = if (inverted) Color.WHITE else argbColor
                                lineElement.attributes.tintColor = if (inverted) Color.WHITE else argbColor

                                if (lineElement is TextDesignRowMasked) {
                                    lineElement.backgroundColor = if (inverted) Color.WHITE else argbColor
                                    lineElement.usedInInvertedLayout = inverted
                                }

                                lineElement.willRender(canvas)
                                lineElement.render(canvas)
                                lineElement.didRender(canvas)
                                // Each row's save is matched by this restore, so one row's
                                // transform never carries over to the next.
                                canvas.restore()

                                // The next row starts below this row's height plus the spacing,
                                // both in reference units.
                                currentY += lineElement.size.height + lineSpacing
                            }
                            transformation.recycle()
                        }
                    } finally {
                        // In finally, the outer save is undone even if a row's render throws.
                        canvas.restore()
                    }

                    // If it is used with inverted background clear the resulting image
                    if (inverted) {
                        // The rect reaches one pixel past each edge so rounding leaves no
                        // uncovered border. SRC_OUT fills argbColor only where nothing was drawn,
                        // so the white shapes become transparent holes.
                        MultiRect.obtain(-1f, -1f, width + 1f, height + 1f).also { rect ->
                            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
                            paint.color = argbColor
                            canvas.drawRect(rect, paint)
                            rect.recycle()
                        }
                    }
                }
            }
        }
    }

    /**
     * Calculates the aspect ratio of the current layout and returns it.
     * @throws [RuntimeException] if [createLayout] is not called before
     */
    fun calculateAspect(): Float {
        val backupLayoutElements = layoutData ?: throw RuntimeException("generate layout first")

        val layoutWidth: Float = backupLayoutElements.size.width
        val layoutHeight: Float = backupLayoutElements.size.height

        // A zero layout height gives an infinite or NaN aspect.
        return layoutWidth / layoutHeight
    }
}
