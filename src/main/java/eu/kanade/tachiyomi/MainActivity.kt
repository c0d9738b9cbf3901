/*
 * Sets MoreScreen as the activity's content inside MaterialTheme and a Surface; the UI test
 * launches this activity.
 */
package eu.kanade.tachiyomi

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import eu.kanade.presentation.more.MoreScreen

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { Surface { MoreScreen() } } }
    }
}
