/*
 * Feeds a list view with the comments of one object. loadData pulls them from the Directory into
 * an array that getCount, getItem and getView all read. Each row shows the date, the text stripped
 * of HTML and the author name. Only comments by the current user get a visible edit button, which
 * passes the comment ID and raw text to the registered callback.
 */
package com.example.mytrekking

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.TextView

class CommentsAdapter(context: Context, private val directoryObj: Directory) : BaseAdapter() {

    interface EditCommentCallback {
        fun OnEdit(commentid: String, text: String)
    }

    private var logger = Logger()
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Empty until loadData runs, so the adapter reports zero rows before then.
     */
    private var comments : Array<Comment> = arrayOf()
    private var callback : EditCommentCallback? = null

    fun loadData(objectid: String) {
        comments = directoryObj.getComments(objectid)
    }

    fun setCallback(callback: EditCommentCallback) {
        this.callback = callback
    }

    override fun getCount(): Int {
        return comments.size
    }

    override fun getItem(position: Int): Any {
        return comments[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val comment = comments[position]

        // A fresh row is inflated on every call; convertView is not reused.
        val rowView = inflater.inflate(R.layout.object_comment, parent, false)

        val title = rowView.findViewById(R.id.comment_date) as TextView
        title.text = comment.whenAdded

        val commentText = rowView.findViewById(R.id.comment_text) as TextView
        // Shows plain text with the markup removed, while the edit callback still receives the
        // original stored text.
        commentText.text = Html.fromHtml(comment.text).toString()

        val author = rowView.findViewById(R.id.comment_author) as TextView
        author.text = directoryObj.getUserName(comment.userID.toString())

        val editButton = rowView.findViewById(R.id.edit_comment) as ImageButton
        if (directoryObj.IsCurrentUser(comment.userID)) {
            editButton.visibility = View.VISIBLE
            editButton.setOnClickListener {
                // The callback is read at click time, so one set after the rows were built still
                // applies; with none set, the click does nothing.
                callback?.OnEdit(comment.ID, comment.text)
            }
        } else {
            editButton.visibility = View.GONE
        }

        return rowView
    }
}
