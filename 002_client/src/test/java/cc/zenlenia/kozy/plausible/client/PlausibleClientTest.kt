/*
 * Checks that PlausibleClient posts an event as JSON to /api/event on a local JDK HttpServer,
 * sends the user agent and client IP as headers, and hands back the server's response.
 */
package cc.zenlenia.kozy.plausible.client

import com.sun.net.httpserver.HttpServer
import io.ktor.http.HttpStatusCode
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking

class PlausibleClientTest {

    @Test
    fun postsTheEventToApiEventAndReturnsTheResponse() = runBlocking {
        val seen = mutableListOf<String>()
        // Port 0 lets the OS pick a free port, which is read back from server.address below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val headers = exchange.requestHeaders
            seen += listOf(exchange.requestMethod, "${exchange.requestURI}", headers.getFirst("Content-Type"),
                headers.getFirst("User-Agent"), headers.getFirst("X-Forwarded-For"),
                exchange.requestBody.readBytes().decodeToString())
            // A length of -1 sends the 202 with no response body.
            exchange.sendResponseHeaders(202, -1)
            exchange.close()
        }
        server.start()
        // The base URL ends in two slashes, yet the expected request path is still /api/event.
        val client = PlausibleClient("example.com", "http://127.0.0.1:${server.address.port}//")
        val response = client.use {
            it.postEvent("https://example.com/a", "agent/1", "203.0.113.7", "https://ref.example/", mapOf("plan" to "pro"), "signup")
        }
        server.stop(0)
        assertEquals(HttpStatusCode.Accepted, response.status)
        // use has closed the client, which leaves its inner client's coroutine scope inactive.
        assertFalse(client.client.isActive)
        val body = """{"domain":"example.com","name":"signup","url":"https://example.com/a",""" +
            """"referrer":"https://ref.example/","props":{"plan":"pro"}}"""
        assertEquals(listOf("POST", "/api/event", "application/json", "agent/1", "203.0.113.7", body), seen)
    }
}
