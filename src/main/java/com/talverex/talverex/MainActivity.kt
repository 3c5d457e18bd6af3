package com.talverex.talverex

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

/**
 * The home page; its layout holds the DibuDH bottom bar.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
