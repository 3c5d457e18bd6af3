/*
 * Full-screen image viewer: Glide loads the image at the "url" extra into photoview, and a tap on
 * it closes the screen.
 */
package com.talverex.talverex

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_lypic.*

class LypicActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lypic)
        // The launching intent must carry extras with a "url" string; with no extras, !! throws.
        val url = intent.extras!!.getString("url")

        Glide.with(this).load(url).into(photoview)
        photoview.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }
}
