package com.obrara.ai

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * A local server that answers with what the test sets, for the keys and failures the chat API stand-in never sends:
 * the body of each GET path (404 for any other), and the `data:` lines of every message stream, one every 50 ms. A line "FAIL" drops the
 * connection there, half a second on; [streamCode] other than 200 fails the stream before it starts.
 */
class FakeApi : AutoCloseable {
    val bodies = mutableMapOf<String, String>()
    var lines = listOf<String>()
    var streamCode = 200
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val stream = ex.requestURI.path.endsWith("/stream")
            val body = bodies[ex.requestURI.path]
            ex.sendResponseHeaders(if (stream) streamCode else if (body == null) 404 else 200, 0)
            val out = ex.responseBody
            if (!stream) out.write((body ?: "").toByteArray())
            else if (streamCode == 200) for (line in lines + "[DONE]") {
                // Thrown before the body is closed, so the reply ends unfinished.
                if (line == "FAIL") Thread.sleep(500).also { throw java.io.IOException("dropped") }
                out.write("data: $line\n\n".toByteArray()); out.flush(); Thread.sleep(50)
            }
            out.close()
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
