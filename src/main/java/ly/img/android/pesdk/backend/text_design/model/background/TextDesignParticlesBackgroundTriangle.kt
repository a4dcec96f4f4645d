/*
 * Supplies TextDesignParticlesBackground with the ten triangle drawables, wrapped by
 * ImageSource.create in resource order 01 to 10, and adds nothing of its own.
 */
package ly.img.android.pesdk.backend.text_design.model.background

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.text_design.R as TextDesignResources

/**
 * Unlike the brush and circle variants, no second constructor argument follows the list, so the
 * superclass falls back on whatever it uses when that value is absent instead of 0.06f.
 */
class TextDesignParticlesBackgroundTriangle : TextDesignParticlesBackground(
    arrayOf(
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_triangle_01),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_triangle_02),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_triangle_03),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_triangle_04),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_triangle_05),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_triangle_06),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_triangle_07),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_triangle_08),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_triangle_09),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_triangle_10)
    ).asList()
)
