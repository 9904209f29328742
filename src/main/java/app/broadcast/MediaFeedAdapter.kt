package app.broadcast

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.attachments.FileService
import com.bumptech.glide.Glide
import com.cascade.secure.R
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.MessageDao

/**
 * The pictures and videos of a conversation, as thumbnails. Items are messages with an
 * attachment, date headers (a String: the whole grid of the media screen has them) and, last, the
 * number of media left out (a Long: the short strip of an info screen ends with a "more" tile
 * that opens the media screen).
 */
class MediaFeedAdapter(
    items: List<Any>,
    private val listener: ItemClickListener,
    var thumbnailSize: Int,
    private val fileService: FileService?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** The strip of a contact's info screen: its latest media, read from the database. */
    constructor(jid: String?, listener: ItemClickListener) : this(stripItems(jid), listener, 0, null)

    interface ItemClickListener {
        /** A picture or video was tapped at position in the adapter (headers included). */
        fun onItemClick(message: Message2, position: Int)

        /** The "more" tile was tapped. */
        fun onViewAll() {}

        fun onSelectionCleared() {}
    }

    private val items = ArrayList(items)

    /** The thumbnail of the "more" tile. */
    var headerThumbnail: ByteArray? = null

    /** The positions of the date headers. */
    val headerPositions: List<Int>
        get() = items.indices.filter { items[it] is String }

    fun setItems(newItems: List<Any>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long = when (val item = items[position]) {
        is Message2 -> item.id ?: RecyclerView.NO_ID
        else -> -(position + 1L)
    }

    override fun getItemViewType(position: Int): Int = when (val item = items[position]) {
        is String -> TYPE_HEADER
        is Message2 -> if (FileService.isVideoMime(item.attachment?.mime)) TYPE_VIDEO else TYPE_IMAGE
        else -> TYPE_MORE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HEADER -> HeaderViewHolder(inflater.inflate(R.layout.row_media_feed_header, parent, false))
            TYPE_MORE -> MoreViewHolder(inflater.inflate(R.layout.row_media_feed_more, parent, false))
            else -> MediaViewHolder(inflater.inflate(R.layout.row_media_feed_item, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (holder) {
            is HeaderViewHolder -> holder.text.text = item as String
            is MoreViewHolder -> {
                holder.count.text = "+$item"
                sized(holder.itemView)
                Glide.with(holder.itemView).load(headerThumbnail).centerCrop().into(holder.thumbnail)
                holder.itemView.setOnClickListener { listener.onViewAll() }
            }
            is MediaViewHolder -> {
                val message = item as Message2
                sized(holder.itemView)
                holder.videoIcon.visibility = if (getItemViewType(position) == TYPE_VIDEO) View.VISIBLE else View.GONE
                Glide.with(holder.itemView).load(message.attachment?.thumbnail_data).centerCrop().into(holder.thumbnail)
                // The adapter position: a listener on a feed with month headers skips them itself.
                holder.itemView.setOnClickListener { listener.onItemClick(message, holder.bindingAdapterPosition) }
            }
        }
    }

    private fun sized(view: View) {
        if (thumbnailSize > 0) {
            view.layoutParams = view.layoutParams.apply { width = thumbnailSize; height = thumbnailSize }
        }
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.media_header)
    }

    class MediaViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = view.findViewById(R.id.media_thumbnail)
        val videoIcon: ImageView = view.findViewById(R.id.media_video_icon)
    }

    class MoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = view.findViewById(R.id.media_thumbnail)
        val count: TextView = view.findViewById(R.id.media_more_count)
    }

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_IMAGE = 1
        const val TYPE_VIDEO = 2
        const val TYPE_MORE = 3

        /** The strip shows this many media at most. */
        private const val STRIP_SIZE = 12

        private fun stripItems(jid: String?): List<Any> {
            if (jid == null) return emptyList()
            // The same messages, in the same order, as the media screens page through.
            val media = AppDatabase.getMessageDao().queryBuilder()
                .where(MessageDao.Properties.Attachment_id.isNotNull)
                .whereOr(
                    MessageDao.Properties.Group_jid.eq(jid),
                    MessageDao.Properties.Related_jid.eq(jid),
                    MessageDao.Properties.Handle.eq(jid)
                )
                .orderDesc(MessageDao.Properties.Created_time, MessageDao.Properties.Id)
                .list()
            val items = ArrayList<Any>(media.take(STRIP_SIZE))
            if (media.size > STRIP_SIZE) items.add((media.size - STRIP_SIZE).toLong())
            return items
        }
    }
}
