/*
 * Loads one page of stickers at a time into a shared list that backs the grid adapter, with each
 * page's offset equal to the list's current size. A page request starts in onViewCreated, again
 * whenever the last row is bound, and anew after a search clears the list. pageJob and hasMore
 * keep the requests to one in flight and stop them at the end. Previews and chosen stickers are
 * fetched with the HTTP client's call factory on the IO dispatcher, and results are applied on the
 * main thread. onDestroy cancels the scope, which ends every pending load.
 */
package ly.img.android.pesdk.giphy.feed

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.giphy.data.GiphyData
import ly.img.android.pesdk.giphy.model.state.GiphySettings
import ly.img.android.pesdk.giphy.network.ApiService
import ly.img.android.pesdk.giphy.network.GiphyAPI
import ly.img.android.pesdk.ui.activity.ImgLyContext
import ly.img.android.pesdk.ui.giphy_sticker.R
import ly.img.android.pesdk.ui.sticker.custom.CustomStickersFragment
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * The Giphy sticker category: trending stickers, or the results of a search, in a grid that loads
 * the next page when its end is shown. A chosen sticker is downloaded into the cache and handed to
 * the sticker panel. A failed request shows a message and leaves the grid and the image as they were.
 */
class GiphyStickerFragment : CustomStickersFragment() {

    /**
     * The Main dispatcher keeps all changes to stickers and the adapter on the main thread;
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Appended to by loadPage and cleared by search; its size is the offset of the next page.
     */
    private val stickers = ArrayList<GiphyData.Sticker>()
    /**
     * Once false, loadPage does nothing until search sets it back to true.
     */
    private var hasMore = true
    /**
     * The page request in flight, if any; it lets loadPage skip duplicate requests and lets search
     * cancel a stale one.
     */
    private var pageJob: Job? = null
    /**
     * Null between onDestroyView and the next onViewCreated, so messages from jobs still running
     * are dropped.
     */
    private var messageView: TextView? = null

    /**
     * Read through the activity on each access; requireActivity throws if the fragment is not
     * attached.
     */
    private val settings: GiphySettings
        get() = (requireActivity() as ImgLyContext).stateHandler.getSettingsModel(GiphySettings::class.java)

    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = stickers.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // With a parent width of 1080, 4 columns and a cell ratio of 1.5, the cell height is
            // 270 * 1.5 = 405.
            val size = parent.width / settings.gridColumnCount
            val image = ImageView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (size * settings.gridCellRatio).toInt())
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            return object : RecyclerView.ViewHolder(image) {}.also { holder ->
                image.setOnClickListener {
                    // A holder that is being removed has no position, and its clicks are ignored.
                    holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { choose(stickers[it]) }
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val image = holder.itemView as ImageView
            val url = stickers[position].images.preview?.url
            // The tag records which URL this view awaits; a load that finishes after the view was
            // rebound sees a different tag and leaves the image alone.
            image.tag = url
            // Cleared first, so a recycled cell does not show its previous sticker while the new
            // one loads.
            image.setImageBitmap(null)
            if (url != null) scope.launch {
                // A failed fetch or undecodable bytes give null, which leaves the cell empty.
                val bitmap = withContext(Dispatchers.IO) { fetch(url)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
                if (image.tag == url) image.setImageBitmap(bitmap)
            }
            // Showing the last row asks for the next page.
            if (position >= stickers.size - settings.gridColumnCount) loadPage()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.imgly_panel_giphy_sticker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        messageView = view.findViewById(R.id.giphyMessage)
        view.findViewById<RecyclerView>(R.id.giphyGrid)!!.also {
            it.layoutManager = GridLayoutManager(view.context, settings.gridColumnCount)
            it.adapter = adapter
        }
        view.findViewById<EditText>(R.id.giphySearch)!!.also { search ->
            search.setText(settings.searchText)
            search.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(search.text.toString())
                    true
                } else false
            }
        }
        // The first page comes from the stored search text, or from trending when that text is
        // empty.
        loadPage()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        messageView = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the page, preview and download jobs, so none of them touches the adapter after
        // this.
        scope.cancel()
    }

    /** Shows the results for [text] from their first page, or the trending stickers if it is blank. */
    fun search(text: String) {
        // Stored in the settings, so loadPage reads it and the search field shows it when the view
        // is created again.
        settings.searchText = text.trim()
        // The old request is cancelled so its page is not appended to the new list.
        pageJob?.cancel()
        pageJob = null
        stickers.clear()
        hasMore = true
        adapter.notifyDataSetChanged()
        loadPage()
    }

    /** Asks for the page after the stickers shown, unless one is on its way or there is none. */
    private fun loadPage() {
        // Returns early while a page is loading or after the last page has arrived.
        if (pageJob?.isActive == true || !hasMore) return
        val settings = settings
        val term = settings.searchText
        // Taken before launch: with 50 stickers shown, the request starts at offset 50.
        val offset = stickers.size
        pageJob = scope.launch {
            try {
                val api = GiphyAPI.retrofitApiService(settings.baseUrl)
                val key = settings.apiKey ?: ""
                val page = if (term.isEmpty()) {
                    api.getTrendingStickerFeed(offset, ApiService.PAGINATION_LIMIT, settings.rating, settings.language, key)
                } else {
                    api.searchStickers(offset, ApiService.PAGINATION_LIMIT, settings.rating, settings.language, key, term)
                }
                // With offset 50, count 25 and total 80, 75 < 80 means more pages follow; an empty
                // page stops paging whatever the total says.
                hasMore = page.pagination.hasMore && page.data.isNotEmpty()
                stickers.addAll(page.data)
                // Only the new range is announced, starting at the old size.
                adapter.notifyItemRangeInserted(offset, page.data.size)
                // Passing 0 hides the message; the no-results text shows only when the list is
                // still empty.
                showMessage(if (stickers.isEmpty()) R.string.imgly_giphy_no_results else 0)
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by search or onDestroy does not show as an error.
                throw e
            } catch (e: Exception) {
                // The list and hasMore stay unchanged, so binding the last row again retries the
                // same page.
                showMessage(R.string.imgly_giphy_error)
            }
        }
    }

    /** Downloads the sticker and hands it to the sticker panel; on a failure it shows a message. */
    private fun choose(sticker: GiphyData.Sticker) {
        // A sticker without an original rendition cannot be chosen.
        val url = sticker.images.original?.url ?: return
        scope.launch {
            // The file name comes from the sticker's id, so choosing the same sticker again
            // overwrites its file.
            val file = withContext(Dispatchers.IO) {
                fetch(url)?.let { bytes ->
                    File(requireContext().cacheDir, "imgly_giphy_${sticker.id}.gif").also { it.writeBytes(bytes) }
                }
            }
            // Null means the fetch failed.
            if (file == null) {
                showMessage(R.string.imgly_giphy_error)
            } else {
                showMessage(0)
                stickerSelectedListener.onStickerSelected(ImageSource.create(Uri.fromFile(file)))
            }
        }
    }

    /**
     * 0 hides the message view; any other value is a string resource that is shown.
     */
    private fun showMessage(text: Int) {
        messageView?.apply {
            visibility = if (text == 0) View.GONE else View.VISIBLE
            if (text != 0) setText(text)
        }
    }

    /** @return the body of the file at [url], or null if it cannot be had */
    private fun fetch(url: String): ByteArray? = try {
        // A plain GET through the client behind the shared Retrofit instance; use closes the
        // response, and a non-success status gives null.
        ApiService.retrofit.callFactory().newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (response.isSuccessful) response.body?.bytes() else null
        }
    } catch (e: IOException) {
        // Network and read failures give null.
        null
    } catch (e: IllegalArgumentException) {
        // OkHttp's request builder throws this for a malformed URL.
        null
    }
}
