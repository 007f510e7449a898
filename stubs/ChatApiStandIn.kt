/*
 * STAND-IN for the chat API server, which can't be had here. It keeps each user's chats and messages in memory and
 * answers the app's four calls on 127.0.0.1. Only the model is a plain stand-in computed from the request: the answer
 * echoes what was asked, "draw …" gives a small solid PNG whose colour follows the prompt, "video …" gives a
 * placeholder video link, and past a daily number of messages a user gets an error naming the limit.
 * On its own: mvn -q test-compile exec:java -Dexec.mainClass=stubs.ChatApiStandInKt -Dexec.classpathScope=test -Dport=8080 -Dlimit=50
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.Base64
import javax.imageio.ImageIO

class ChatApiStandIn(private val dailyLimit: Int = 50, port: Int = 0) : AutoCloseable {
    private class Chat(val id: String, val userId: String, val messages: MutableList<JSONObject> = mutableListOf())

    private val chats = mutableListOf<Chat>()
    private val images = mutableListOf<ByteArray>()
    private val sentToday = mutableMapOf<Pair<String, LocalDate>, Int>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/chats") { ex -> ex.use { route(it) } }
        server.createContext("/images/") { ex ->
            ex.use { val image = synchronized(this) { images.getOrNull(it.requestURI.path.substringAfterLast('/').toInt()) }
                if (image == null) it.sendResponseHeaders(404, -1) else send(it, 200, image, "image/jpeg") }
        }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
    }

    private fun route(ex: HttpExchange) {
        val parts = ex.requestURI.path.trim('/').split('/')
        val body = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.readBytes().decodeToString()) else null
        val chat = parts.getOrNull(2)?.let { id -> synchronized(this) { chats.find { it.id == id } } }
        when {
            parts.size == 2 && body == null -> {
                val userId = ex.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("userId=") }?.substringAfter('=')
                val list = synchronized(this) { chats.filter { it.userId == userId }.reversed().map { c ->
                    JSONObject().put("id", c.id).put("title", title(c)) } }
                send(ex, 200, JSONArray(list).toString())
            }
            parts.size == 2 -> synchronized(this) {
                Chat("c${chats.size + 1}", body!!.getString("userId")).also { chats.add(it) }
            }.let { send(ex, 200, JSONObject().put("id", it.id).toString()) }
            chat == null -> ex.sendResponseHeaders(404, -1)
            body == null -> send(ex, 200, JSONObject().put("messages", synchronized(this) { JSONArray(chat.messages.toList()) }).toString())
            else -> stream(ex, chat, body)
        }
    }

    private fun title(chat: Chat): String {
        val first = chat.messages.firstOrNull()?.get("content") ?: return "New chat"
        val text = if (first is JSONArray) first.getJSONObject(0).getString("text") else first.toString()
        return text.split(' ').take(5).joinToString(" ").ifBlank { "Image" }
    }

    private fun stream(ex: HttpExchange, chat: Chat, body: JSONObject) {
        val text = body.getString("message")
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        fun emit(chunk: Any) { out.write("data: $chunk\n\n".toByteArray()); out.flush(); Thread.sleep(40) }
        val key = chat.userId to LocalDate.now()
        val count = synchronized(this) { sentToday.merge(key, 1, Int::plus)!! }
        if (count > dailyLimit) {
            emit(JSONObject().put("error", "403: daily limit of $dailyLimit messages reached"))
        } else {
            Thread.sleep(500) // the model thinks
            val imageUrl = body.optString("image_url").takeIf { it.startsWith("data:") }?.let { dataUrl ->
                val n = synchronized(this) { images.add(Base64.getDecoder().decode(dataUrl.substringAfter(","))); images.size - 1 }
                "/images/$n"
            }
            val userContent: Any = if (imageUrl == null) text else JSONArray()
                .put(JSONObject().put("type", "text").put("text", text))
                .put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", url + imageUrl)))
            synchronized(this) { chat.messages.add(JSONObject().put("role", "user").put("content", userContent)) }
            if (imageUrl != null) emit(JSONObject().put("image_url", imageUrl))
            val reply = when {
                text.startsWith("draw", ignoreCase = true) -> {
                    emit(JSONObject().put("image_generation_started", true))
                    val png = solidPng(text)
                    emit(JSONObject().put("generated_image", png))
                    "![Obrara Art](data:image/png;base64,$png)"
                }
                text.startsWith("video", ignoreCase = true) -> {
                    emit(JSONObject().put("response", "<div class='shimmer-box'><i class='fa-video'></i> filming…</div>"))
                    val link = "Your video is ready. ![Obrara Video](/videos/${chat.id}-${chat.messages.size}.mp4)"
                    emit(JSONObject().put("response", link))
                    link
                }
                else -> {
                    val answer = if (imageUrl != null && text.isBlank()) "I got your image." else "You said: $text"
                    answer.split(Regex("(?<= )")).forEach { emit(JSONObject().put("message", it)) }
                    answer
                }
            }
            synchronized(this) { chat.messages.add(JSONObject().put("role", "assistant").put("content", reply)) }
        }
        emit("[DONE]")
        out.close()
    }

    private fun solidPng(prompt: String): String {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(prompt.lowercase().hashCode() and 0xFFFFFF); fillRect(0, 0, 64, 64) }
        return Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
    }

    private fun send(ex: HttpExchange, code: Int, text: String) = send(ex, code, text.toByteArray(), "application/json")

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}

fun main() {
    val api = ChatApiStandIn(System.getProperty("limit")?.toInt() ?: 50, System.getProperty("port")?.toInt() ?: 8080)
    println("Chat API stand-in at ${api.url}")
}
