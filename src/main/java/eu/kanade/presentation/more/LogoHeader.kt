/*
 * Draws a horizontally centred header column that stacks the launcher icon, the bold app name, a
 * smaller fixed subtitle and a closing divider, with spacing between them.
 */
package eu.kanade.presentation.more

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import eu.kanade.tachiyomi.R

import tachiyomi.i18n.MR
import tachiyomi.presentation.core.i18n.stringResource

/**
 * iconPadding offsets only the icon and defaults to zero on every side, so the icon sits flush
 * with the column.
 */
@Composable
fun LogoHeader(
    iconPadding: PaddingValues = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The tint is Color.Unspecified, so the launcher artwork keeps its own colours instead of
        // taking the theme's content colour; the null contentDescription makes accessibility
        // services skip it.
        Icon(
            painter = painterResource(R.drawable.ic_launcher_foreground_png),
            tint = Color.Unspecified,
            contentDescription = null,
            modifier = Modifier
                .padding(iconPadding)
                .size(64.dp),
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = stringResource(MR.strings.app_name),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
        // The subtitle is a hard-coded literal rather than a string resource, so it shows the same
        // text in every locale.
        Text(
            text = "漫画软件阅读器",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // This 8 dp gap matches the one under the icon before the divider closes the header.
        Spacer(modifier = Modifier.height(8.dp))
        HorizontalDivider()
    }
}
