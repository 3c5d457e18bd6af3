/*
 * Shows the logged-in user's customer list, refreshes it from the server on a repeating 3-second
 * timer, and lets the user log out or open a conversation with a customer. onCreate reads the user
 * name from the intent extras, starts the poll and wires the logout button. Each poll response is
 * parsed into User objects that replace the contents of list, which the adapter shares, and the
 * unread total is shown or hidden. UI changes made from callbacks go through the runOnUiThread
 * helpers showToast, showNews and showList. The "user" preferences hold querytime, which an item
 * click passes on and then overwrites with the current time.
 */
package com.talverex.talverex

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView
import java.sql.Timestamp
import java.util.Date
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONObject

class ShowcustActivity : AppCompatActivity() {

    private val connectionManager by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Read once, at its first use in onCreate; a null value (no active network) is treated there
     * as disconnected.
     */
    private val networkInfo: NetworkInfo? by lazy {
        connectionManager.activeNetworkInfo
    }

    /**
     * The adapter holds this same list, so the poll replaces its contents in place rather than
     * assigning a new list.
     */
    val list = mutableListOf<User>()
    val adapter by lazy {
        UserAdapter(this, R.layout.custom_item, list)
    }

    val pref by lazy {
        getSharedPreferences("user", Context.MODE_PRIVATE)
    }

    /**
     * One editor is reused for every write here, and its changes take effect only on commit().
     */
    val editor by lazy {
        pref.edit()
    }

    val urlShow = "http://www.app.example/androids/Manage_showcact.php"
    val urlOut = "http://www.app.example/androids/Manage_out.php"
    /**
     * Carries the repeating poll Runnable; onDestroy clears it.
     */
    val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_showcust)

        // The !! throws if the activity is started without extras, and this name is put into both
        // query strings.
        val user = intent.extras!!.getString("user")
        val usernameText = findViewById<TextView>(R.id.username)
        usernameText.setText(user)

        // Only the warning text depends on this; polling starts either way.
        val isConnected = networkInfo?.isConnected ?: false
        if (!isConnected) {
            val warningNonet = findViewById<TextView>(R.id.warning_nonet)
            warningNonet.setText("当前网络不可用")
        }

        // Poll the customer list every 3 seconds
        handler.postDelayed(object : Runnable {
            override fun run() {
                // The first run happens 3000 ms after onCreate, and each run reposts itself below
                // without waiting for the response, so requests keep going out about every 3 s.
                sendHttpRequestGet(urlShow+"?lyuser=$user", object : HttpCallbackListener {
                    override fun onError(e: Exception) {
                        showToast(e.toString())
                    }

                    override fun onFinish(response: String) {
                        // A missing "total", "users" or per-user key makes the getX calls throw
                        // JSONException inside onFinish.
                        val jo = JSONObject(response)
                        val total = jo.getInt("total")
                        // For example, total 2 shows "2" in show_news, while 0 or a negative value
                        // hides the view.
                        if (total > 0) {
                            showNews(total.toString())
                        } else runOnUiThread {
                            findViewById<TextView>(R.id.show_news).visibility = View.GONE
                        }
                        val jsonArray = jo.getJSONArray("users")
                        val users = mutableListOf<User>()
                        // When the array is empty, this range is empty, so the list ends up
                        // cleared.
                        for (i in 0..jsonArray.length() - 1) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val username = jsonObject.getString("username")
                            val isonline = jsonObject.getString("isonline")
                            val hasmes = jsonObject.getBoolean("hasmes")
                            val mesnums = jsonObject.getInt("mesnums")
                            users.add(User(username, isonline, hasmes, mesnums))
                        }
                        // The list is changed on the UI thread because the adapter reads it there.
                        runOnUiThread {
                            list.clear()
                            list.addAll(users)
                        }
                        // Posted after the list update, so it runs after it; reassigning the
                        // adapter redraws the ListView from the new contents.
                        showList()
                    }
                })
                handler.postDelayed(this, 3000)
            }
        }, 3000)

        val logoutButton = findViewById<Button>(R.id.logout)
        logoutButton.setOnClickListener {
            sendHttpRequestGet(urlOut + "?username=$user", object : HttpCallbackListener {
                override fun onFinish(response: String) {
                    // Only the exact body "Ok" counts as success, and any other body is shown as a
                    // toast.
                    if (response == "Ok") {
                        editor.remove("logout")
                        editor.remove("querytime")
                        editor.commit()
                        finish()
                        startActivity<LoginActivity>()
                        showToast("成功退出，正跳转到登录界面...")
                    } else
                        showToast(response)
                }

                override fun onError(e: Exception) {
                    showToast(e.toString())
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending post, which stops the poll; a request already sent
        // may still call back.
        handler.removeCallbacksAndMessages(null)
    }

    internal fun showToast(resp: String) {
        runOnUiThread {
            toast(resp)
        }
    }

    internal fun showNews(str: String) {
        runOnUiThread {
            findViewById<TextView>(R.id.show_news).visibility = View.VISIBLE
            findViewById<TextView>(R.id.show_news).setText(str)
        }
    }

    internal fun showList() {
        runOnUiThread {
            findViewById<ListView>(R.id.customs).adapter = adapter
            findViewById<ListView>(R.id.customs).onItemClickListener =
                    AdapterView.OnItemClickListener { parent, view, position, id ->
                        val dist = list[position].username
                        // Read before it is overwritten, so ZixunActivity gets the previous query
                        // time, or this default on the first tap.
                        val queryTime = pref.getString("querytime", "0000-00-00 00:00:00")
                        // Hides the unread badges on the tapped row only.
                        view.findViewById<TextView>(R.id.custom_news).visibility = View.INVISIBLE
                        view.findViewById<TextView>(R.id.custom_news_num).visibility = View.INVISIBLE
                        // Timestamp.toString gives the form yyyy-mm-dd hh:mm:ss.f, which the next
                        // tap passes on.
                        editor.putString("querytime",
                                Timestamp(Date().getTime()).toString())
                        editor.putBoolean("isTalk", true)
                        editor.commit()
                        startActivity<ZixunActivity>("dist" to dist, "querytime" to queryTime)
                    }
        }
    }
}
