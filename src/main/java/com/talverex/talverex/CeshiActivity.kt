/*
 * Polls a server every five seconds for the messages between the logged-in account and the fixed
 * user distlyuser, and shows them in ceshi_rcl. onCreate reads the account and a logout time from
 * the "user" preferences. It then schedules a Runnable on handler that starts a background Thread
 * for a POST and reposts itself. Each 200 response is parsed into Liuyan objects off the UI
 * thread, then copied into lyList on the UI thread, which the lazily built adapter displays.
 * onDestroy drops the pending Runnable.
 */
package com.talverex.talverex

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.activity_ceshi.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONObject
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class CeshiActivity : AppCompatActivity() {
    private val pref: SharedPreferences by lazy { getSharedPreferences("user", Context.MODE_PRIVATE) }
    val urlLiuyans = "http://www.shop.example/androids/Zixunact_duihuas.php"
    /**
     * Backing list of adapter; it is only cleared and refilled in place, so the adapter keeps
     * seeing the same instance.
     */
    val lyList: MutableList<Liuyan> = mutableListOf()
    val tempList: MutableList<Liuyan> = mutableListOf()
    val layoutManager = LinearLayoutManager(this)
    val adapter by lazy { LiuyanAdapter(this, lyList) }
    /**
     * Created on the main thread along with the activity, so posted Runnables run there; the
     * network work is moved to its own Thread.
     */
    val handler=Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ceshi)
        val account = pref.getString("account", "")
        // Sent as the time field; a missing or blank value is replaced by the default timestamp
        // string.
        var dataTime: String? = pref.getString("logout","0000-00-00 00:00:00")
        if (dataTime.isNullOrBlank()){
            dataTime="0000-00-00 00:00:00"
        }
        if (account.isNullOrEmpty()){
            finish()
            startActivity<LoginActivity>()
        }
        if ("demo_user"==account){
            toast("留言者和留言对象不能是同一个人")
            finish()
        }
        val distlyuser = "demo_user"
        // The first run comes 5000 ms after onCreate; each run starts one request thread and
        // reposts itself for 5000 ms later without waiting for that thread, so requests can
        // overlap when one takes longer than the interval.
        handler.postDelayed(object :Runnable{
            override fun run() {
                //执行任务
                Thread(Runnable {
                    val url = URL(urlLiuyans)
                    // Opened on first use, which is the requestMethod assignment inside the try.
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
                        val stream = DataOutputStream(outputStream)
                        // Form-encoded body with the fields from, to and time, each value
                        // URL-encoded as UTF-8.
                        stream.writeBytes("from=${URLEncoder.encode("$account", "UTF-8")}&to=${URLEncoder.encode(distlyuser, "UTF-8")}&time=${URLEncoder.encode("$dataTime", "UTF-8")}")
                        stream.flush()
                        stream.close()
                        // Any status other than 200 leaves the list unchanged for this round.
                        if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                            val inputStream = conn.inputStream
                            reader = BufferedReader(InputStreamReader(inputStream))
                            val builder = StringBuilder()
                            var line = reader.readLine()
                            while (line != null) {
                                builder.append(line)
                                line = reader.readLine()
                            }
                            inputStream.close()
                            val jsonObject = JSONObject(builder.toString())
                            val jsonArray = jsonObject.getJSONArray("liuyans")
                            val fetched = mutableListOf<Liuyan>()
                            // Every element needs all five string keys; a missing key throws
                            // JSONException, which the catch below takes, and the whole round is
                            // dropped.
                            for (i in 0..jsonArray.length()-1){
                                val jsonObj=jsonArray.getJSONObject(i)
                                val from = jsonObj.getString("from")
                                val to = jsonObj.getString("to")
                                val time = jsonObj.getString("time")
                                val content = jsonObj.getString("content")
                                val picfile = jsonObj.getString("picfile")
                                val liuyan = Liuyan(from, to, time, content, picfile)
                                fetched.add(liuyan)
                            }
                            // 在主线程更新列表
                            runOnUiThread {
                                tempList.clear()
                                tempList.addAll(fetched)
                                lyList.clear()
                                lyList.addAll(tempList)
                                // No notify method is called; reassigning the layout manager and
                                // adapter is the only step here that hands the refreshed list to
                                // the view.
                                ceshi_rcl.layoutManager = layoutManager
                                ceshi_rcl.adapter = adapter
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                        conn.disconnect()
                    }
                }).start()
                handler.postDelayed(this,5000)
            }
        },5000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the pending Runnable so polling stops; a request thread that is already running
        // still finishes.
        handler.removeCallbacksAndMessages(null)
    }

    private fun showLiuyans(list: List<Liuyan>){
        runOnUiThread { this.toast("sorry") }
    }
}
