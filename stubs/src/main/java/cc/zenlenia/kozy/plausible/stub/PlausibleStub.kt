// A stand-in for the Plausible Analytics server, for local runs of PlausibleClient: it serves only
// POST /api/event on 127.0.0.1, at the port given as its argument.
package cc.zenlenia.kozy.plausible.stub

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Answers 202 to a JSON event with domain, name and url and prints it; anything else gets 400. */
fun main(args: Array<String>) {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", args[0].toInt()), 0)
    server.createContext("/") { exchange ->
        val headers = exchange.requestHeaders
        val event = runCatching {
            Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()) as JsonObject
        }.getOrNull()
        val accepted = exchange.requestMethod == "POST" && exchange.requestURI.path == "/api/event" &&
            listOf("domain", "name", "url").all { (event?.get(it) as? JsonPrimitive)?.isString == true }
        if (accepted) {
            println("$event User-Agent: ${headers.getFirst("User-Agent")} X-Forwarded-For: ${headers.getFirst("X-Forwarded-For")}")
        }
        exchange.sendResponseHeaders(if (accepted) 202 else 400, -1)
        exchange.close()
    }
    server.start()
    println("Plausible stand-in on http://127.0.0.1:${server.address.port}")
}
