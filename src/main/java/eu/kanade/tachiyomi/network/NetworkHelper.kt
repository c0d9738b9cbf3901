package eu.kanade.tachiyomi.network

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

class NetworkHelper {

    // The system property app.server (a base URL) sends every request to that server, path kept.
    val client = OkHttpClient.Builder().addInterceptor { chain ->
        val request = chain.request()
        val server = System.getProperty("app.server")?.toHttpUrl() ?: return@addInterceptor chain.proceed(request)
        val url = request.url.newBuilder().scheme(server.scheme).host(server.host).port(server.port).build()
        chain.proceed(request.newBuilder().url(url).build())
    }.build()
}
