/*
 * Drives the login and register pages through their views against the test backend. It checks both
 * the backend's account table and the user preferences the pages write. The submit helpers fill
 * the two fields and click the page's button, and error reads the error_log text. Local validation
 * is checked right after the click, while anything that waits on the network goes through
 * waitUntil, because the pages do that work on their own threads.
 */
package com.talverex.talverex

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Base64

class AccountTest : AppTest() {
    private fun LoginActivity.submit(name: String, password: String) {
        findViewById<EditText>(R.id.username_edit).setText(name)
        findViewById<EditText>(R.id.password_edit).setText(password)
        findViewById<Button>(R.id.btn_login).performClick()
    }

    private fun RegisterActivity.submit(name: String, password: String) {
        findViewById<EditText>(R.id.username_edit).setText(name)
        findViewById<EditText>(R.id.password_edit).setText(password)
        findViewById<Button>(R.id.btn_register).performClick()
    }

    private fun error(activity: android.app.Activity) = activity.findViewById<TextView>(R.id.error_log).text.toString()

    /**
     * One flow across pages. Registration opens from login and finishes the register page. A
     * remembered login stores the name, logout time and Base64 password, then opens the chat. A
     * fresh login page refills its fields and the checkbox from those values.
     */
    @Test
    fun registerFromLoginThenLoginStoresTheAccountAndOpensTheChat() {
        val login = start<LoginActivity>()
        login.findViewById<TextView>(R.id.register).performClick()
        val register = next<RegisterActivity>(login)
        // A password containing & = + checks that the form encoding delivers it whole to the
        // backend.
        register.submit("小明", "p&ss=w0rd+")
        waitUntil { register.isFinishing }
        assertEquals("p&ss=w0rd+", backend.accounts["小明"]!!.password)

        login.findViewById<CheckBox>(R.id.remember_pass).isChecked = true
        login.submit("小明", "p&ss=w0rd+")
        // Login starts the next page from its worker thread, so the test waits until an intent has
        // been started before reading it with next.
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        assertTrue(login.isFinishing)
        assertTrue(backend.accounts["小明"]!!.online)
        assertEquals("小明", pref.getString("account", ""))
        assertEquals(Backend.NEVER, pref.getString("logout", ""))
        assertEquals(Base64.getEncoder().encodeToString("p&ss=w0rd+".toByteArray()), pref.getString("password", ""))
        next<ZixunActivity>(login).send("你好")
        waitUntil { backend.messages.size == 1 }
        assertEquals("小明", backend.messages[0].from)

        val again = start<LoginActivity>()
        assertEquals("小明", again.findViewById<EditText>(R.id.username_edit).text.toString())
        assertEquals("p&ss=w0rd+", again.findViewById<EditText>(R.id.password_edit).text.toString())
        assertTrue(again.findViewById<CheckBox>(R.id.remember_pass).isChecked)
    }

    /**
     * A fresh backend already holds staffuser. Registering that name is refused, and its stored
     * password stays as it was.
     */
    @Test
    fun registerRefusesAnEmptyFieldAndATakenName() {
        val register = start<RegisterActivity>()
        // The empty-name check answers at once, so no waiting is needed here.
        register.submit("", "secret1")
        assertEquals("请输入用户名", error(register))
        register.submit("staffuser", "secret1")
        waitUntil { error(register) == "用户名已存在" }
        assertEquals("staff123", backend.accounts["staffuser"]!!.password)
        assertFalse(register.isFinishing)
    }

    /**
     * With no active network the login page warns and disables its button. Local checks answer at
     * once. A wrong password shows the backend's answer in error_log, leaves the account offline
     * and stores no account name.
     */
    @Test
    fun loginRefusesNoNetworkEmptyNameShortPasswordAndWrongPassword() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val offline = start<LoginActivity>()
        assertEquals("当前网络不可用", error(offline))
        assertFalse(offline.findViewById<Button>(R.id.btn_login).isEnabled)

        val login = start<LoginActivity>()
        login.submit("", "staff123")
        assertEquals("请输入用户名", error(login))
        login.submit("staffuser", "staff")
        assertEquals("密码不能少于6位", error(login))
        login.submit("staffuser", "wrong-password")
        waitUntil { error(login) == "Error" }
        assertEquals(View.VISIBLE, login.findViewById<TextView>(R.id.error_log).visibility)
        assertFalse(backend.accounts["staffuser"]!!.online)
        assertEquals("", pref.getString("account", ""))
    }

    /**
     * The keyboard is shown through the shadowed input method manager, then a click on the outer
     * layout must hide it.
     */
    @Test
    fun tapOutsideTheFieldsHidesTheKeyboard() {
        val login = start<LoginActivity>()
        val imm = app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(login.findViewById(R.id.username_edit), 0)
        assertTrue(shadowOf(imm).isSoftInputVisible)
        login.findViewById<View>(R.id.login_outer).performClick()
        assertFalse(shadowOf(imm).isSoftInputVisible)
    }

    /**
     * bob is online and has a stored account name, without going through login. Logout from the
     * chat starts login, marks him offline, records a logout time other than NEVER and toasts.
     */
    @Test
    fun logoutFromTheChatMarksTheUserOfflineAndOpensLogin() {
        backend.accounts["bob"] = Backend.Account("secret1", online = true)
        account("bob")
        val chat = start<ZixunActivity>()
        chat.findViewById<Button>(R.id.logout).performClick()
        waitUntil { shadowOf(chat).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
        assertFalse(backend.accounts["bob"]!!.online)
        assertNotEquals(Backend.NEVER, backend.accounts["bob"]!!.logout)
        waitUntil { ShadowToast.getTextOfLatestToast() == "成功退出，正跳转到登录界面..." }
    }
}
