/*
 * Resolves a StringResource to text using the current composition's Context.
 */
package tachiyomi.presentation.core.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.platform.LocalContext
import dev.icerock.moko.resources.StringResource

/**
 * ReadOnlyComposable fits because it only reads LocalContext and emits nothing.
 */
@Composable
@ReadOnlyComposable
fun stringResource(resource: StringResource): String = resource.getString(LocalContext.current)
