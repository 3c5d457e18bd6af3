/*
 * Tests the staff customer list page against the test backend. list stores the staff account in
 * preferences and starts ShowcustActivity with that name as the user extra. message adds a message
 * straight to the backend, dated with Backend.now() and without a picture, so tests can seed
 * conversations without a sending page.
 */
package com.talverex.talverex

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ShowcustTest : AppTest() {
    private fun list(staff: String = "staffuser"): ShowcustActivity {
        account(staff)
        return start(Intent(app, ShowcustActivity::class.java).putExtra("user", staff))
    }

    private fun message(from: String, to: String, content: String) =
            backend.messages.add(Backend.Message(from, to, Backend.now(), content, ""))

    /**
     * Seeded messages drive the per-customer and total unread counts. A tap hides alice's count,
     * sets isTalk and opens her chat with querytime NEVER. Once the chat has fetched both
     * messages, they are marked read and a later querytime is stored.
     */
    @Test
    fun listShowsUnreadCountsAndATapOpensTheChatWhoseMessagesThenReadAsRead() {
        backend.accounts["alice"] = Backend.Account("secret1", online = true)
        backend.accounts["bob"] = Backend.Account("secret1")
        message("alice", "staffuser", "你好")
        message("alice", "staffuser", "在吗")
        message("staffuser", "bob", "您的方案已发出")
        val staff = list()
        val customs = staff.findViewById<ListView>(R.id.customs)
        // The list refreshes on the looper clock, so each round moves it 3 s until both customers
        // are listed.
        waitUntil(3000) { customs.adapter?.count == 2 }
        // Both unread messages to staffuser come from alice; the one staffuser sent to bob adds
        // nothing, so the total is 2.
        assertEquals("2", staff.findViewById<TextView>(R.id.show_news).text.toString())
        assertEquals(View.VISIBLE, staff.findViewById<TextView>(R.id.show_news).visibility)

        val alice = customs.adapter.getView(0, null, customs)
        assertEquals("alice", alice.findViewById<TextView>(R.id.custom_name).text.toString())
        assertEquals("在线", alice.findViewById<TextView>(R.id.custom_online).text.toString())
        assertEquals(View.VISIBLE, alice.findViewById<View>(R.id.custom_news).visibility)
        assertEquals("2", alice.findViewById<TextView>(R.id.custom_news_num).text.toString())
        val bob = customs.adapter.getView(1, null, customs)
        assertEquals("离线", bob.findViewById<TextView>(R.id.custom_online).text.toString())
        assertEquals(View.INVISIBLE, bob.findViewById<View>(R.id.custom_news).visibility)

        customs.performItemClick(alice, 0, 0)
        assertEquals(View.INVISIBLE, alice.findViewById<View>(R.id.custom_news_num).visibility)
        assertTrue(pref.getBoolean("isTalk", false))
        val chat = next<ZixunActivity>(staff)
        assertEquals("alice", chat.distlyuser)
        assertEquals(Backend.NEVER, chat.intent.getStringExtra("querytime"))
        waitUntil(5000) { chat.lyList.size == 2 }
        assertTrue(backend.messages.filter { it.to == "staffuser" }.all { it.read })
        // querytime values are compared as strings, so the stored time must sort after NEVER.
        assertTrue(pref.getString("querytime", "")!! > Backend.NEVER)
    }

    @Test
    fun logoutMarksTheStaffOfflineAndOpensLogin() {
        backend.accounts["staffuser"]!!.online = true
        val staff = list()
        staff.findViewById<Button>(R.id.logout).performClick()
        waitUntil { shadowOf(staff).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(staff).nextStartedActivity.component!!.className)
        assertEquals(false, backend.accounts["staffuser"]!!.online)
    }

    /**
     * With no network and the backend stopped, the page warns at once and toasts the connection
     * exception from its refresh. A logout that cannot reach the backend toasts the same exception
     * and leaves the page open.
     */
    @Test
    fun unreachableBackendAndNoNetworkAreShown() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        backend.stop()
        val staff = list()
        assertEquals("当前网络不可用", staff.findViewById<TextView>(R.id.warning_nonet).text.toString())
        waitUntil(3000) { ShadowToast.getTextOfLatestToast()?.startsWith("java.net.ConnectException") == true }
        // Clearing the toasts makes the next match come from the logout rather than the earlier
        // refresh.
        ShadowToast.reset()
        staff.findViewById<Button>(R.id.logout).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("java.net.ConnectException") == true }
        assertTrue(!staff.isFinishing)
    }
}
