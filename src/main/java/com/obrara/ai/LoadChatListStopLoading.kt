/*
 * Clears isHomeLoading once loading the chat list has ended.
 */
package com.obrara.ai

internal suspend fun ChatViewModel.loadChatListStopLoading() {
    isHomeLoading.value = false
}
