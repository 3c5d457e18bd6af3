/*
 * Shows the login screen, fills in the saved account and, when it was remembered, the saved
 * password, then posts the credentials as a form to a fixed URL on a background thread. A 200
 * reply is parsed as JSON. On success, the account, the logout value and the remember-password
 * choice are written through the shared preferences editor, and toBack closes this screen and
 * opens ZixunActivity. All feedback goes through showResponse, which moves the view updates to the
 * UI thread because the network work runs off it.
 */
package com.talverex.talverex

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import kotlinx.android.synthetic.main.activity_login.*
import org.json.JSONObject
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class LoginActivity : AppCompatActivity()
{
    /**
     * Lazy, so the service lookup waits until onCreate first needs it.
     */
    private val connectionManager by lazy { getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    /**
     * Read once on first access, so later connectivity changes are not reflected in this property.
     */
    private val networkInfo         by lazy { connectionManager.activeNetworkInfo}
    private val pref                by lazy { getSharedPreferences("user", Context.MODE_PRIVATE) }
    /**
     * A single editor shared with the login thread; its puts persist only through the commit in
     * the success branch.
     */
    val editor                      by lazy { pref.edit() }

    val strUrl = "http://www.login-service.example/androids/Manage_logact.php"

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setSupportActionBar(toolbar)

        // Being offline at launch disables the login button, and nothing in this screen enables it
        // again.
        if (networkInfo == null || !networkInfo!!.isConnected)
        {
            error_log.text = "当前网络不可用"
            error_log.visibility = View.VISIBLE
            btn_login.isEnabled = false
        }

        // The empty-string default means a first launch shows a blank username field.
        val account = pref.getString("account", "")!!
        val  rempass = pref.getBoolean("remember_password", false)
        username_edit.text = Editable.Factory.getInstance().newEditable(account)

        if (rempass)
        {
            // The success branch below stored the password Base64-encoded, so it is decoded back
            // to bytes and then to text.
            val password = Base64.getDecoder().decode(pref.getString("password", "")!!)
            password_edit.text = Editable.Factory.getInstance().newEditable(String(password))
            remember_pass.isChecked = true
        }

        btn_login.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val username = username_edit.text.toString()
                val password = password_edit.text.toString()

                // The checks run in order, so an empty username is reported before a short
                // password. For example, user "bob" with a 5-character password stops at the
                // length check, and nothing is sent.
                if (username == "") {
                    username_edit.requestFocus()
                    showResponse("请输入用户名")

                } else if (password.length < 6) {
                    password_edit.requestFocus()
                    showResponse("密码不能少于6位")

                } else {
                    // Clears any earlier message before the new attempt.
                    error_log.text = ""

                    // The request runs on a plain thread and reports back only through
                    // showResponse and toBack.
                    Thread(Runnable {
                        var con : HttpURLConnection? = null
                        var reader : BufferedReader? = null

                        try
                        {
                            val url = URL(strUrl)
                            con = url.openConnection() as HttpURLConnection
                            con.requestMethod = "POST"
                            // Connecting and reading each give up after 5 seconds; the exception
                            // lands in the catch below and its text is shown.
                            con.connectTimeout = 5000
                            con.readTimeout  = 5000
                            con.doInput = true
                            con.doOutput = true
                            con.setRequestProperty("Charset", "UTF-8")
                            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                            con.setRequestProperty("Connection", "Keep-Alive")

                            val output = DataOutputStream(con.outputStream)

                            // Both values are URL-encoded, so characters such as & or = in a
                            // password cannot split the form fields.
                            val args = "action=login&Username=${URLEncoder.encode(username, "UTF-8")}&Password=${URLEncoder.encode(password, "UTF-8")}"

                            output.writeBytes(args)
                            output.flush()
                            output.close()

                            // Any status other than 200 skips parsing and shows the server's
                            // reason phrase instead.
                            if (con.responseCode == HttpURLConnection.HTTP_OK)
                            {
                                val ips = con.inputStream
                                reader = BufferedReader(InputStreamReader(ips))
                                val res = StringBuilder()
                                // Lines are joined without separators, which leaves the JSON text
                                // parseable.
                                reader.forEachLine {res.append(it)}
                                ips.close()

                                // 执行到这里，说明链接有效，已经取得数据
                                // 进行 Json 解析

                                val jo  : JSONObject  = JSONObject(res.toString())

                                // getString throws if either key is missing, and the catch reports
                                // that the same way as a network failure.
                                val err     = jo.getString("error")
                                val logout  = jo.getString("logout")

                                // Only the exact value "Error" counts as a failure; any other
                                // value is treated as a successful login.
                                if (err == "Error")
                                {
                                    showResponse(err)
                                }
                                else
                                {
                                    editor.putString("account", username)

                                    editor.putString("logout", logout)

                                    // For these two account names isTalk is set to false; for any
                                    // other name the stored value is left unchanged.
                                    if (username == "staffuser" || username == "admin")
                                        editor.putBoolean("isTalk", false)

                                    if (remember_pass.isChecked)
                                    {
                                        editor.putBoolean("remember_password", true)

                                        val tobase64 = Base64.getEncoder().encodeToString(password.toByteArray())
                                        editor.putString("password", tobase64)
                                    }
                                    else
                                    {
                                        // Unchecking the box removes both keys, so the next launch
                                        // fills in only the username.
                                        editor.remove("password")
                                        editor.remove("remember_password")
                                    }

                                    // commit writes synchronously, which blocks only this worker
                                    // thread.
                                    editor.commit()
                                    toBack()
                                }
                            }
                            else
                            {
                                showResponse(con.responseMessage)
                            }
                        }
                        catch (e : Exception)
                        {
                            e.printStackTrace()
                            showResponse(e.toString())
                        }
                        finally
                        {
                            try {
                                // reader stays null when the status was not 200, hence the safe
                                // call.
                                reader?.close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                            con?.disconnect()
                        }
                    }).start()
                }
            }
        })

        register.setOnClickListener{startActivity<RegisterActivity>()}
        // Tapping the outer layout hides the soft keyboard, using the tapped view's window token.
        login_outer.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(p0!!.windowToken, 0)
            }
        })
    }

    /**
     * Can be called from any thread, because the view updates are posted to the UI thread.
     */
    fun showResponse(res : String)
    {
        runOnUiThread()
        {
            error_log.visibility = View.VISIBLE
            error_log.text = res
        }
    }

    fun toBack()
    {
        runOnUiThread()
        {
            toast("登录成功！正进行跳转...")
            error_log.visibility = View.GONE
            // Finishing first removes this screen from the back stack, so pressing back in
            // ZixunActivity does not return here.
            this.finish()
            startActivity<ZixunActivity>()
        }
    }
}
