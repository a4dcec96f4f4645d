/*
 * Configures one particle background variant by handing TextDesignParticlesBackground a fixed list
 * of ten brush drawables, each wrapped with ImageSource.create, together with the value 0.06f. All
 * behaviour comes from the superclass; this subclass only fixes which images it receives and in
 * what order.
 */
package ly.img.android.pesdk.backend.text_design.model.background

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.text_design.R as TextDesignResources

/**
 * The list follows the resource numbering 01 to 10, so inserting or reordering entries changes
 * which image sits at each index.
 */
class TextDesignParticlesBackgroundBrush : TextDesignParticlesBackground(
    arrayOf(
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_brush_01),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_brush_02),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_brush_03),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_brush_04),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_brush_05),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_brush_06),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_brush_07),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_brush_08),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_brush_09),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_brush_10)
    ).asList(), 0.06f
)
