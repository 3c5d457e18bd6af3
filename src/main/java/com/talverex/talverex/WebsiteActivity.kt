/*
 * Shows the site in an embedded WebView with JavaScript enabled, plus a horizontal progress dialog
 * while a page loads. onCreate sets the layout, then init configures the WebView, clears its cache
 * and loads the URL. The chrome client's progress callback creates the dialog on the first value
 * below 100, updates it after that, and dismisses it and sets it to null at 100. The dialog field
 * is the only state shared by those callbacks and onDestroy.
 */
package com.talverex.talverex

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

class WebsiteActivity : AppCompatActivity() {

    private val url = "http://www.app.example/"
    /**
     * Null whenever no dialog is open, which is how openDialog knows to create a new one.
     */
    private var dialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web_site)

        init()
    }

    private fun init() {
        val settings = findViewById<WebView>(R.id.webView).settings//获取webview的Settings对象
        settings.javaScriptEnabled = true//启用JavaScript

        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {//设置WebViewClient，使页面在本WebView内打开
        }
        findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {//设置WebChromeClient进行事件辅助处理
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // For example, 30 then 70 update one dialog, and 100 closes it; a later load
                // starting below 100 builds a fresh dialog.
                if (newProgress == 100) {
                    closeDialog(newProgress)
                } else {
                    openDialog(newProgress)
                }
            }


            private fun closeDialog(newProgress: Int) {
                if (dialog != null && dialog!!.isShowing) {
                    dialog!!.dismiss()
                    dialog = null
                }
            }


            private fun openDialog(newProgress: Int) {
                if (dialog == null) {
                    dialog = ProgressDialog(this@WebsiteActivity)
                    dialog!!.setTitle("正在加载")
                    dialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                    dialog!!.progress = newProgress
                    dialog!!.show()
                } else {
                    dialog!!.progress = newProgress
                }
            }
        }
        // Passing true clears the disk cache files as well as the memory cache, before the first
        // load.
        findViewById<WebView>(R.id.webView).clearCache(true)
        findViewById<WebView>(R.id.webView).loadUrl(url)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes a dialog that is still open if the activity is destroyed in the middle of a load.
        dialog?.dismiss()
    }
}
