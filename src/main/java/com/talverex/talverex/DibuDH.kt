/*
 * Bottom navigation bar that inflates yedi_daohang into itself and wires four buttons to start
 * activities. One button opens a popup menu, and the chosen item's title is passed on as the
 * "name" extra.
 */
package com.talverex.talverex

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupMenu
import org.jetbrains.anko.startActivity

class DibuDH(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    /**
     * Lazy, so the lookup happens after the inflate in init rather than during construction, when
     * no child views exist yet.
     */
    val index by lazy { findViewById<Button>(R.id.index) }
    val website by lazy { findViewById<Button>(R.id.website) }
    val fuwu by lazy { findViewById<Button>(R.id.fuwu) }
    init {
        LayoutInflater.from(context).inflate(R.layout.yedi_daohang, this)
        index.setOnClickListener(object : View.OnClickListener {
            // The host context must be an Activity; any other context makes this cast throw.
            override fun onClick(v: View?) {
                (this@DibuDH.context as Activity).startActivity<MainActivity>()
            }

        })
        website.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                (this@DibuDH.context as Activity).startActivity<WebsiteActivity>()
            }

        })
        fuwu.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                val pop = PopupMenu(this@DibuDH.context, fuwu)
                pop.inflate(R.menu.main)
                pop.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        // FuwuActivity picks its fragment by comparing this title with four fixed
                        // names; a title that matches none brings up no new fragment.
                        val title = item.title.toString()
                        (this@DibuDH.context as Activity).startActivity<FuwuActivity>("name" to title)
                        return true
                    }
                })
                pop.show()
            }
        })
        findViewById<Button>(R.id.zixun).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                //启动咨询界面吧
                (this@DibuDH.context as Activity).startActivity<ZixunActivity>()
            }

        })
    }
}
