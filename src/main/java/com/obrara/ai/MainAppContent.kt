/*
 * Chooses between a sign-in page and the signed-in app. The caller owns the login state and is
 * reached only through the sign-in and sign-out callbacks. Signed in, it takes the ChatViewModel
 * of the enclosing ViewModelStoreOwner. A saveable inChat flag switches between the home, which
 * lists that user's chats, and ChatScreen. New chat and a tapped title set up the view model first
 * and then set inChat; ChatScreen's Back clears it.
 */
package com.obrara.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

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
    // A stored login flag with no user id still counts as signed out.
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
    val vm: ChatViewModel = viewModel()
    var inChat by rememberSaveable { mutableStateOf(false) }
    // Each user starts from an empty list, so the last user's chats never show.
    LaunchedEffect(userIdState) { vm.chatList.clear() }
    // Returning here drops the home's LaunchedEffect from the composition. Each trip back from a
    // chat therefore composes it anew and calls loadChatList again.
    if (inChat) {
        ChatScreen(vm, userIdState) { inChat = false }
        return
    }
    LaunchedEffect(userIdState) { vm.loadChatList(userIdState) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(userNameState ?: "", style = MaterialTheme.typography.titleMedium)
                Text(userEmailState ?: "", style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = onLogoutTrigger) { Text("Sign out") }
        }
        // The view model is prepared before inChat flips and ChatScreen composes.
        Button(onClick = { vm.prepareNewChat(userIdState); inChat = true }, modifier = Modifier.padding(horizontal = 16.dp)) {
            Text("New chat")
        }
        if (vm.isHomeLoading.value) CircularProgressIndicator(Modifier.padding(16.dp))
        LazyColumn(Modifier.fillMaxSize()) {
            // A chat without a title shows as an empty row, since optString gives "" for a missing
            // key.
            items(vm.chatList) { chat ->
                Text(
                    chat.optString("title"),
                    Modifier.fillMaxWidth().clickable { vm.openChat(chat.getString("id")); inChat = true }.padding(16.dp),
                )
            }
        }
    }
}
