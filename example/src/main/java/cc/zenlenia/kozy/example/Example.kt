/*
 * A command-line example that reports one event per page URL through PlausibleClient inside
 * OpenTelemetry spans, logging each span as it ends. If TRACEPARENT is set, the outer span
 * continues that remote trace.
 */
package cc.zenlenia.kozy.example

import cc.zenlenia.kozy.otel.toContext
import cc.zenlenia.kozy.otel.toSpanContext
import cc.zenlenia.kozy.otel.toTraceparentHeader
import cc.zenlenia.kozy.otel.traceSuspend
import cc.zenlenia.kozy.plausible.client.PlausibleClient
import io.opentelemetry.api.trace.SpanKind
import io.opentelemetry.exporter.logging.LoggingSpanExporter
import io.opentelemetry.sdk.OpenTelemetrySdk
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor
import kotlinx.coroutines.runBlocking

/** Posts a pageview for each page URL to a Plausible server, `<baseUrl> <domain> <url>...`, in traced spans. */
fun main(args: Array<String>) = runBlocking {
    // SimpleSpanProcessor exports each span to the log as soon as it ends.
    val tracerProvider = SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(LoggingSpanExporter.create()))
    val otel = OpenTelemetrySdk.builder().setTracerProvider(tracerProvider.build()).build()
    val parent = System.getenv("TRACEPARENT")?.toSpanContext()?.toContext()
    otel.traceSuspend("example", parent = parent) { span ->
        println(span.toTraceparentHeader())
        // The domain is args[1] and the base URL is args[0], the reverse of their order on the
        // command line.
        PlausibleClient(args[1], args[0]).use { client ->
            for (url in args.drop(2)) {
                // One CLIENT span per URL, each wrapping a single post.
                val response = otel.traceSuspend("pageview", SpanKind.CLIENT) {
                    client.postEvent(url, "example-agent", "127.0.0.1")
                }
                println("$url ${response.status}")
            }
        }
    }
}
