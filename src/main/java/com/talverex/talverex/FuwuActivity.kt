/*
 * Shows one of four service fragments in fragment_fuwu, chosen by the "name" extra that DibuDH
 * sets from a popup menu title.
 */
package com.talverex.talverex

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem

class FuwuActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fuwu)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        // Read on every resume, so returning to the screen commits the same replace again.
        val name = intent.extras.getString("name")
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        // An unmatched name commits nothing, and the current fragment stays.
        when (name) {
            "方案设计" -> {
                val fragment = FragmentSheji()
                transaction.replace(R.id.fragment_fuwu, fragment)
                transaction.commit()
            }
            "单项维修" -> {
                val fragment = FragmentWeixiu()
                transaction.replace(R.id.fragment_fuwu, fragment)
                transaction.commit()
            }
            "装修咨询" -> {
                val fragment = FragmentZixun()
                transaction.replace(R.id.fragment_fuwu, fragment)
                transaction.commit()
            }
            "装修施工" -> {
                val fragment = FragmentShigong()
                transaction.replace(R.id.fragment_fuwu, fragment)
                transaction.commit()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == android.R.id.home) {
            finish()
        }
        // Returns true for every item, so none is passed on to other handlers.
        return true
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets the onResume that follows read the new name.
        setIntent(intent)
        //then onresume
    }
}
