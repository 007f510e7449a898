/*
 * Finalizes a streamed AI reply: it takes the newest copy from messages, clears isThinking and
 * passes one of three content choices to updateMessage.
 */
package com.obrara.ai

internal suspend fun ChatViewModel.sendMessageFinish(aiMsg: Message) {
    val currentMsg = messages.find { it.id == aiMsg.id } ?: aiMsg
    val finalMsg = currentMsg.copy(isThinking = false)

    // No text, no image in progress and no image data together count as a failed reply.
    if (finalMsg.content.isEmpty() && !finalMsg.isImageGenerating && finalMsg.imageBase64 == null) {
        updateMessage(finalMsg.copy(content = "Neural link failed. Please check your signal and try again."))
    } else if (!finalMsg.content.endsWith(" [Partial]")) {
        updateMessage(finalMsg.copy(content = finalMsg.content + " [Partial]"))
    } else {
        updateMessage(finalMsg)
    }
}
