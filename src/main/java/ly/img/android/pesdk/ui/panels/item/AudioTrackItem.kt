/*
 * Describes one entry of the audio track list: a selectable row, drawn with the audio track layout
 * and AudioTrackViewHolder, that is keyed by a string id and has a null name and an optional
 * thumbnail. Parcel reading goes through the superclass constructor and CREATOR.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.audio_composition.R
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.viewholder.AudioTrackViewHolder

/**
 * A track of the audio gallery; its id is the id of an [ly.img.android.pesdk.backend.model.config.AudioTrackAsset].
 */
open class AudioTrackItem : AbstractIdItem {

    /**
     * JvmOverloads also gives Java callers a constructor that takes only the id. The cast picks
     * the superclass constructor that takes a string name, here null.
     */
    @JvmOverloads
    constructor(id: String, thumbnail: ImageSource? = null) : super(id, null as String?, thumbnail)

    protected constructor(parcel: Parcel) : super(parcel)

    override fun getLayout() = R.layout.imgly_list_item_audio_track

    override fun isSelectable() = true

    override fun getViewHolderClass(): Class<out DataSourceListAdapter.RawDataSourceViewHolder> = AudioTrackViewHolder::class.java

    companion object {
        /**
         * JvmField makes CREATOR a real static field, which is where Android looks for a
         * Parcelable's creator.
         */
        @JvmField
        val CREATOR = creator { AudioTrackItem(it) }
    }
}
