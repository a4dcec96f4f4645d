package ly.img.android.opengl.textures

/**
 * A texture whose content is made off the GL thread and uploaded on it by [updateTexture].
 */
interface AsyncTextureInterface {
    /**
     * Uploads new content if there is any; runs on the GL thread.
     *
     * @return true if the texture holds content that can be drawn
     */
    @Throws(InterruptedException::class)
    fun updateTexture(): Boolean
}
