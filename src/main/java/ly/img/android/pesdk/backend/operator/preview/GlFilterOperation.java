/*
 * Applies the filter chosen in FilterSettings to the source texture. Each doOperation first checks
 * whether the filter object changed. A LUT filter loads its bitmap into lutTexture, a hatch or
 * duotone filter is just kept, and any other filter clears currentFilter. While the dirty flag is
 * set, the matching program draws into a framebuffer resized to the source. The dirty flag is
 * raised by a filter change, by the settings events routed through flagAsDirty, or by
 * GlOperation.render when the source texture changes. The framebuffer is returned while a
 * supported filter is active; otherwise the source passes through.
 */
package ly.img.android.pesdk.backend.operator.preview;

import android.graphics.Color;
import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlShape;
import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.opengl.textures.GlImageTexture;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.pesdk.annotations.OnEvent;
import ly.img.android.pesdk.backend.filter.DuotoneFilterAsset;
import ly.img.android.pesdk.backend.filter.FilterAsset;
import ly.img.android.pesdk.backend.filter.FilterAssetHatch;
import ly.img.android.pesdk.backend.filter.LutColorFilterAsset;
import ly.img.android.pesdk.backend.model.state.FilterSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.opengl.programs.GlProgram3DLut;
import ly.img.android.pesdk.backend.opengl.programs.GlProgramDuoTone;
import ly.img.android.pesdk.backend.opengl.programs.GlProgramHatch;
import ly.img.android.pesdk.utils.MathUtils;

/**
 * Applies the active LUT, hatch or duotone {@link FilterAsset} of the {@link FilterSettings}
 * to the source texture. Other filters pass the source texture through unchanged.
 */
public class GlFilterOperation extends GlOperation {
    private GlProgram3DLut lutProgram;
    private GlImageTexture lutTexture;
    private GlFrameBufferTexture frameBufferTexture;
    private FilterSettings filterSettings;
    private GlShape shape;

    /**
     * A null value means no supported filter is active, which makes doOperation return the source
     * texture.
     */
    private FilterAsset currentFilter = null;
    private GlProgramHatch hatchProgram;
    private GlProgramDuoTone duoToneProgram;

    @Override
    protected void glSetup() {
        shape = new GlShape(GlShape.FILL_VIEWPORT_VERTICES_DATA, true);
        lutProgram = new GlProgram3DLut();
        hatchProgram = new GlProgramHatch();
        duoToneProgram = new GlProgramDuoTone();
        lutTexture = new GlImageTexture();
        lutTexture.setBehave(GLES20.GL_NEAREST, GLES20.GL_CLAMP_TO_EDGE);

        frameBufferTexture = new GlFrameBufferTexture(stageWidth, stageHeight);
        frameBufferTexture.setBehave(GLES20.GL_NEAREST, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
    }

    @Override
    public void bindStateHandler(StateHandler stateHandler) {
        filterSettings = stateHandler.getSettingsModel(FilterSettings.class);
    }

    @Override
    public GlTexture doOperation(GlTexture sourceTexture) {
        FilterAsset filter = filterSettings.getFilter();
        // While currentFilter is null, this block runs on every call, so an unsupported or null
        // filter is rechecked each time; only instanceof tests run then.
        if (currentFilter == null || !currentFilter.equals(filter)) {
            if (filter instanceof LutColorFilterAsset) {
                currentFilter = filter;
                // The LUT bitmap is uploaded only when the filter changes, not on every frame.
                lutTexture.setBitmap(((LutColorFilterAsset) filter).getLutBitmap());
                flagAsDirty();
            } else if (filter instanceof FilterAssetHatch
                    || filter instanceof DuotoneFilterAsset) {
                currentFilter = filter;
                flagAsDirty();
            } else
                currentFilter = null;
        }

        if (isDirty()) {
            // The output takes the size of the source texture, not the stage size set in glSetup.
            frameBufferTexture.changeSize(sourceTexture);

            if (currentFilter instanceof LutColorFilterAsset) {
                LutColorFilterAsset lutColorFilter = (LutColorFilterAsset) currentFilter;

                frameBufferTexture.startRecord();
                lutProgram.setUseDynamicInput(sourceTexture.isExternalTexture());
                shape.enable(lutProgram);
                // Texture size and tile counts tell the shader how the LUT bitmap is laid out as a
                // grid of tiles.
                lutProgram.setUniformTexRes(lutColorFilter.getTextureSize());
                lutProgram.setUniformHTileCount(lutColorFilter.getHorizontalTileCount());
                lutProgram.setUniformVTileCount(lutColorFilter.getVerticalTileCount());
                lutProgram.setUniformIntensity(filterSettings.getIntensity());
                lutProgram.setUniformImage(sourceTexture);
                lutProgram.setUniformLutTexture(lutTexture);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                shape.disable();
                frameBufferTexture.stopRecord();
            } else if (currentFilter instanceof FilterAssetHatch) {
                frameBufferTexture.startRecord();
                shape.enable(hatchProgram);
                // This is integer division, so a 1080 by 1920 stage gives a delta of 18, and a
                // side shorter than 60 px gives 0.
                hatchProgram.setDelta(Math.min(stageWidth, stageHeight) / 60);
                hatchProgram.setWidth(stageWidth);
                hatchProgram.setHeight(stageHeight);
                hatchProgram.setUniformImage(sourceTexture);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                shape.disable();
                frameBufferTexture.stopRecord();
            } else if (currentFilter instanceof DuotoneFilterAsset) {
                DuotoneFilterAsset duotoneFilter = (DuotoneFilterAsset) currentFilter;
                int light = duotoneFilter.getLightColor();
                int dark = duotoneFilter.getDarkColor();

                frameBufferTexture.startRecord();
                duoToneProgram.setUseDynamicInput(sourceTexture.isExternalTexture());
                shape.enable(duoToneProgram);

                // The intensity setting is remapped from the 0..1 range to -1..1, so the end
                // points 0 and 1 become -1 and 1.
                float intensity = MathUtils.mapRange(filterSettings.getIntensity(), 0f, 1f, -1f, 1f);
                duoToneProgram.setUniformIntensity(intensity);
                // The packed ARGB colour ints are split into channels and scaled to 0..1; for
                // example, a red channel of 255 becomes 1f.
                duoToneProgram.setUniformLight(
                        (float) Color.red(light) / 255f,
                        (float) Color.green(light) / 255f,
                        (float) Color.blue(light) / 255f,
                        (float) Color.alpha(light) / 255f
                );
                duoToneProgram.setUniformDark(
                        (float) Color.red(dark) / 255f,
                        (float) Color.green(dark) / 255f,
                        (float) Color.blue(dark) / 255f,
                        (float) Color.alpha(dark) / 255f

                );
                duoToneProgram.setUniformImage(sourceTexture);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

                shape.disable();
                frameBufferTexture.stopRecord();
            }
        }
        // The framebuffer is returned even if it was not redrawn on this call, so it holds the
        // last filtered result.
        return currentFilter != null ? frameBufferTexture : sourceTexture;
    }

    /**
     * This override only delegates to the superclass. Its annotation lists the same two event keys
     * that the event accessor maps to this method.
     */
    @Override
    @OnEvent({"FilterSettings.FILTER", "FilterSettings.INTENSITY"})
    public void flagAsDirty() {
        super.flagAsDirty();
    }
}
