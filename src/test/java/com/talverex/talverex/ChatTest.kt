/*
 * Exercises the chat page, the test conversation page and page polling against the test backend.
 * chat stores the account name in preferences, then starts ZixunActivity with an optional dist
 * extra. picture writes a one-colour 40 by 30 PNG into the app's files and returns its file Uri.
 * rows lays out a RecyclerView so its row views exist to inspect. Pages poll on the main looper's
 * clock, so tests move that clock by hand rather than waiting in real time.
 */
package com.talverex.talverex

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

class ChatTest : AppTest() {
    /** Opens the chat as user, with the other side in dist when given. */
    private fun chat(user: String, dist: String? = null): ZixunActivity {
        // The page reads the account name from preferences, so it must be stored before start.
        account(user)
        val intent = Intent(app, ZixunActivity::class.java)
        if (dist != null) intent.putExtra("dist", dist)
        return start(intent)
    }

    private fun picture(name: String, rgb: Int): Uri {
        val image = BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 40) for (y in 0 until 30) image.setRGB(x, y, rgb)
        val file = File(app.filesDir, name)
        ImageIO.write(image, "png", file)
        return Uri.fromFile(file)
    }

    /** The rows of a message list, laid out. */
    private fun rows(list: RecyclerView): List<View> {
        // Exact 1080 by 5000 specs give the list room for every message, since a RecyclerView only
        // creates views for rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Runs the first poll (5 s in) and waits for what it fetched to show, with no later poll. */
    private fun firstPoll(done: () -> Boolean) {
        // Moving the clock by exactly 5 s fires the first poll once. waitUntil then uses step 0,
        // so no later poll falls due while the fetch threads finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil(0, done)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * alice picks two pictures and sends text, which the backend stores as two messages to
     * staffuser, each with a picture URL; the first carries the text and the second is empty.
     * Staff replies, and a fresh chat for alice shows her messages on the right and the reply on
     * the left. Tapping a picture opens it whole, and a tap on the photo closes the viewer.
     */
    @Test
    fun customerAndStaffExchangeMessagesWithPicturesAndAPictureOpensWhole() {
        backend.accounts["alice"] = Backend.Account("secret1")
        val alice = chat("alice")
        alice.findViewById<Button>(R.id.pick_img).performClick()
        val pick = shadowOf(alice).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Two clipData items make a multiple selection; the button label then reports the count.
        val picked = ClipData.newRawUri("", picture("a.png", 0xCC3333))
        picked.addItem(ClipData.Item(picture("b.png", 0x3333CC)))
        shadowOf(alice).receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        assertEquals("选定2张", alice.findViewById<Button>(R.id.pick_img).text.toString())

        alice.send("想做厨房翻新")
        waitUntil { ShadowToast.getTextOfLatestToast() == "成功发送" }
        assertEquals("", alice.findViewById<EditText>(R.id.input_text).text.toString())
        assertEquals("选择图片", alice.findViewById<Button>(R.id.pick_img).text.toString())
        assertTrue(alice.list.isEmpty())
        assertEquals(listOf("想做厨房翻新", ""), backend.messages.map { it.content })
        assertTrue(backend.messages.all { it.from == "alice" && it.to == "staffuser" && it.picfile.startsWith("http://www.app-server.example/") })

        // The staff chat is opened with isTalk set, as a tap in the staff list leaves it (see
        // ShowcustTest).
        pref.edit().putBoolean("isTalk", true).commit()
        val staff = chat("staffuser", "alice")
        staff.send("欢迎，明天上门量房")
        waitUntil { backend.messages.size == 3 }

        val again = chat("alice")
        firstPoll { again.lyList.size == 3 }
        val rows = rows(again.findViewById(R.id.msg_recycler_view))
        assertEquals(View.GONE, rows[0].findViewById<View>(R.id.left_layout).visibility)
        assertEquals("想做厨房翻新", rows[0].text(R.id.right_msg))
        assertEquals(View.VISIBLE, rows[1].findViewById<View>(R.id.right_img).visibility)
        assertEquals(View.GONE, rows[2].findViewById<View>(R.id.right_layout).visibility)
        assertEquals("欢迎，明天上门量房", rows[2].text(R.id.left_msg))
        assertEquals(View.GONE, rows[2].findViewById<View>(R.id.left_img).visibility)

        rows[1].findViewById<ImageView>(R.id.right_img).performClick()
        val viewer = next<LypicActivity>(again)
        assertEquals(backend.messages[1].picfile, viewer.intent.getStringExtra("url"))
        val photo = viewer.findViewById<ImageView>(R.id.photoview)
        waitUntil { photo.drawable != null }
        photo.performClick()
        assertTrue(viewer.isFinishing)
    }

    /**
     * Binds one holder to a left-side text message and then back to a right-side picture message.
     * This checks that every bind resets both sides' visibility instead of keeping the earlier
     * row's state.
     */
    @Test
    fun aRecycledRowShowsOnlyTheMessageItIsBoundTo() {
        val chat = chat("alice")
        // Sides follow the sender: with alice as the account, her message goes right and
        // staffuser's goes left.
        val adapter = LiuyanAdapter(chat, listOf(Liuyan("alice", "staffuser", Backend.NEVER, "图", "http://www.app-server.example/p.png"),
                Liuyan("staffuser", "alice", Backend.NEVER, "好的", "")))
        val holder = adapter.onCreateViewHolder(FrameLayout(chat), 0)
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), listOf(holder.leftLayout, holder.rightLayout, holder.leftImg).map { it.visibility })
        adapter.onBindViewHolder(holder, 0)
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), listOf(holder.leftLayout, holder.rightLayout, holder.rightImg).map { it.visibility })
    }

    /**
     * A message sent by demo_user to alice shows on the left of alice's test conversation page.
     */
    @Test
    fun testConversationShowsTheMessagesWithDemoUser() {
        backend.accounts["demo_user"] = Backend.Account("secret1")
        chat("demo_user", "alice").send("测试消息")
        waitUntil { backend.messages.size == 1 }

        account("alice")
        val ceshi = start<CeshiActivity>()
        firstPoll { ceshi.lyList.size == 1 }
        val row = rows(ceshi.findViewById(R.id.ceshi_rcl)).single()
        assertEquals("测试消息", row.text(R.id.left_msg))
        assertEquals(View.GONE, row.findViewById<View>(R.id.right_layout).visibility)
    }

    /**
     * Each page is set up and destroyed at once. After 10 s of looper time and a real pause, the
     * backend must have received no request, so destroying a page has to cancel its scheduled
     * polls.
     */
    @Test
    fun pagesStopPollingOnceDestroyed() {
        account("alice")
        listOf(Robolectric.buildActivity(ZixunActivity::class.java), Robolectric.buildActivity(CeshiActivity::class.java),
                Robolectric.buildActivity(ShowcustActivity::class.java, Intent(app, ShowcustActivity::class.java).putExtra("user", "staffuser")))
                .forEach { it.setup().destroy() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // The sleep gives any thread a poll might have started time to reach the backend before
        // the count is read.
        Thread.sleep(500)
        assertEquals(0, backend.requests)
    }

    /**
     * With no account, both chat pages go to login, and admin is sent to the staff list under its
     * own name. staffuser with isTalk and no dist is refused as talking to itself and cannot send.
     * demo_user on the test page is refused with a toast and the page finishes.
     */
    @Test
    fun pagesRouteByAccountAndRefuseTalkingToOneself() {
        account("")
        val noAccount = start<ZixunActivity>()
        assertTrue(noAccount.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(noAccount).nextStartedActivity.component!!.className)
        val ceshiNoAccount = start<CeshiActivity>()
        assertTrue(ceshiNoAccount.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(ceshiNoAccount).nextStartedActivity.component!!.className)

        val staff = chat("admin")
        assertTrue(staff.isFinishing)
        assertEquals("admin", next<ShowcustActivity>(staff).intent.getStringExtra("user"))

        pref.edit().putBoolean("isTalk", true).commit()
        val self = chat("staffuser")
        assertEquals("留言者和留言对象不能是同一个人", self.findViewById<TextView>(R.id.warning_nonet).text.toString())
        assertFalse(self.findViewById<Button>(R.id.send).isEnabled)

        account("demo_user")
        assertTrue(start<CeshiActivity>().isFinishing)
        assertEquals("留言者和留言对象不能是同一个人", ShadowToast.getTextOfLatestToast())
    }

    /**
     * An empty message is refused on the page, and a connectivity broadcast toasts whether the
     * network is up. Up finishes the page and destroying it clears isTalk. With no network the
     * page warns and disables send.
     */
    @Test
    fun sendRefusesEmptyTextAndNetworkChangesAreToldAndLeavingResetsIsTalk() {
        account("alice")
        val controller = Robolectric.buildActivity(ZixunActivity::class.java, Intent(app, ZixunActivity::class.java)).setup()
        val alice = controller.get()
        alice.send("")
        assertEquals("留言内容不能为空", alice.findViewById<TextView>(R.id.warning_nonet).text.toString())
        // The broadcast is delivered on the main looper, which has to be idled before the toast is
        // read.
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("网络连接正常", ShadowToast.getTextOfLatestToast())

        pref.edit().putBoolean("isTalk", true).commit()
        alice.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(alice.isFinishing)
        controller.destroy()
        assertFalse(pref.getBoolean("isTalk", true))

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val offline = chat("alice")
        assertEquals("当前网络不可用", offline.findViewById<TextView>(R.id.warning_nonet).text.toString())
        assertFalse(offline.findViewById<Button>(R.id.send).isEnabled)
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("网络不可用！", ShadowToast.getTextOfLatestToast())
    }
}
