/*
 * Applies one streamed JSON event to the AI reply whose id matches aiMsg. Each branch re-reads
 * that message from messages so edits start from its newest copy, then hands an edited copy to
 * updateMessage. Text events lose their shimmer placeholders and have any video link pulled out;
 * the leftover text goes to typingBuffer. Image events build base64 data across calls in the
 * caller-owned currentGeneratedImage.
 */
package com.obrara.ai

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun ChatViewModel.sendMessageHandleChunk(
    aiMsg: Message,
    data: JSONObject,
    currentGeneratedImage: Ref.ObjectRef<String>,
) {
    // Falls back to aiMsg when no message with that id is in messages.
    val currentMsg = messages.find { it.id == aiMsg.id } ?: aiMsg

    if (currentMsg.isThinking) {
        updateMessage(currentMsg.copy(isThinking = false))
    }

    when {
        data.has("response") -> {
            val text = data.getString("response")
            val latestMsg = messages.find { it.id == aiMsg.id } ?: currentMsg
            // The lazy match stops at the first closing div, so each shimmer box is removed on its
            // own.
            val shimmerBlock = Regex("""<div class='shimmer-box'>.*?</div>""", RegexOption.DOT_MATCHES_ALL)

            if (text.contains("<div class='shimmer-box'>")) {
                // Markup mentioning fa-video or filming marks a video in progress; any other
                // shimmer marks an image.
                val isVideo = text.contains("fa-video") || text.contains("filming")
                updateMessage(
                    latestMsg.copy(
                        isImageGenerating = !isVideo,
                        isVideoGenerating = isVideo,
                    ),
                )
            }

            // A lone opening tag with no closing div in this chunk is stripped too.
            var cleanText = text
                .replace(shimmerBlock, "")
                .replace("<div class='shimmer-box'>", "")

            if (cleanText.contains("![Obrara Video](")) {
                // Group 1 is the link target, ending at the first closing parenthesis.
                val match = Regex("""!\[Obrara Video\]\((.*?)\)""").find(cleanText)
                if (match != null) {
                    var url = match.groupValues[1]
                    // The link target may carry a JSON object holding the real video URL
                    if (url.contains("{") && url.contains("videoUrl")) {
                        try {
                            // Takes the text from the first { to the last } inclusive; if parsing
                            // fails, the raw target is kept.
                            val json = JSONObject(url.substring(url.indexOf("{"), url.lastIndexOf("}") + 1))
                            url = json.getString("videoUrl")
                        } catch (_: Exception) {
                        }
                    }
                    // Relative paths get apiBase prefixed, so /v/a.mp4 becomes apiBase followed by
                    // /v/a.mp4.
                    if (url.startsWith("/")) {
                        url = "$apiBase$url"
                    }
                    updateMessage(latestMsg.copy(videoUrl = url, isVideoGenerating = false))
                    // Drops the markdown link so it is not added as text.
                    cleanText = cleanText.replace(match.value, "")
                }
            }

            // Chunks made only of markup leave nothing to append.
            if (cleanText.isNotEmpty()) {
                synchronized(typingBuffer) { typingBuffer.append(cleanText) }
            }
        }
        data.has("response_type") -> {
            val type = data.getString("response_type")
            val latestMsg = messages.find { it.id == aiMsg.id } ?: currentMsg
            // Any other response_type value is ignored.
            when (type) {
                "img_start" -> {
                    updateMessage(latestMsg.copy(isImageGenerating = true))
                    // Resets the accumulator so a new image does not append to an earlier one's
                    // data.
                    currentGeneratedImage.element = ""
                }
                "img_chunk" -> {
                    // Chunks are joined in the order they arrive.
                    currentGeneratedImage.element += data.getString("chunk")
                }
                "img_end" -> {
                    updateMessage(latestMsg.copy(isImageGenerating = false, imageBase64 = currentGeneratedImage.element))
                }
            }
        }
        data.has("error") -> {
            val latestMsg = messages.find { it.id == aiMsg.id } ?: currentMsg
            // Replaces the content streamed so far with the error text.
            updateMessage(latestMsg.copy(content = "Error: ${data.getString("error")}", isThinking = false))
        }
    }
}
