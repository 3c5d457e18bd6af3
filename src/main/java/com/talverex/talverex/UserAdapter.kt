/*
 * Binds each User to a row, reusing convertView when the list passes one back. Because of that
 * reuse, every field is set on every bind, which overwrites whatever the previous user left in the
 * row.
 */
package com.talverex.talverex

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Fills custom_item from a User: name, online state ("1" is online), unread mark and count.
 */
class UserAdapter(context: Context, val resourceId: Int, data: List<User>) : ArrayAdapter<User>(context, resourceId, data) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(resourceId, parent, false)
        val user = getItem(position)!!
        view.findViewById<TextView>(R.id.custom_name).text = user.username
        view.findViewById<TextView>(R.id.custom_online).text = if (user.isonline == "1") "在线" else "离线"
        // INVISIBLE rather than GONE keeps the row the same size whether or not the user has
        // unread messages.
        val news = if (user.hasmes) View.VISIBLE else View.INVISIBLE
        view.findViewById<TextView>(R.id.custom_news).visibility = news
        view.findViewById<TextView>(R.id.custom_news_num).visibility = news
        view.findViewById<TextView>(R.id.custom_news_num).text = user.mesnums.toString()
        return view
    }
}
