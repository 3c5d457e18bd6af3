/*
 * Checks the navigation pages: the home page's bottom bar, the service page that shows a fragment
 * per service name, and the website page's WebView with its progress dialog.
 */
package com.talverex.talverex

import android.app.ProgressDialog
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

class NavigationTest : AppTest() {
    /**
     * The three plain buttons start their pages directly. The service button instead opens a popup
     * menu of four services, and picking the fourth starts FuwuActivity with that title in the
     * name extra.
     */
    @Test
    fun bottomBarOpensEachPage() {
        val home = start<MainActivity>()
        val expected = mapOf(R.id.index to MainActivity::class.java, R.id.website to WebsiteActivity::class.java,
                R.id.zixun to ZixunActivity::class.java)
        // Each click records one started intent and nextStartedActivity removes it, so every check
        // reads the intent of the click just made.
        for ((id, page) in expected) {
            home.findViewById<Button>(id).performClick()
            assertEquals(page.name, shadowOf(home).nextStartedActivity.component!!.className)
        }

        home.findViewById<Button>(R.id.fuwu).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals(listOf("方案设计", "单项维修", "装修咨询", "装修施工"), (0 until menu.menu.size()).map { menu.menu.getItem(it).title.toString() })
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(3))
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(FuwuActivity::class.java.name, intent.component!!.className)
        assertEquals("装修施工", intent.getStringExtra("name"))
    }

    /**
     * A single activity instance is driven through each name by newIntent, with pause and resume
     * around it. After each one, the fragment in fragment_fuwu must show that service's text.
     */
    @Test
    fun servicePageShowsTheNamedServiceSwitchesOnNewIntentAndClosesOnUp() {
        val texts = mapOf("方案设计" to R.string.text_sheji, "单项维修" to R.string.text_weixiu,
                "装修咨询" to R.string.text_zixun, "装修施工" to R.string.text_shigong)
        val controller = Robolectric.buildActivity(FuwuActivity::class.java, Intent(app, FuwuActivity::class.java).putExtra("name", "方案设计")).setup()
        for ((name, text) in texts) {
            controller.newIntent(Intent(app, FuwuActivity::class.java).putExtra("name", name)).pause().resume()
            // Idling runs any pending fragment work on the main looper, so the fragment view is
            // current before it is read.
            shadowOf(Looper.getMainLooper()).idle()
            val shown = controller.get().supportFragmentManager.findFragmentById(R.id.fragment_fuwu)!!.view as TextView
            assertEquals(app.getString(text), shown.text.toString())
        }

        val up = RoboMenuItem(android.R.id.home)
        controller.get().onOptionsItemSelected(up)
        assertTrue(controller.get().isFinishing)
    }

    /**
     * Progress below 100 shows the dialog and tracks the value; reaching 100 dismisses it.
     */
    @Test
    fun websiteLoadsTheSiteWithJavaScriptAndShowsProgressUntilDone() {
        val site = start<WebsiteActivity>()
        val web = site.findViewById<WebView>(R.id.webView)
        assertEquals("http://www.app.example/", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)

        shadowOf(web).webChromeClient.onProgressChanged(web, 30)
        val dialog = ShadowDialog.getLatestDialog() as ProgressDialog
        assertTrue(dialog.isShowing)
        shadowOf(web).webChromeClient.onProgressChanged(web, 70)
        assertEquals(70, dialog.progress)
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        assertFalse(dialog.isShowing)
    }
}
