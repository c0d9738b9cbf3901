package eu.kanade.tachiyomi.network

import okhttp3.Call
import okhttp3.Request
import okhttp3.coroutines.executeAsync
import java.io.IOException

fun GET(url: String) = Request.Builder().url(url).build()

/** Suspends for the response, cancelling the call with the coroutine; an unsuccessful one is thrown. */
suspend fun Call.awaitSuccess() = executeAsync().also {
    if (!it.isSuccessful) {
        it.close()
        throw IOException("HTTP error ${it.code}")
    }
}
