package ly.img.android.pesdk.ui.activity

import ly.img.android.IMGLYProduct

/**
 * The video editor: the editor activity of the VESDK product.
 */
open class VideoEditorActivity : EditorActivity() {
    /**
     * The product this editor reports. PhotoEditorActivity returns PESDK here.
     */
    override fun getProduct(): IMGLYProduct = IMGLYProduct.VESDK
}
