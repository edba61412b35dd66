/*
 * Binds News items into item_news rows: title and date through ViewHolder.bind, the display source
 * from the app, and the image through Utils.loadImageUrl. A row click is forwarded with its News
 * to mOnNewsClickListener. Binding the last position while mMoreNewsAvailable holds calls
 * mOnLoadMoreListener, so the owner's paging is driven by what the RecyclerView binds. ViewHolder
 * is shared with CommentsAdapter, which fills the same fields.
 */
package com.calrodex.fksarajevo.services

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calrodex.fksarajevo.App
import com.calrodex.fksarajevo.R
import com.calrodex.fksarajevo.helpers.Utils
import com.calrodex.fksarajevo.models.News
import java.util.Date

/**
 * Rows of news, for the type "news" and "videos" alike: image, title, source and date. Reaching
 * the last row asks for more while mMoreNewsAvailable.
 */
class NewsAdapter(private val app: App, private val newsList: ArrayList<News>?, @Suppress("UNUSED_PARAMETER") type: String) :
    RecyclerView.Adapter<NewsAdapter.ViewHolder>() {

    interface OnNewsClickListener {
        fun onClick(news: News)
    }

    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    /**
     * Read at every bind. Owners set it to false when no further page should be requested.
     */
    var mMoreNewsAvailable = true
    /**
     * When true, bind enlarges the title to 22sp.
     */
    var mLargeScreen = false
    var mOnNewsClickListener: OnNewsClickListener? = null
    var mOnLoadMoreListener: OnLoadMoreListener? = null

    /**
     * Looks up the five views of item_news once per holder so binds reuse them.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.item_image)
        val title: TextView = view.findViewById(R.id.item_title)
        val text: TextView = view.findViewById(R.id.item_text)
        val source: TextView = view.findViewById(R.id.item_source)
        val date: TextView = view.findViewById(R.id.item_date)

        /** Title and date in the app's fonts, bigger on large screens. */
        fun bind(title: String, date: Date?, largeScreen: Boolean) {
            this.title.text = title
            this.title.typeface = Utils.getTypeface(itemView.context, "typeface_bold")
            if (largeScreen) this.title.textSize = 22f
            // Shown relative to now, for example "2 hours ago". A null date gives an empty string.
            this.date.text = date?.let { DateUtils.getRelativeTimeSpanString(it.time) } ?: ""
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_news, parent, false))
    }

    /**
     * A null list counts as empty.
     */
    override fun getItemCount(): Int = newsList?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val news = newsList!![position]
        holder.bind(news.title, news.date, mLargeScreen)
        holder.source.text = app.getDisplaySource(news.source)
        // GONE when there is no image, so the row takes no space for it. loadImageUrl then returns
        // without loading anything.
        holder.image.visibility = if (news.image.isEmpty()) View.GONE else View.VISIBLE
        Utils.loadImageUrl(news.image, holder.image, true, null)
        // The listener captures this row's News, so a recycled holder reports the news it was last
        // bound to.
        holder.itemView.setOnClickListener { mOnNewsClickListener?.onClick(news) }
        // For example, with 20 items, binding position 19 requests the next page while the flag is
        // true.
        if (position == itemCount - 1 && mMoreNewsAvailable) {
            mOnLoadMoreListener?.onLoadMore()
        }
    }
}
