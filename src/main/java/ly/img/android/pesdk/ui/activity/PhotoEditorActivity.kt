package ly.img.android.pesdk.ui.activity

import ly.img.android.IMGLYProduct

/**
 * The photo editor: the editor activity of the PESDK product.
 */
open class PhotoEditorActivity : EditorActivity() {
    /**
     * The product this editor reports. VideoEditorActivity returns VESDK here.
     */
    override fun getProduct(): IMGLYProduct = IMGLYProduct.PESDK
}
