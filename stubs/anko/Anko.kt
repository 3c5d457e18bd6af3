// Stand-in for the parts of Anko (org.jetbrains.anko) that the app calls: startActivity, intentFor and toast.
// Anko is not served by the registries this project builds from.
package org.jetbrains.anko

import android.content.Context
import android.content.Intent
import android.widget.Toast

/** An intent for T carrying the given extras; the app passes String (or null) values only. */
inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, Any?>): Intent {
    val intent = Intent(this, T::class.java)
    params.forEach { intent.putExtra(it.first, it.second as String?) }
    return intent
}

inline fun <reified T : Any> Context.startActivity(vararg params: Pair<String, Any?>) =
        startActivity(intentFor<T>(*params))

fun Context.toast(message: CharSequence): Toast {
    val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
    toast.show()
    return toast
}
