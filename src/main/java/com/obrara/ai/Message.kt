/*
 * Holds one chat entry with optional media and progress flags; id defaults to construction-time
 * System.nanoTime(), and copy() keeps it.
 */
package com.obrara.ai

data class Message(
    val role: String, 
    val content: String, 
    val imageUrl: String? = null,
    val videoUrl: String? = null,
    val isImageGenerating: Boolean = false,
    val isVideoGenerating: Boolean = false,
    val imageBase64: String? = null,
    val isThinking: Boolean = false,
    val id: Long = System.nanoTime()
)
