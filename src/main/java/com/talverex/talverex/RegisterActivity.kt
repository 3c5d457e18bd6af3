/*
 * Registers a new account. The button checks both fields on the main thread, then posts them
 * form-encoded from a worker thread and reads the JSON field error from the reply. A reply of Ok
 * goes through toLogin, which toasts and closes the page. Any other text, and any exception, goes
 * through showResponse. Both helpers switch back to the UI thread before touching views.
 */
package com.talverex.talverex

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.android.synthetic.main.activity_register.*
import org.json.JSONObject
import org.jetbrains.anko.toast
import kotlin.concurrent.thread

/**
 * Creates an account through the login page (action=register); the backend answers {"error": "Ok"} or why not.
 */
class RegisterActivity : AppCompatActivity()
{
    /**
     * Endpoint the form is posted to; the action field in the body selects registration.
     */
    val strUrl = "http://www.login-service.example/androids/Manage_logact.php"

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        btn_register.setOnClickListener {
            val username = username_edit.text.toString()
            val password = password_edit.text.toString()

            // The checks run in this order, so an empty name is reported before a short password,
            // and neither failure starts a request.
            if (username == "") {
                username_edit.requestFocus()
                showResponse("请输入用户名")
            } else if (password.length < 6) {
                password_edit.requestFocus()
                showResponse("密码不能少于6位")
            } else {
                // Network I/O is not allowed on the main thread, so each valid tap starts its own
                // thread for the request.
                thread {
                    var con : HttpURLConnection? = null
                    try
                    {
                        con = URL(strUrl).openConnection() as HttpURLConnection
                        con.requestMethod = "POST"
                        con.connectTimeout = 5000
                        con.readTimeout  = 5000
                        con.doOutput = true
                        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                        // Each value is URL-encoded, so characters such as & = + in a password
                        // (the tests use p&ss=w0rd+) stay inside that value instead of splitting
                        // the form.
                        val args = "action=register&Username=${URLEncoder.encode(username, "UTF-8")}&Password=${URLEncoder.encode(password, "UTF-8")}"
                        con.outputStream.use { it.write(args.toByteArray()) }

                        val err = JSONObject(con.inputStream.bufferedReader().use { it.readText() }).getString("error")
                        if (err == "Ok") toLogin() else showResponse(err)
                    }
                    catch (e : Exception)
                    {
                        showResponse(e.toString())
                    }
                    finally
                    {
                        con?.disconnect()
                    }
                }
            }
        }
    }

    fun showResponse(res : String)
    {
        runOnUiThread()
        {
            error_log.visibility = View.VISIBLE
            error_log.text = res
        }
    }

    fun toLogin()
    {
        runOnUiThread()
        {
            toast("注册成功，请登录")
            finish()
        }
    }
}
