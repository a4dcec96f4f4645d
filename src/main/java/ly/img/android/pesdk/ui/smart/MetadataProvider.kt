package ly.img.android.pesdk.ui.smart

/**
 * A dialog that asks for the metadata of a sticker and hands it to its listener.
 */
interface MetadataProvider {
    fun setStickerMetadataListener(listener: StickerMetadataListener)
}
