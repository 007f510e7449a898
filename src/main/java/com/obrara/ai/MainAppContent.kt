package com.obrara.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Signed out, the sign-in screen; signed in, the app for that user. */
@Composable
fun MainAppContent(
    isLoggedByPref: Boolean,
    userIdState: String?,
    userNameState: String?,
    userEmailState: String?,
    onLoginTrigger: () -> Unit,
    onLogoutTrigger: () -> Unit,
) {
    if (!isLoggedByPref || userIdState == null) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
            Button(onClick = onLoginTrigger, modifier = Modifier.padding(top = 24.dp)) { Text("Sign in") }
        }
        return
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(userNameState ?: "", style = MaterialTheme.typography.titleMedium)
                Text(userEmailState ?: "", style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = onLogoutTrigger) { Text("Sign out") }
        }
    }
}
