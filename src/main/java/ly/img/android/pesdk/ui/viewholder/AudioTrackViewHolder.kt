/*
 * Shows one audio track in a list row in two passes: bindData(data) fills title and artist
 * straight from the track asset and shows any item thumbnail, then createAsyncData gathers title,
 * artist, duration and maybe a cover into an ArtistInfo that the second bindData applies. A cover
 * is fetched only when the item has no thumbnail and an image view exists, so the two passes never
 * both set the image.
 */
package ly.img.android.pesdk.ui.viewholder

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import androidx.annotation.Keep
import kotlin.math.floor
import kotlin.math.roundToInt
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.audio_composition.R
import ly.img.android.pesdk.ui.panels.item.AudioTrackItem
import ly.img.android.pesdk.ui.widgets.ImageSourceView

@Keep
class AudioTrackViewHolder @Keep constructor(view: View) :
    DataSourceListAdapter.DataSourceViewHolder<AudioTrackItem, AudioTrackViewHolder.ArtistInfo>(view),
    View.OnClickListener {
    data class ArtistInfo(
        val title: String,
        val artist: String,
        val durationInSeconds: Int,
        val cover: Bitmap?
    )

    private val assetConfig: AssetConfig = stateHandler.getSettingsModel(AssetConfig::class.java)

    private val imageView: ImageSourceView? =
        view.findViewById(R.id.image)
    private val labelView: TextView? =
        view.findViewById(R.id.label)
    private val artistView: TextView? =
        view.findViewById(R.id.artist)
    private val durationView: TextView? =
        view.findViewById(R.id.duration)
    private val playPauseIconView: View? =
        view.findViewById(R.id.play_pause_icon)
    private val contentHolder: View? =
        view.findViewById<View>(R.id.contentHolder)
            ?.also {
                it.setOnClickListener(this)
            }
    /**
     * Built on first use, so the placeholder is only decoded when some track lacks a cover; its
     * side is 64 × uiDensity rounded, e.g. 168 pixels at density 2.625, and the !! throws if
     * decoding returns null.
     */
    private val defaultCover: Bitmap by lazy {
        ImageSource
            .create(R.drawable.imgly_placeholder_album_cover)
            .getBitmap(
                (64 * uiDensity).roundToInt(),
                (64 * uiDensity).roundToInt(),
                true
            )!!

    }


    /**
     * Reports the item click before the selection.
     */
    override fun onClick(view: View) {
        dispatchOnItemClick()
        dispatchSelection()
    }

    override fun setSelectedState(isSelected: Boolean) {
        contentHolder?.isSelected = isSelected
        // The play/pause icon is enabled only on the selected row.
        playPauseIconView?.isEnabled = isSelected
    }


    /**
     * Returns null when the item's asset is missing from the audio track map.
     */
    override fun createAsyncData(data: AudioTrackItem): ArtistInfo? {
        return data.getData<AudioTrackAsset>(assetConfig.getAssetMap(AudioTrackAsset::class.java))?.let { track ->
            val title = track.fetchTitle()
            val artist = track.fetchArtist()
            val duration = track.fetchDuration()
            val cover = if (!data.hasThumbnail() && imageView != null) {
                track.fetchCover() ?: defaultCover
            } else {
                null
            }
            ArtistInfo(title, artist, duration, cover)
        }
    }

    override fun bindData(data: AudioTrackItem) {
        // A missing asset clears both labels to empty strings instead of keeping a previous item's
        // text.
        data.getData<AudioTrackAsset>(assetConfig.getAssetMap(AudioTrackAsset::class.java)).let { track ->
            labelView?.text = track?.title ?: ""
            artistView?.text = track?.artist ?: ""
        }
        if (data.hasThumbnail()) {
            data.thumbnailSource?.let { source ->
                imageView?.setImageSource(source)
            }
        }
    }


    override fun bindData(data: AudioTrackItem, artistInfo: ArtistInfo) {
        super.bindData(data, artistInfo)

        labelView?.text = artistInfo.title

        artistView?.text = artistInfo.artist

        durationView?.let {
            val durationInSeconds = artistInfo.durationInSeconds.toFloat()
            // For 125 seconds this gives 2 minutes and 125 - 120 = 5 seconds, passed in that order
            // to the format string.
            val durationInMinutes: Long = floor(durationInSeconds / 60).toLong()
            val seconds: Long = (durationInSeconds - durationInMinutes * 60).toLong()

            it.text =
                it.resources.getString(
                    R.string.vesdk_audio_composition_track_time,
                    durationInMinutes,
                    seconds
                )
        }

        // A null cover leaves the image set by the first bindData.
        artistInfo.cover?.let {
            imageView?.setImageBitmap(it)
        }
    }

}
