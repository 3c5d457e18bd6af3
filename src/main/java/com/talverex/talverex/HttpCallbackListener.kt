/*
 * Receives either the response text or the exception from a request.
 */
package com.talverex.talverex

import org.json.JSONException

interface HttpCallbackListener {
    @Throws(JSONException::class)
    fun onFinish(response: String)

    fun onError(e: Exception)
}
