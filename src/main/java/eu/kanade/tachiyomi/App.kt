package eu.kanade.tachiyomi

import android.app.Application
import eu.kanade.tachiyomi.network.NetworkHelper
import kotlinx.serialization.json.Json

/** Makes the app's one [NetworkHelper] and [Json] when it starts. */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        network = NetworkHelper()
        json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
    }

    companion object {
        lateinit var network: NetworkHelper
        lateinit var json: Json
    }
}
