/*
 * Posts analytics events as JSON to the /api/event path of a base URL that is normalized once at
 * construction. postEvent merges the fixed domain with per-call page data into an EventRequest and
 * forwards the caller's user agent and X-Forwarded-For value; close releases the HttpClient.
 */
@file:JvmName("PlausibleClientKt")

package cc.zenlenia.kozy.plausible.client

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.headers
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.userAgent
import io.ktor.serialization.kotlinx.json.json
import java.io.Closeable

data class PlausibleClient(
    val domain: String,
    val baseUrl: String = "https://plausible.io",
    val client: HttpClient = HttpClient {
        install(ContentNegotiation) {
            // Registers kotlinx JSON so setBody can serialize EventRequest.
            json()
        }
    },
) : Closeable {

    val fixedBaseUrl = baseUrl.fixUrlEnd()

    suspend fun postEvent(
        url: String,
        userAgent: String,
        xForwardedFor: String,
        referrer: String? = null,
        props: Map<String, String> = mapOf(),
        name: String = "pageview"
    ): HttpResponse =
        client.post("$fixedBaseUrl/api/event") {
            contentType(ContentType.Application.Json)
            userAgent(userAgent)
            headers {
                append(HttpHeaders.XForwardedFor, xForwardedFor)
            }
            setBody(EventRequest(domain, name, url, referrer, props))
        }

    override fun close() {
        // Closes the client even when the caller supplied it.
        client.close()
    }
}

// Strips trailing slashes so paths can be appended to the base URL.
internal fun String.fixUrlEnd(): String = if (endsWith("/")) trimEnd('/') else this
