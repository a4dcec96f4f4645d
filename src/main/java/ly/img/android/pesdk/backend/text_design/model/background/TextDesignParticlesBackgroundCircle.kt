/*
 * Selects the circle drawables for the shared particle background logic: ten resources, numbered
 * 01 to 10, become ImageSource objects in that order and go to TextDesignParticlesBackground along
 * with 0.06f, the same second argument the brush variant passes.
 */
package ly.img.android.pesdk.backend.text_design.model.background

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.text_design.R as TextDesignResources

/**
 * No members are added, so instances differ from the other particle backgrounds only in these
 * images; arrayOf(...).asList() yields a fixed-size list backed by the array.
 */
class TextDesignParticlesBackgroundCircle : TextDesignParticlesBackground(
    arrayOf(
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_circle_01),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_circle_02),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_circle_03),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_circle_04),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_circle_05),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_circle_06),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_circle_07),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_circle_08),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_circle_09),
        ImageSource.create(TextDesignResources.drawable.imgly_text_design_particle_circle_10)
    ).asList(), 0.06f
)
