/*
 * Binds CommentData rows into the news row layout and reuses NewsAdapter.ViewHolder. The title
 * comes from the comment's News, the username goes into the source field, and the message goes
 * into the text field, which is made visible. A title click and a row click are forwarded to
 * separate optional listeners, each with the comment's News. Binding the last position while
 * mMoreNewsAvailable calls onLoadMore, so paging is driven by binding.
 */
package com.calrodex.fksarajevo.services

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.calrodex.fksarajevo.App
import com.calrodex.fksarajevo.R
import com.calrodex.fksarajevo.models.News
import com.calrodex.fksarajevo.models.pojo.CommentData

/**
 * Rows of comments: the news title (a click opens the news), the user, the message and the date
 * (a click opens the comments). Reaching the last row asks for more while mMoreNewsAvailable.
 */
class CommentsAdapter(private val app: App, private val comments: ArrayList<CommentData>?) :
    RecyclerView.Adapter<NewsAdapter.ViewHolder>() {

    interface OnCommentClickListener {
        fun onCommentClick(news: News)
    }

    interface OnCommentTitleClickListener {
        fun onCommentTitleClick(news: News)
    }

    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    var mLargeScreen = false
    var mMoreNewsAvailable = true
    var mOnCommentClickListener: OnCommentClickListener? = null
    var mOnCommentTitleClickListener: OnCommentTitleClickListener? = null
    var mOnLoadMoreListener: OnLoadMoreListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsAdapter.ViewHolder {
        return NewsAdapter.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_news, parent, false))
    }

    /**
     * A null list counts as empty, so onBindViewHolder is never reached with it.
     */
    override fun getItemCount(): Int = comments?.size ?: 0

    override fun onBindViewHolder(holder: NewsAdapter.ViewHolder, position: Int) {
        // The date passed to bind is the comment's own date, not the news date.
        val comment = comments!![position]
        holder.bind(comment.news.title, comment.date, mLargeScreen)
        holder.source.text = comment.username
        holder.text.text = comment.message
        // Set on every bind, since comment rows always show their message text.
        holder.text.visibility = View.VISIBLE
        // The title has its own listener, so a tap on it goes to the title listener and not to the
        // row listener below.
        holder.title.setOnClickListener { mOnCommentTitleClickListener?.onCommentTitleClick(comment.news) }
        holder.itemView.setOnClickListener { mOnCommentClickListener?.onCommentClick(comment.news) }
        // For example, with 20 comments, binding position 19 asks for more. Owners stop this by
        // setting mMoreNewsAvailable to false.
        if (position == itemCount - 1 && mMoreNewsAvailable) {
            mOnLoadMoreListener?.onLoadMore()
        }
    }
}
