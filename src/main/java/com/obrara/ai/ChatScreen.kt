/*
 * Draws one chat from a ChatViewModel: a Back button, a spinner while vm.isLoading holds, the
 * messages keyed by id, a preview of any attached image, and an input row. A picked image is
 * decoded, re-encoded as JPEG and kept as base64 in attached. Send hands that string, the text and
 * userId to vm.sendMessage, then clears both fields. While vm.isGenerating holds, Send gives way
 * to Stop, which calls vm.stopGeneration. MessageBubble lays out each message from its role and
 * flags; Base64Image decodes inline images and UrlImage fetches remote ones off the main thread.
 */
package com.obrara.ai

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.net.URL

/** One chat: its messages, a text field, an image to attach, and Send, which is Stop while a reply generates. */
@Composable
fun ChatScreen(vm: ChatViewModel, userId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    var text by rememberSaveable { mutableStateOf("") }
    // Base64 of the picked image, or null. It is kept by remember only, so unlike text it is lost
    // when the activity is recreated.
    var attached by remember { mutableStateOf<String?>(null) }
    // The picked image goes as base64 JPEG, as sendMessage's payload says.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bitmap = uri?.let { context.contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) }
        attached = bitmap?.let {
            // Quality 85 of 100, and NO_WRAP keeps the base64 free of line breaks.
            val jpeg = ByteArrayOutputStream().also { out -> it.compress(Bitmap.CompressFormat.JPEG, 85, out) }
            Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)
        }
    }
    Column(Modifier.fillMaxSize()) {
        TextButton(onClick = onBack) { Text("Back") }
        if (vm.isLoading.value) CircularProgressIndicator(Modifier.padding(16.dp))
        // weight(1f) gives the list the height left over, so the input row stays at the bottom.
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // Keying by id ties each bubble's remembered state to its message as the list changes.
            // Two messages with the same id would make the list throw.
            items(vm.messages, key = { it.id }) { MessageBubble(it) }
        }
        attached?.let { Base64Image(it) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { picker.launch("image/*") }) { Text("Attach") }
            TextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text("Message") })
            if (vm.isGenerating.value) {
                Button(onClick = { vm.stopGeneration() }) { Text("Stop") }
            } else {
                // Both fields clear as soon as the call is made, without waiting for the reply. An
                // empty field is still passed on, and whether it sends is up to sendMessage.
                Button(onClick = { vm.sendMessage(text, attached, userId); text = ""; attached = null }) { Text("Send") }
            }
        }
    }
}

/**
 * Only role "user" aligns right on primaryContainer; any other role aligns left on surfaceVariant.
 * Each part shows only when set, so one bubble can carry several.
 */
@Composable
private fun MessageBubble(msg: Message) {
    val context = LocalContext.current
    val mine = msg.role == "user"
    Column(
        Modifier.fillMaxWidth().padding(8.dp),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        Column(
            Modifier.background(
                if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                RoundedCornerShape(12.dp),
            ).padding(12.dp),
        ) {
            if (msg.isThinking) Text("Thinking…")
            if (msg.content.isNotEmpty()) Text(msg.content)
            msg.imageBase64?.let { Base64Image(it) }
            msg.imageUrl?.let { UrlImage(it) }
            if (msg.isImageGenerating) Text("Generating image…")
            if (msg.isVideoGenerating) Text("Generating video…")
            msg.videoUrl?.let { url ->
                TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }) { Text("Play video") }
            }
        }
    }
}

@Composable
private fun Base64Image(b64: String) {
    val bitmap = remember(b64) { Base64.decode(b64, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
    bitmap?.let { Image(it.asImageBitmap(), "Image", Modifier.size(160.dp)) }
}

@Composable
private fun UrlImage(url: String) {
    // Starts as null and fetches again when url changes. runCatching turns any network or decode
    // failure into null, so such an image simply never shows.
    val bitmap by produceState<Bitmap?>(null, url) {
        value = withContext(Dispatchers.IO) { runCatching { URL(url).openStream().use(BitmapFactory::decodeStream) }.getOrNull() }
    }
    bitmap?.let { Image(it.asImageBitmap(), "Image", Modifier.size(160.dp)) }
}
