/*
 * Binds a list of messages to chat rows in a RecyclerView. A message goes on the right when the
 * stored account sent it and on the left when that account received it. The account is read from
 * the "user" shared preferences, so the context must be an Activity. A picture is loaded with
 * Glide only when the message's picfile is non-empty. Tapping either picture opens LypicActivity
 * with that picfile as the "url" extra.
 */
package com.talverex.talverex

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import org.jetbrains.anko.startActivity

class LiuyanAdapter(val context: Context, val lylist: List<Liuyan>):RecyclerView.Adapter<LiuyanAdapter.ViewHolder>(){
    inner class ViewHolder(view: View):RecyclerView.ViewHolder(view){
        val leftLayout:LinearLayout=view.findViewById(R.id.left_layout)
        val leftMsg:TextView=view.findViewById(R.id.left_msg)
        val leftImg:ImageView=view.findViewById(R.id.left_img)
        val rightLayout:LinearLayout=view.findViewById(R.id.right_layout)
        val rightMsg:TextView=view.findViewById(R.id.right_msg)
        val rightImg:ImageView=view.findViewById(R.id.right_img)
    }
    /**
     * Created on first bind; the cast throws if the adapter was given a context that is not an
     * Activity.
     */
    private val pref by lazy { (context as Activity).getSharedPreferences("user",Context.MODE_PRIVATE) }
    private var url=""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LiuyanAdapter.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.msg_item, parent, false)
        val holder=ViewHolder(view)
        holder.leftImg.setOnClickListener{
            // adapterPosition is read at tap time, so the message matches the row's current
            // position rather than the one at creation.
            val position=holder.adapterPosition
            val ly=lylist[position]
            this.url=ly.picfile
            (context as Activity).startActivity<LypicActivity>("url" to url)
        }
        holder.rightImg.setOnClickListener{
            val position=holder.adapterPosition
            val ly=lylist[position]
            this.url=ly.picfile
            (context as Activity).startActivity<LypicActivity>("url" to url)
        }
        return holder
    }

    override fun onBindViewHolder(holder: LiuyanAdapter.ViewHolder, position: Int) {
        // Read on every bind, so a changed account takes effect as rows are rebound.
        val account=pref.getString("account","")
        val ly=lylist[position]
        // A recycled holder keeps the visibilities of the message it showed before, so each is set here.
        holder.leftImg.visibility=View.GONE
        holder.rightImg.visibility=View.GONE
        // Example: with account "a", a message from "a" to "b" goes right, and one from "b" to "a"
        // goes left.
        if(account!=null&&account==ly.from){
            holder.leftLayout.visibility=View.GONE
            holder.rightLayout.visibility=View.VISIBLE
            holder.rightMsg.text=ly.content
            // An empty picfile means no picture, so the image stays hidden as set above.
            if(ly.picfile!=""){
                holder.rightImg.visibility=View.VISIBLE
                Glide.with(context).load(ly.picfile).into(holder.rightImg)
            }
        }else if(account!=null&&account==ly.to){
            holder.rightLayout.visibility=View.GONE
            holder.leftLayout.visibility=View.VISIBLE
            holder.leftMsg.text=ly.content
            if(ly.picfile!=""){
                holder.leftImg.visibility=View.VISIBLE
                Glide.with(context).load(ly.picfile).into(holder.leftImg)
            }
        }
    }

    override fun getItemCount(): Int {
        return lylist.size
    }
}
