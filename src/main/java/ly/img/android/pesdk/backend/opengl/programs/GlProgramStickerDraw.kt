/*
 * Draws a sticker texture with a shader pair held in the annotation, for the base class that
 * annotation names. Each fragment is un-premultiplied, passed through a 4x4 color matrix plus an
 * offset, clamped and premultiplied again. Fragments whose background coordinate lies outside 0..1
 * are replaced by diagonal stripes in the outside line color, scaled by the sticker's alpha. The
 * Kotlin class only turns an Android ColorMatrix into the matrix and offset uniforms.
 */
package ly.img.android.pesdk.backend.opengl.programs

import android.graphics.ColorMatrix

import ly.img.android.pesdk.annotations.gl.GlProgramCreate
import ly.img.android.pesdk.backend.programs.GlProgramBase_StickerDraw

/**
 * Stripes come from mod(50 * (x * aspect + y), 2) < 1.5, so three quarters of each period is line.
 * For example, x * aspect + y = 0.01 gives 0.5, which is drawn, and 0.035 gives 1.75, which is
 * transparent. Inside 0..1 the second mix has weight 0, so only the matrix-corrected color is
 * output.
 */
@GlProgramCreate(
        create = "GlProgramBase_StickerDraw",

        vertexShaderCode =
        """
        attribute vec4 a_position;
        attribute vec4 a_texCoord;
        attribute vec4 a_backgroundTexCoord;
            
        varying vec2 v_texCoord;
        varying vec2 v_backgroundTexCoord;
            
        void main() {
            gl_Position = a_position;
            v_texCoord = a_texCoord.xy;
            v_backgroundTexCoord = a_backgroundTexCoord.xy;
        }
    """,

        fragmentShaderCode =
        """
        precision mediump float;
        
        uniform mediump #INPUT_TYPE u_image;
        uniform mat4 u_colorMatrix;
        uniform vec4 u_colorOffset;
        
        uniform vec4 u_outsideLineColor;
        uniform vec4 u_outsideRangeRect; //(left, top, width, height)
        uniform float u_outsideLineAspect;
        
        varying vec2 v_texCoord;
        varying vec2 v_backgroundTexCoord;
        
        const float lineCount   = 50.0;
        const float lineWeight  = 1.5;
        const vec3  grayWeights = vec3(0.0125, 0.025, 0.00625);
        
        void main() {
            vec4 color = texture2D(u_image, v_texCoord);
        
            color.rgb /= color.a; // Undo premultiply alpha
        
            // Apply Color Matrix
            color = clamp(color * u_colorMatrix + u_colorOffset, 0.0, 1.0);
        
            color.rgb *= color.a; // Do premultiply alpha
        
            // Calculate outside stripes
            vec2 fullStageCoords = (v_backgroundTexCoord.xy * u_outsideRangeRect.zw) + u_outsideRangeRect.xy;
            bool vis = lineWeight > mod(lineCount * (fullStageCoords.x * u_outsideLineAspect + fullStageCoords.y), 2.0);
        
            // Check if outside
            gl_FragColor = mix(
                color,
                mix(
                  vec4(0.,0.,0., 0.),
                  clamp(u_outsideLineColor * color.a, 0.0, 1.0),
                  float(vis)
                ),
                float(
                    v_backgroundTexCoord.x < 0.0 || // Left
                    v_backgroundTexCoord.y < 0.0 || // Top
                    v_backgroundTexCoord.x > 1.0 || // Right
                    v_backgroundTexCoord.y > 1.0    // Bottom
                )
            );
        
        }
    """
)
class GlProgramStickerDraw : GlProgramBase_StickerDraw() {

    // Reused buffer for the 4x4 part of the matrix, overwritten on every call.
    private val colorValues = FloatArray(16)

    // Android's ColorMatrix is 4 rows of 5 floats. Columns 0..3 of each row form the 4x4 matrix,
    // and column 4 is an additive offset in 0..255 units. That offset is divided by 255 to match
    // the shader's 0..1 colors, so array[4] = 25.5 becomes a red offset of 0.1.
    fun setAndroidColorMatrix(matrix: ColorMatrix) {
        val array = matrix.array

        // Copies source indices 0-3, 5-8, 10-13 and 15-18, which skips the offset entries 4, 9, 14
        // and 19.
        System.arraycopy(array, 0, colorValues, 0, 4)
        System.arraycopy(array, 5, colorValues, 4, 4)
        System.arraycopy(array, 10, colorValues, 8, 4)
        System.arraycopy(array, 15, colorValues, 12, 4)

        setUniformColorMatrix(colorValues)
        setUniformColorOffset(array[4] / 255f, array[9] / 255f, array[14] / 255f, array[19] / 255f)
    }
}
