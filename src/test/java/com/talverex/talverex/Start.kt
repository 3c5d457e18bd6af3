package com.talverex.talverex

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.Backend
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.system.exitProcess

/**
 * The start (not one of the tests): under Robolectric, with the backend stand-in running, launches the activity
 * that the manifest's launcher intent names, through that intent, and prints what its screen shows.
 * Run it with `mvn -q test-compile exec:exec`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val backend = Backend()
        try {
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val page = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(page, intent).setup().get()
            println("${activity.javaClass.simpleName}: ${activity.title}")
            show(activity.window.decorView, "")
        } finally {
            backend.stop()
        }
    }

    private fun show(view: View, indent: String) {
        if (!view.isShown) return
        if (view is TextView) println("$indent${view.javaClass.simpleName.removePrefix("AppCompat")}: ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it), if (view is DibuDH) "$indent  " else indent) }
    }
}

fun main() {
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
