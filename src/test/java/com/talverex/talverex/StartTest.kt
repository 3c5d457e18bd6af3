/*
 * Checks that the launcher intent names MainActivity and that its page shows the four-button
 * DibuDH bottom bar in order.
 */
package com.talverex.talverex

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : AppTest() {
    @Test
    fun launcherIntentShowsHomePageWithBottomBar() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val home = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // The bar is reached through its first button's parent, so the cast fails if that button
        // is not inside a DibuDH.
        val bar = home.window.decorView.findViewById<Button>(R.id.index).parent as DibuDH
        assertEquals(listOf("首页", "官网", "服务", "咨询"), (0 until bar.childCount).map { (bar.getChildAt(it) as Button).text.toString() })
        assertTrue(bar.isShown)
    }
}
