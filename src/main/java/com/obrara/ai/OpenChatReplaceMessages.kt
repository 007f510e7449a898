/*
 * Swaps the loaded messages into messages, then clears isLoading.
 */
package com.obrara.ai

internal suspend fun ChatViewModel.openChatReplaceMessages(loadedMessages: List<Message>) {
    messages.clear()
    messages.addAll(loadedMessages)
    isLoading.value = false
}
