/*
 * Clears isLoading without touching messages, ending a chat open.
 */
package com.obrara.ai

internal suspend fun ChatViewModel.openChatStopLoading() {
    isLoading.value = false
}
