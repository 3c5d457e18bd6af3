/*
 * Runs a message screen between the signed-in account and one other account. It polls a server
 * every five seconds for the Liuyan records exchanged between them, sends new text along with any
 * picked images, and handles logout. The signed-in account and flags come from the "user"
 * preferences, while the other party and the start time come from intent extras; both feed the
 * poll request built in onCreate. Each poll runs on a fresh background thread and passes its
 * parsed list to the UI thread, where it replaces lyList, the list the adapter shows. Picked image
 * paths collect in list until a send succeeds, and onDestroy stops the polling and resets the
 * isTalk flag.
 */
package com.talverex.talverex

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.tools.PictureFileUtils

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlin.concurrent.thread

import kotlinx.android.synthetic.main.activity_zixun.*

import org.json.JSONObject

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class ZixunActivity : AppCompatActivity() {

    private val intentFilter: IntentFilter by lazy { IntentFilter() }
    private val networkChangeReceiver: NetworkChangeReceiver by lazy { NetworkChangeReceiver() }
    private val connectionManager: ConnectivityManager by lazy { getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    /**
     * This is a getter, not a cached value: every read asks the ConnectivityManager again, so the
     * checks here and in the receiver see the current network.
     */
    private val networkInfo: NetworkInfo? get() = connectionManager.activeNetworkInfo
    private val pref: SharedPreferences by lazy { getSharedPreferences("user", Context.MODE_PRIVATE) }
    /**
     * Created once and reused by logout and onDestroy; commit() on it writes synchronously.
     */
    internal val editor: SharedPreferences.Editor by lazy { pref.edit() }
    val bundle: Bundle? by lazy { intent.extras }
    /**
     * Filled from the intent extras in onCreate and may stay null, which the defaults for
     * distlyuser and dataTime cover.
     */
    var dist: String? = null
    var queryTime: String? = null
    /**
     * Paths of images chosen in the gallery, appended in onActivityResult and passed to
     * upLYwithImages; cleared only after a send reports success.
     */
    val list = mutableListOf<String>()
    val address = "http://www.app-server.example/androids/Zixunact_send.php"
    val urlLiuyans = "http://www.app-server.example/androids/Zixunact_duihuas.php"
    val urlOut = "http://www.app-server.example/androids/Manage_out.php"   // 退出
    lateinit var distlyuser: String
    lateinit var dataTime: String
    /**
     * Each poll replaces the whole contents of this list rather than merging into it.
     */
    val lyList = mutableListOf<Liuyan>()   // adapter绑定的数据
    val tempList = mutableListOf<Liuyan>()   // 消息接收的暂存
    /**
     * One instance, reassigned to the recycler view on every poll.
     */
    val layoutManager = LinearLayoutManager(this)
    /**
     * Drives the five-second poll loop; onDestroy removes all its callbacks.
     */
    val handler = Handler()
    internal val adapter: LiuyanAdapter by lazy {
        LiuyanAdapter(this, lyList)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zixun)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The receiver is unregistered in onDestroy, so registration is paired one-to-one with the
        // activity's life.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        registerReceiver(networkChangeReceiver, intentFilter)

        // 接收用户登录信息
        val username = pref.getString("account", "")!!
        // isTalk decides two things: whether staffuser or admin may stay on this screen, and how
        // logout starts LoginActivity.
        val isTalk = pref.getBoolean("isTalk", false)
        // Fallback start time for the poll when no usable querytime extra arrives.
        val logoutTime = pref.getString("logout", "0000-00-00 00:00:00")!!
        if (username != "") {
            this.username.text = username
            logout.visibility = View.VISIBLE
            // These two accounts stay here only when isTalk is true; otherwise they are sent to
            // ShowcustActivity with their name under "user".
            if (username == "staffuser" || username == "admin") {
                if (!isTalk) {
                    finish()
                    startActivity<ShowcustActivity>("user" to username)
                }
            }
        } else {
            // finish() does not return early, so the rest of onCreate still runs with an empty
            // username.
            finish()
            startActivity<LoginActivity>()
        }

        // 设置网络连接的提示信息
        if (networkInfo == null || !networkInfo!!.isConnected) {
            // Checked once here; later network changes only produce NetworkChangeReceiver toasts
            // and do not re-enable send.
            warning_nonet.text = "当前网络不可用"
            send.isEnabled = false
        }

        // 显示对话信息
        if (bundle != null) {
            dist = bundle!!.getString("dist")
            this.queryTime = bundle!!.getString("querytime")
        }

        // A blank or missing dist extra makes staffuser the conversation partner.
        distlyuser = if (dist.isNullOrBlank()) "staffuser" else dist!!
        // Example: a querytime extra that is null, blank or 0000-00-00 00:00:00 makes dataTime the
        // stored logout value, which itself defaults to 0000-00-00 00:00:00.
        dataTime = if ( this.queryTime.isNullOrBlank() || this.queryTime == "0000-00-00 00:00:00") logoutTime else this.queryTime!!

        // Messaging oneself disables send and skips polling entirely.
        if (distlyuser == username) {
            warning_nonet.text = "留言者和留言对象不能是同一个人"
            send.isEnabled = false
        } else {
            // The first run comes after 5000 ms, and the runnable re-posts itself each time. A
            // poll therefore starts every five seconds until onDestroy clears the handler, even if
            // an earlier request is still in flight.
            handler.postDelayed(object : Runnable {
                override fun run() {
                    // 新建子线程
                    thread {
                        val url = URL(urlLiuyans)
                        // lazy defers opening the connection to its first use inside the try
                        // block.
                        val conn by lazy { url.openConnection() as HttpURLConnection }
                        var reader: BufferedReader? = null
                        try {
                            conn.requestMethod = "POST"
                            conn.connectTimeout = 5000
                            conn.readTimeout = 5000
                            conn.doInput = true
                            conn.doOutput = true
                            conn.setRequestProperty("Charset", "UTF-8")
                            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                            conn.setRequestProperty("Connection", "Keep-Alive")

                            val outputStream = conn.outputStream
                            val dos = DataOutputStream(outputStream)
                            // Sends the two account names and the start time as a form body, each
                            // URL-encoded as UTF-8.
                            dos.writeBytes("from=${URLEncoder.encode(username, "UTF-8")}&to=${URLEncoder.encode(distlyuser, "UTF-8")}&time=${URLEncoder.encode(dataTime, "UTF-8")}")
                            dos.flush()
                            dos.close()

                            // Any status other than 200 leaves the displayed list untouched until
                            // a later poll.
                            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                                val inputStream: InputStream = conn.inputStream
                                reader  = BufferedReader(InputStreamReader(inputStream))
                                val response = StringBuilder()
                                var line = reader.readLine()
                                while (line != null) {
                                    response.append(line)
                                    line = reader.readLine()
                                }
                                inputStream.close()
                                val jsonData = response.toString()
                                // The reply must be a JSON object whose "liuyans" array holds
                                // objects with string fields from, to, time, content and picfile.
                                // A missing field throws, and the catch drops the whole poll.
                                val jsonArray = JSONObject(jsonData).getJSONArray("liuyans")
                                val fetched = mutableListOf<Liuyan>()
                                for (i in 0 until jsonArray.length()) {
                                    val jsonObject = jsonArray.getJSONObject(i)
                                    val from = jsonObject.getString("from")
                                    val to = jsonObject.getString("to")
                                    val time = jsonObject.getString("time")
                                    val content = jsonObject.getString("content")
                                    val picfile = jsonObject.getString("picfile")
                                    val liuyan = Liuyan(from, to, time, content, picfile)
                                    fetched.add(liuyan)
                                }
                                // 更新界面
                                runOnUiThread {
                                    tempList.clear()
                                    tempList.addAll(fetched)
                                    lyList.clear()
                                    lyList.addAll(tempList)
                                    msg_recycler_view.layoutManager = layoutManager
                                    msg_recycler_view.adapter = adapter
                                }
                            }
                        } catch (e: Exception) {
                            // Network, HTTP and JSON errors are only printed, and polling
                            // continues on the next tick.
                            e.printStackTrace()
                        } finally {
                            try {
                                reader?.close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                            conn.disconnect()
                        }
                    }
                    // Re-posts right after starting the worker thread, not after the worker
                    // finishes.
                    handler.postDelayed(this, 5000)
                }
            }, 5000)
        }

        // 选图，控件点击事件响应
        pick_img.setOnClickListener {
            // Request code 188 is matched in onActivityResult, and compressed copies are
            // requested.
            PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofImage())
                    .compress(true)
                    .forResult(188)
        }

        // 发送，控件点击事件响应
        send.setOnClickListener {
            val content = input_text.text.toString()
            warning_nonet.text = ""
            // An empty text blocks the send even when images are picked.
            if (content == "") {
                input_text.requestFocus()
                warning_nonet.text = "留言内容不能为空"
                return@setOnClickListener
            }
            upLYwithImages(address, username, distlyuser, content, list,object : HttpCallbackListener {
                override fun onFinish(response: String) {
                    // The first two characters of the reply are dropped before comparing. For
                    // example, a four-character reply ending in Ok counts as success, while the
                    // error path shows the full reply.
                    val s = response.substring(2)
                    if (s == "Ok") {
                        // On success, the picked paths and the picture library's cache are
                        // cleared, so the next message starts without images.
                        list.clear()
                        PictureFileUtils.deleteCacheDirFile(this@ZixunActivity)
                        showResponse()
                    } else showResponse(response)
                }
                override fun onError(e: Exception) {
                    showResponse(e.toString())
                }
            })
        }

        // 退出，控件点击事件响应
        logout.setOnClickListener {
            // Logout runs on a worker thread, and its toasts go through showToast, which posts
            // them to the UI thread.
            thread {
                var conn: HttpURLConnection? = null
                var reader: BufferedReader? = null
                try {
                    val url = URL("$urlOut?username=${URLEncoder.encode(username, "UTF-8")}")
                    conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "GET"
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    val inputStream = conn.inputStream
                    reader = BufferedReader(InputStreamReader(inputStream))
                    val response = StringBuilder()
                    var line = reader!!.readLine()
                    while (line != null) {
                        response.append(line)
                        line = reader!!.readLine()
                    }
                    inputStream.close()
                    // Only a body of exactly Ok logs out; anything else is shown as a toast.
                    if (response.toString() == "Ok") {
                        // Removing logout makes a later poll start from 0000-00-00 00:00:00 when
                        // no querytime extra is given.
                        editor.remove("logout")
                        editor.remove("querytime")
                        editor.commit()
                        finish()
                        if (isTalk) {
                            val loginIntent = intentFor<LoginActivity>()
                            // When isTalk is set, these flags clear the existing task, so the
                            // login screen is the only activity left.
                            loginIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(loginIntent)
                        } else startActivity<LoginActivity>()
                        this@ZixunActivity.showToast("成功退出，正跳转到登录界面...")
                    } else {
                        this@ZixunActivity.showToast(response.toString())
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    this@ZixunActivity.showToast(e.toString())
                } finally {
                    try {
                        reader?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    conn?.disconnect()
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Only the toolbar's up arrow is handled, and every item, handled or not, reports true.
        when (item!!.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return true
    }


    /**
     * Declared inner so it can read the activity's networkInfo getter; it shows a toast on every
     * connectivity broadcast.
     */
    inner class NetworkChangeReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (networkInfo != null && networkInfo!!.isConnected) {
                toast("网络连接正常")
            } else {
                Toast.makeText(this@ZixunActivity, "网络不可用！", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(networkChangeReceiver)
        // Stops the poll loop, although a worker thread already started can still finish and post
        // to the UI.
        handler.removeCallbacksAndMessages(null)
        // 重置isTalk
        editor.putBoolean("isTalk", false)
        editor.commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick leaves list and the button label unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                188 -> {
                    val selectList = PictureSelector.obtainMultipleResult(data)
                    if (selectList.size > 0) {
                        // Picks accumulate: choosing 2 images and then 3 leaves 5 paths in list,
                        // while the label shows 3.
                        pick_img.text = "选定${selectList.size}张"
                        for (i in 0 until selectList.size) {
                            // Uses the compressed file when the library produced one, otherwise
                            // the original path.
                            list += if (selectList[i].isCompressed) selectList[i].compressPath
                            else selectList[i].path
                        }
                    }
                }
            }
        }
    }

    /**
     * Lets worker threads show a toast by posting it to the UI thread.
     */
    internal fun showToast(resp: String) {
        runOnUiThread {
            toast(resp)
        }
    }

    /**
     * Reattaches adapter on the UI thread, so the recycler view rebinds from lyList.
     */
    private fun showLiuyans(list: List<Liuyan>?) {
        runOnUiThread {
            msg_recycler_view.adapter = adapter
        }
    }

    /**
     * Success path of a send: it clears the text box and restores the image button label.
     */
    internal fun showResponse() {
        runOnUiThread {
            toast("成功发送")
            input_text.text = Editable.Factory.getInstance().newEditable("")
            pick_img.text = "选择图片"
        }
    }

    /**
     * Overload used for server replies and exceptions, which are shown as they are.
     */
    internal fun showResponse(response: String) {
        runOnUiThread {
            toast(response)
        }
    }
}
