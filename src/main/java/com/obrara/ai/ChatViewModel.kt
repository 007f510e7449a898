/*
 * Keeps the chat screen's state in Compose snapshot objects and talks to a chat HTTP API through
 * OkHttp. Each request runs in viewModelScope on the IO dispatcher, and results are applied to
 * state on Main. Sending a message adds a user entry and a thinking placeholder, and creates a
 * chat on the server if none is open. It then reads a server-sent-event stream line by line,
 * putting text segments into typingBuffer, which a Main-thread typing loop drains into the
 * placeholder a few characters at a time. stopGeneration cancels the stream call and the typing
 * loop, and all message edits go through updateMessage, which matches entries by id.
 */
package com.obrara.ai

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

class ChatViewModel : ViewModel() {
    /**
     * Observed by Compose; entries are never mutated in place but replaced through updateMessage
     * by matching id.
     */
    var messages = mutableStateListOf<Message>()
    var isLoading = mutableStateOf(false)
    var isHomeLoading = mutableStateOf(false)
    var isGenerating = mutableStateOf(false)
    var chatList = mutableStateListOf<JSONObject>()
    /**
     * Null means no chat exists on the server yet; sendMessage and prepareNewChat then create one.
     * It is written from both Main and IO coroutines.
     */
    var currentChatId: String? = null
    
    // The system property "obrara.apiBase" points the app at another server, such as the stand-in on this machine.
    internal val apiBase = System.getProperty("obrara.apiBase") ?: "https://chat-api.example"
    /**
     * Holds streamed text that has arrived but is not shown yet. Every access locks on the buffer
     * itself: sendMessage appends, startTypingLoop drains from the front, and stopGeneration and
     * each new send clear it.
     */
    internal val typingBuffer = StringBuilder()
    private var typingJob: Job? = null
    /**
     * Kept so stopGeneration can cancel the streaming request while execute or a read is blocked;
     * the cancel then surfaces as an exception in sendMessage.
     */
    internal var activeCall: Call? = null

    /**
     * Read and write timeouts are 600 seconds because the event stream stays open while a reply is
     * produced; connects fail after 10 seconds, and up to 10 idle connections are kept for 5
     * minutes.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(600, TimeUnit.SECONDS)
        .writeTimeout(600, TimeUnit.SECONDS)
        .connectionPool(ConnectionPool(10, 5, TimeUnit.MINUTES))
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Returns early when a list is already loaded (unless forced) or when a load is running, so
     * isHomeLoading doubles as a re-entry guard. It is set here before launching, and the finally
     * block resets it through the Main helper on success and on failure alike. A non-success
     * status leaves chatList as it was.
     */
    fun loadChatList(userId: String, force: Boolean = false) {
        if (!force && chatList.isNotEmpty()) return
        if (isHomeLoading.value) return
        isHomeLoading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("$apiBase/api/chats?userId=$userId")
                    .header("User-Agent", "ObraraApp/1.0")
                    .build()
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        // An empty body falls back to "[]", so it parses as an empty array instead
                        // of throwing.
                        val jsonStr = response.body?.string() ?: "[]"
                        val array = JSONArray(jsonStr)
                        val list = mutableListOf<JSONObject>()
                        for (i in 0 until array.length()) {
                            list.add(array.getJSONObject(i))
                        }
                        // Snapshot state lists are changed on Main, so the parsed list is handed
                        // over there.
                        withContext(Dispatchers.Main) { loadChatListReplace(list) }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                withContext(Dispatchers.Main) { loadChatListStopLoading() }
            }
        }
    }

    /**
     * Clears the current chat synchronously, then posts a create request. A response of any status
     * ends the loop at the break; only a thrown exception leads to the one-second wait and another
     * try, up to 15 tries in all.
     */
    fun prepareNewChat(userId: String) {
        currentChatId = null
        messages.clear()
        viewModelScope.launch(Dispatchers.IO) {
            var attempt = 0
            while (currentChatId == null && attempt < 15) {
                try {
                    val json = JSONObject().put("userId", userId)
                    val body = json.toString().toRequestBody("application/json".toMediaType())
                    val request = Request.Builder()
                        .url("$apiBase/api/chats")
                        .header("User-Agent", "ObraraApp/1.0")
                        .post(body)
                        .build()
                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            val res = JSONObject(response.body?.string() ?: "{}")
                            // getString throws when "id" is missing; that exception leaves the use
                            // block, which closes the response, and is caught below as a failed
                            // try.
                            currentChatId = res.getString("id")
                            // force is needed because the list is usually non-empty already; the
                            // reload still returns early if a list load is in flight.
                            loadChatList(userId, force = true)
                        }
                    }
                    break
                } catch (e: Exception) { }
                delay(1000)
                attempt++
            }
        }
    }

    /**
     * The id and the cleared list are set before the request, so the screen shows the new chat as
     * empty while its history loads.
     */
    fun openChat(id: String) {
        currentChatId = id
        messages.clear()
        isLoading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("$apiBase/api/chats/$id")
                    .header("User-Agent", "ObraraApp/1.0")
                    .build()
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val res = JSONObject(response.body?.string() ?: "{}")
                        val msgsArray = res.getJSONArray("messages")
                        val list = mutableListOf<Message>()
                        for (i in 0 until msgsArray.length()) {
                            val m = msgsArray.getJSONObject(i)
                            // Content arrives either as an array of parts (text at index 0, an
                            // image_url object at index 1) or as one string that may carry a
                            // markdown image or video tag.
                            val contentObj = m.get("content")
                            if (contentObj is JSONArray) {
                                // A missing part gives empty text or a null URL instead of
                                // throwing.
                                val text = contentObj.optJSONObject(0)?.optString("text") ?: ""
                                val url = contentObj.optJSONObject(1)?.optJSONObject("image_url")?.optString("url")
                                list.add(Message(m.getString("role"), text, imageUrl = url))
                            } else {
                                val display = m.getString("content")
                                if (display.contains("![Obrara Art](data:image/png;base64,")) {
                                    // Keeps only the text between the data prefix and the next
                                    // ")". For "![Obrara Art](data:image/png;base64,abc)" the
                                    // base64 is "abc", and the message text becomes empty.
                                    val b64 = display.substringAfter("data:image/png;base64,").substringBefore(")")
                                    list.add(Message(m.getString("role"), "", imageBase64 = b64))
                                } else if (display.contains("![Obrara Video](")) {
                                    val videoPath = display.substringAfter("![Obrara Video](").substringBefore(")")
                                    // A relative path such as "/v/1.mp4" becomes apiBase plus
                                    // "/v/1.mp4". The tag is removed from the shown text, and any
                                    // other text is kept.
                                    val fullUrl = if (videoPath.startsWith("/")) "$apiBase$videoPath" else videoPath
                                    list.add(Message(m.getString("role"), display.replace("![Obrara Video]($videoPath)", ""), videoUrl = fullUrl))
                                } else {
                                    list.add(Message(m.getString("role"), display))
                                }
                            }
                        }
                        withContext(Dispatchers.Main) { openChatReplaceMessages(list) }
                    } else withContext(Dispatchers.Main) { openChatStopLoading() }
                }
            } catch (e: Exception) {
                // Any network or JSON failure only ends the loading state; messages stay empty.
                withContext(Dispatchers.Main) { openChatStopLoading() }
            }
        }
    }

    /**
     * The call is cancelled first so the reader stops, then the typing job so nothing more is
     * typed, then the buffer is emptied. The placeholder is removed only while it is still marked
     * thinking; text that has already been typed stays.
     */
    fun stopGeneration() {
        activeCall?.cancel()
        typingJob?.cancel()
        synchronized(typingBuffer) {
            typingBuffer.setLength(0)
        }
        isGenerating.value = false
        if (messages.isNotEmpty() && messages.last().isThinking) {
            messages.removeAt(messages.size - 1)
        }
    }

    /**
     * Ignores a send with blank text and no image.
     */
    fun sendMessage(text: String, imageBase64: String?, userId: String) {
        if (text.isBlank() && imageBase64 == null) return
        
        val userMsg = Message("user", text, imageBase64 = imageBase64)
        messages.add(userMsg)
        
        // Add Thinking placeholder
        val thinkingMsg = Message("ai", "", isThinking = true)
        messages.add(thinkingMsg)
        
        isGenerating.value = true
        // Cleared so text left over from an earlier stream is not typed into the new placeholder.
        synchronized(typingBuffer) {
            typingBuffer.setLength(0)
        }
        
        viewModelScope.launch(Dispatchers.IO) {
            var response: Response? = null
            try {
                var attempt = 0
                // Create the chat first if none is open yet, retrying up to 15 times
                while (currentChatId == null && attempt < 15) {
                    try {
                        val json = JSONObject().put("userId", userId)
                        val body = json.toString().toRequestBody("application/json".toMediaType())
                        val request = Request.Builder()
                            .url("$apiBase/api/chats")
                            .header("User-Agent", "ObraraApp/1.0")
                            .post(body)
                            .build()
                        // This response shadows the outer one. Its body is read in full on
                        // success; otherwise it is closed before the wait.
                        val response = client.newCall(request).execute()
                        if (response.isSuccessful) {
                            val res = JSONObject(response.body?.string() ?: "{}")
                            currentChatId = res.getString("id")
                            loadChatList(userId, force = true)
                            // continue skips attempt++ and checks the loop condition again, which
                            // now fails because the id is set. A failed status or an exception
                            // waits one second and counts one try, so there are at most 15 tries.
                            continue
                        }
                        response.close()
                        delay(1000)
                    } catch (e: Exception) {
                        delay(1000)
                    }
                    attempt++
                }
                
                // After 15 failed tries this throw goes to the outer catch, so sendMessageFinish
                // and the completion step still run.
                if (currentChatId == null) throw Exception("Failed to initialize neural link")

                val payload = JSONObject().apply {
                    put("message", text)
                    put("userId", userId)
                    // Any attached image is sent as a data URL labelled JPEG.
                    if (imageBase64 != null) put("image_url", "data:image/jpeg;base64,$imageBase64")
                }

                val body = payload.toString().toRequestBody("application/json".toMediaType())
                val request = Request.Builder()
                    .url("$apiBase/api/chats/$currentChatId/messages/stream")
                    .header("User-Agent", "ObraraApp/1.0")
                    .header("Accept", "text/event-stream")
                    .post(body)
                    .build()

                // Stored before execute, so stopGeneration can cancel even while the request is
                // still connecting.
                activeCall = client.newCall(request)
                response = activeCall!!.execute()
                // A non-2xx status throws a message without "Canceled", so the outer catch treats
                // it as a failure, not a user stop.
                if (!response.isSuccessful) throw Exception("API Error: ${response.code}")

                val source = response.body?.source() ?: throw Exception("Empty response body")
                // A mutable holder, starting as "", that lets sendMessageHandleChunk and the
                // generated_image branch share the latest image across chunks.
                val currentGeneratedImage = Ref.ObjectRef<String>().apply { element = "" }
                // The placeholder as it stands in the list, so text, image URL and image add up.
                fun latest() = messages.find { it.id == thinkingMsg.id } ?: thinkingMsg
                
                // Start typing loop to consume buffer in the background
                startTypingLoop(thinkingMsg)

                // Only "data:" lines are handled; blank and other event lines are skipped. For
                // "data: {"message":"Hi"}", substring(5).trim() gives {"message":"Hi"}, and
                // "[DONE]" ends the loop.
                while (!source.exhausted()) {
                    val line = source.readUtf8Line() ?: break
                    if (line.startsWith("data:")) {
                        val dataStr = line.substring(5).trim()
                        if (dataStr == "[DONE]") break
                        // A data line that is not valid JSON is dropped, and reading goes on.
                        try {
                            val data = JSONObject(dataStr)
                            // Each chunk's state changes, including the buffer append, run on
                            // Main, in the same order the chunks arrive.
                            withContext(Dispatchers.Main) {
                                sendMessageHandleChunk(thinkingMsg, data, currentGeneratedImage)
                                if (data.has("error")) {
                                    val err = data.getString("error")
                                    // Errors mentioning "403" or "limit" show the limit notice;
                                    // others show the raw text with a prefix. The copy is built
                                    // from the original placeholder, so fields set by earlier
                                    // chunks are not carried over.
                                    val errorMsg = if (err.contains("403") || err.contains("limit")) "⚠️ Daily limit exceeded." else "❌ Neural link error: $err"
                                    updateMessage(thinkingMsg.copy(content = errorMsg, isThinking = false))
                                } else {
                                    // Detect image if provided separately
                                    val imageUrlInfoRaw = data.optString("image_url")
                                    if (imageUrlInfoRaw.isNotEmpty()) {
                                        // Absolute URLs are kept as given. "img/a.png" and
                                        // "/img/a.png" both become apiBase plus "/img/a.png".
                                        val fullUrl = if (imageUrlInfoRaw.startsWith("http")) {
                                            imageUrlInfoRaw
                                        } else {
                                            apiBase + if (imageUrlInfoRaw.startsWith("/")) imageUrlInfoRaw else "/$imageUrlInfoRaw"
                                        }
                                        updateMessage(latest().copy(imageUrl = fullUrl))
                                    }

                                    // if message is empty but we got context/image, we still need to remove 'isThinking'
                                    val msgSeg = data.optString("message")
                                    if (msgSeg.isEmpty() && imageUrlInfoRaw.isNotEmpty()) {
                                        updateMessage(latest().copy(isThinking = false))
                                    }

                                    if (msgSeg.isNotEmpty()) {
                                        synchronized(typingBuffer) {
                                            typingBuffer.append(msgSeg)
                                        }
                                    }

                                    // Clear the thinking state; the typing loop reveals the text gradually.
                                    updateMessage(latest().copy(isThinking = false))
                                }
                                val genImage = data.optString("generated_image")
                                // optString turns a JSON null into the text "null", so that text
                                // is treated as no image.
                                if (genImage.isNotEmpty() && genImage != "null") {
                                    currentGeneratedImage.element = genImage
                                    updateMessage(latest().copy(isThinking = false, isImageGenerating = false, imageBase64 = genImage))
                                } else if (data.optBoolean("image_generation_started", false)) {
                                    updateMessage(latest().copy(isImageGenerating = true, isThinking = false))
                                }
                            }
                        } catch (_: Exception) {}
                    }
                }
            } catch (e: Exception) {
                // A cancel from stopGeneration surfaces as an exception whose message contains
                // "Canceled". That skips the finish step, because stopGeneration has already reset
                // the state.
                if (e.message?.contains("Canceled") != true) {
                    e.printStackTrace()
                    withContext(Dispatchers.Main) { sendMessageFinish(thinkingMsg) }
                }
            } finally {
                // response is still null when the failure happened before the stream request ran.
                response?.close()
                // Runs on every path, including failure and cancel.
                withContext(Dispatchers.Main) { sendMessageCompletion(this@ChatViewModel, userId) }
            }
        }
    }

    /**
     * Cancels any earlier loop first, so a single job drains the buffer.
     */
    private fun startTypingLoop(msg: Message) {
        typingJob?.cancel()
        typingJob = viewModelScope.launch(Dispatchers.Main) {
            while (isActive) {
                var charToAppend = ""
                var finalCheck = true
                
                synchronized(typingBuffer) {
                    if (typingBuffer.isNotEmpty()) {
                        // Adaptive speed: slow at start, faster as buffer grows
                        val speed = when {
                            // Example: with 150 buffered characters, 8 are taken per pass. With 20
                            // characters, 1 is taken per pass.
                            typingBuffer.length > 100 -> 8 // Fast
                            typingBuffer.length > 30 -> 3  // Medium
                            else -> 1                      // Slow/Tense
                        }
                        val count = minOf(speed, typingBuffer.length)
                        charToAppend = typingBuffer.substring(0, count)
                        typingBuffer.delete(0, count)
                    }
                }

                if (charToAppend.isNotEmpty()) {
                    // Reads the current list entry, so image and flag changes made by the stream
                    // are kept. If the placeholder was removed, the fallback copy matches nothing,
                    // and updateMessage does nothing.
                    val currentMsg = messages.find { it.id == msg.id } ?: msg
                    updateMessage(currentMsg.copy(content = currentMsg.content + charToAppend))
                    
                    val currentBufferSize = synchronized(typingBuffer) { typingBuffer.length }
                    // Speed up delay if buffer is huge
                    val delayTime = when {
                        // The wait is based on what remains after taking characters. Taking 8 from
                        // 150 leaves 142, so there is no wait; taking 1 from 20 leaves 19, so the
                        // wait is 1 ms; 4 remaining waits 3 ms.
                        currentBufferSize > 50 -> 0L
                        currentBufferSize > 10 -> 1L
                        else -> 3L // Tense typing
                    }
                    delay(delayTime)
                    continue
                }

                // Stop once generation is over and nothing is left to type
                if (!isGenerating.value) {
                    synchronized(typingBuffer) {
                        if (typingBuffer.isNotEmpty()) finalCheck = false
                    }
                    if (finalCheck) break
                }
                delay(10) // Wait for more chars
            }
        }
    }

    /**
     * Every caller shown runs on Main. An id that is no longer in the list, such as a placeholder
     * removed by stopGeneration, is ignored.
     */
    internal fun updateMessage(msg: Message) {
        val index = messages.indexOfFirst { it.id == msg.id }
        if (index != -1) {
            // Force new instance for recomposition in SnapshotStateList
            messages[index] = msg.copy()
        }
    }
}
