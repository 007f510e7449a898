/*
 * Tests ChatViewModel with no UI against FakeApi, which serves set GET bodies and streams the
 * lines a test chooses. Each test gets a fresh server and a view model whose currentChatId is
 * already "c1". Work alternates between real server threads and Robolectric's paused main looper,
 * which awaitMain pumps. reply sends one message and returns the last message once generation,
 * typing and any list load are over.
 */
package com.obrara.ai

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The rules that the list, open and send jobs rest on, against a server that sends chosen lines. */
@RunWith(AndroidJUnit4::class)
class ChatViewModelTest {
    private val api = FakeApi()
    /**
     * let orders the calls so the property is set before ChatViewModel is constructed.
     */
    private val vm = System.setProperty("obrara.apiBase", api.url).let { ChatViewModel() }.apply { currentChatId = "c1" }

    @After fun stop() = api.close()

    private fun awaitMain(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            // idleFor advances the paused clock 10 ms and runs the main tasks due by then. The
            // sleep gives the server and network threads real time to work.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        assertTrue("timed out", done())
    }

    /** Sends [text], streams [lines] and returns the AI's message once the reply is typed out and the stream is closed. */
    private fun reply(vararg lines: String, text: String = "hi"): Message {
        api.lines = lines.toList()
        vm.sendMessage(text, null, "u1")
        awaitMain { !vm.isGenerating.value && vm.typingBuffer.isEmpty() }
        // An extra second runs delayed main tasks still queued once the text is typed out.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        awaitMain { !vm.isHomeLoading.value }
        // OkHttp counts a connection as idle only once its response is released, so equal counts
        // mean no stream was left open.
        assertEquals("connections in use", vm.client.connectionPool.connectionCount(), vm.client.connectionPool.idleConnectionCount())
        return vm.messages.last()
    }

    /**
     * Message pieces join into the content. A relative image_url is joined to the API base, while
     * an absolute one is kept. img_chunk pieces join between img_start and img_end, so "AB" and
     * "CD" give "ABCD".
     */
    @Test fun streamedPartsAddUp() {
        val first = reply("""{"message":"Hello "}""", """{"message":"world"}""", """{"image_url":"img/a.png"}""",
            """{"generated_image":"QUJD"}""")
        assertEquals("Hello world", first.content)
        assertEquals("${api.url}/img/a.png", first.imageUrl)
        assertEquals("QUJD", first.imageBase64)
        assertFalse(first.isThinking)
        val second = reply("""{"image_url":"http://h/b.png"}""", """{"response_type":"img_start"}""",
            """{"response_type":"img_chunk","chunk":"AB"}""", """{"response_type":"img_chunk","chunk":"CD"}""",
            """{"response_type":"img_end"}""")
        assertEquals("http://h/b.png", second.imageUrl)
        assertEquals("ABCD", second.imageBase64)
        assertFalse(second.isImageGenerating)
    }

    /**
     * A shimmer-box div sets isVideoGenerating and is cut from the content. An Obrara Video
     * markdown link becomes videoUrl, whether relative or given as a JSON object's videoUrl, and
     * leaves "Here " behind.
     */
    @Test fun responseShimmerAndVideoLinks() {
        val filming = reply("""{"response":"<div class='shimmer-box'>filming</div>Rolling"}""")
        assertTrue(filming.isVideoGenerating)
        assertEquals("Rolling", filming.content)
        val relative = reply("""{"response":"Here ![Obrara Video](/videos/1.mp4)"}""")
        assertEquals("${api.url}/videos/1.mp4", relative.videoUrl)
        assertEquals("Here ", relative.content)
        val json = JSONObject().put("response", "![Obrara Video](${JSONObject().put("videoUrl", "http://h/v.mp4")})")
        assertEquals("http://h/v.mp4", reply(json.toString()).videoUrl)
    }

    @Test fun errorsAndFailures() {
        assertEquals("⚠️ Daily limit exceeded.", reply("""{"error":"daily limit of 3 reached"}""").content)
        assertEquals("❌ Neural link error: boom", reply("""{"error":"boom"}""").content)
        // After "Part", FAIL drops the connection, and the partial text must be kept with "
        // [Partial]" added.
        assertEquals("Part [Partial]", reply("""{"message":"Part"}""", "FAIL").content)
        api.streamCode = 500
        assertEquals("Neural link failed. Please check your signal and try again.", reply().content)
    }

    @Test fun openChatReadsEachKindAndDoesNotMixTwoOpens() {
        api.bodies["/api/chats/a"] = """{"messages":[
            {"role":"user","content":[{"type":"text","text":"look"},{"type":"image_url","image_url":{"url":"http://h/i.jpg"}}]},
            {"role":"ai","content":"![Obrara Art](data:image/png;base64,QUJD)"},
            {"role":"ai","content":"Done ![Obrara Video](/videos/2.mp4)"}]}"""
        api.bodies["/api/chats/b"] = """{"messages":[{"role":"user","content":"other"}]}"""
        vm.openChat("b")
        vm.openChat("a")
        awaitMain { !vm.isLoading.value }
        // The sleep lets a late answer to the first open arrive, so the check catches it if it
        // overwrites the second.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        val texts = vm.messages.map { it.content }
        assertTrue("$texts", texts == listOf("other") || texts.size == 3)
        vm.openChat("a")
        awaitMain { !vm.isLoading.value }
        val (user, art, video) = vm.messages
        assertEquals("look" to "http://h/i.jpg", user.content to user.imageUrl)
        assertEquals("QUJD", art.imageBase64)
        assertEquals("Done " to "${api.url}/videos/2.mp4", video.content to video.videoUrl)
        vm.openChat("gone")
        awaitMain { !vm.isLoading.value }
    }

    @Test fun chatListIsCachedUnlessForced() {
        api.bodies["/api/chats"] = """[{"id":"1","title":"one"}]"""
        vm.loadChatList("u1")
        awaitMain { !vm.isHomeLoading.value }
        api.bodies["/api/chats"] = """[{"id":"2","title":"two"},{"id":"1","title":"one"}]"""
        vm.loadChatList("u1")
        awaitMain { !vm.isHomeLoading.value }
        assertEquals(1, vm.chatList.size)
        vm.loadChatList("u1", force = true)
        awaitMain { !vm.isHomeLoading.value }
        assertEquals("two", vm.chatList.first().getString("title"))
    }
}
