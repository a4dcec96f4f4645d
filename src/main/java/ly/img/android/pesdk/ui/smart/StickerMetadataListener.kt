/*
 * Receives sticker metadata as a map of string keys to string values.
 */
package ly.img.android.pesdk.ui.smart

interface StickerMetadataListener {
    fun setMetadata(metadata: Map<String, String>)
}
