/*
 * Replaces chatList's contents with results and returns addAll's result.
 */
package com.obrara.ai

import org.json.JSONObject

internal suspend fun ChatViewModel.loadChatListReplace(results: List<JSONObject>): Boolean {
    chatList.clear()
    return chatList.addAll(results)
}
