/*
 * Creates a chat on the server by POSTing the user id as JSON to apiBase/api/chats, then stores
 * the returned id in currentChatId.
 */
package com.obrara.ai

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun ChatViewModel.prepareNewChat(userId: String) {
    try {
        val body = JSONObject().put("userId", userId)
            .toString()
            .toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url("$apiBase/api/chats")
            .header("User-Agent", "ObraraApp/1.0")
            .post(body)
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // On a non-success status, currentChatId keeps its earlier value.
                return
            }

            // A missing body parses as an empty object, so getString throws, the catch below takes
            // it, and currentChatId is left unchanged.
            val newChat = JSONObject(response.body?.string() ?: "{}")
            currentChatId = newChat.getString("id")
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
