/*
 * Finishes a send by clearing the generating flag and active call, then reloads the user's chat
 * list.
 */
package com.obrara.ai

internal suspend fun sendMessageCompletion(model: ChatViewModel, userId: String) {
    model.isGenerating.value = false
    model.activeCall = null
    model.loadChatList(userId, true)
}
