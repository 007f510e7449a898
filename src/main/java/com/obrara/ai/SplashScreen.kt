/*
 * Shows the app name centred in the primary colour, then calls onFinished 1500 ms after it first
 * composes.
 */
package com.obrara.ai

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.delay

/** The full-page splash: the app's name, then onFinished after a short pause. */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // Keyed on Unit, it runs once per entry into the composition. If the splash leaves before the
    // delay ends, the coroutine is cancelled and onFinished is not called.
    LaunchedEffect(Unit) {
        delay(1500)
        onFinished()
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.displaySmall, color = MaterialTheme.colorScheme.primary)
    }
}
