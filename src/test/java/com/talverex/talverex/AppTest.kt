package com.talverex.talverex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import backend.Backend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs each test against a fresh backend stand-in, which the JVM's proxy settings point the app at. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: Backend
    val app get() = RuntimeEnvironment.getApplication()
    val pref get() = app.getSharedPreferences("user", Context.MODE_PRIVATE)

    @Before
    fun startBackend() {
        backend = Backend()
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    /** Runs the main looper, moving its clock on by stepMillis each round, until the app's threads bring about done. */
    fun waitUntil(stepMillis: Long = 0, done: () -> Boolean) {
        repeat(100) {
            if (done()) return
            Thread.sleep(150)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
        }
        throw AssertionError("the app did not get there")
    }

    inline fun <reified T : Activity> start(intent: Intent = Intent(app, T::class.java)): T =
            Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** Opens the activity that from started last, which must be a T, through the intent it was started with. */
    inline fun <reified T : Activity> next(from: Activity): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, intent.component!!.className)
        return start(intent)
    }

    fun ZixunActivity.send(text: String) {
        findViewById<EditText>(R.id.input_text).setText(text)
        findViewById<Button>(R.id.send).performClick()
    }

    fun account(name: String) = pref.edit().putString("account", name).commit()
}
