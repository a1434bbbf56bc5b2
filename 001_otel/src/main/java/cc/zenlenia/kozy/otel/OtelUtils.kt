package cc.zenlenia.kozy.otel

import io.opentelemetry.api.OpenTelemetry
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanBuilder
import io.opentelemetry.api.trace.SpanContext
import io.opentelemetry.api.trace.SpanKind
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.api.trace.TraceFlags
import io.opentelemetry.api.trace.TraceState
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.context.Context
import io.opentelemetry.extension.kotlin.asContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

fun OpenTelemetry.defaultTracer(): Tracer {
  return this.getTracer("kozy-otel", "0.0.1")
}

fun Span.toTraceparentHeader(): String = spanContext.toTraceparentHeader()

/**
 * Version is always written as "00", and the flags are written as two hex chars, e.g.
 * "00-<traceId>-<spanId>-01".
 */
fun SpanContext.toTraceparentHeader(): String =
  "00-${traceId}-${spanId}-${traceFlags.asHex()}"

/**
 * Input with fewer than four dash-separated parts throws IndexOutOfBoundsException; only parts 1
 * to 3 are read.
 */
fun String.toSpanContext(): SpanContext {
  // expects "version-traceId-spanId-flags"; the version part is ignored
  val parentTraceParts = this.split("-")
  // The context is marked as remote, so spans started under it are children of a span in another
  // process.
  return SpanContext.createFromRemoteParent(
    parentTraceParts[1],
    parentTraceParts[2],
    TraceFlags.fromHex(parentTraceParts[3], 0),
    TraceState.getDefault(),
  )
}

fun spanContextFromTraceparentHeader(input: String): SpanContext {
  return input.toSpanContext()
}

/**
 * When setNoParent is true, parent is ignored and the span becomes a root.
 */
fun OpenTelemetry.spanBuilder(
  name: String,
  spanKind: SpanKind? = null,
  parent: Context? = null,
  setNoParent: Boolean = false,
): SpanBuilder =
  this.defaultTracer()
    .spanBuilder(name)
    .let { builder -> if (spanKind != null) builder.setSpanKind(spanKind) else builder }
    .let { builder ->
      if (parent != null && !setNoParent) builder.setParent(parent) else builder
    }
    .let { builder -> if (setNoParent) builder.setNoParent() else builder }

/**
 * Builds and starts a new span and makes it current; the caller is responsible for ending it and
 * recording exceptions. For span as a scoped lambda, use [trace].
 */
fun OpenTelemetry.startSpan(
  name: String,
  spanKind: SpanKind? = null,
  parent: Context? = null,
  setNoParent: Boolean = false,
): Span {
  // The scope returned by makeCurrent is not kept; the trace functions restore the prior context
  // themselves.
  return spanBuilder(name, spanKind, parent, setNoParent)
    .startSpan()
    .also { it.storeInContext(Context.current()).makeCurrent() }
}

/**
 * Builds and starts a new span, executing [block] with the new context and closing / exception
 * recording on completion.
 */
fun <T> OpenTelemetry.trace(
  name: String,
  spanKind: SpanKind? = null,
  parent: Context? = null,
  setNoParent: Boolean = false,
  block: (span: Span) -> T,
): T {
  // Captured before startSpan changes the current context, so finally can restore it.
  val initialContext = Context.current()
  val span = startSpan(name, spanKind, parent, setNoParent)
  return try {
    block(span)
  } catch (t: Throwable) {
    span.recordException(t)
    span.setAttribute("error.type", t::class.java.name)
    span.setStatus(StatusCode.ERROR)
    // Rethrown unchanged after the span is marked as failed, so callers see the original
    // exception.
    throw t
  } finally {
    if (span.isRecording) {
      span.end()
    }
    initialContext.makeCurrent()
  }
}

/**
 * Builds and starts a new span, executing suspendable [block] with the new context and closing /
 * exception recording on completion.
 */
suspend fun <T> OpenTelemetry.traceSuspend(
  name: String,
  spanKind: SpanKind? = null,
  parent: Context? = null,
  setNoParent: Boolean = false,
  block: suspend (span: Span) -> T,
): T {
  val initialContext = Context.current()
  val span = startSpan(name, spanKind, parent, setNoParent)
  // The span goes with the coroutine, not the thread, while block suspends.
  initialContext.makeCurrent()
  return try {
    withContext(span.asContextElement()) { block(span) }
  } catch (t: Throwable) {
    span.recordException(t)
    span.setAttribute("error.type", t::class.java.name)
    span.setStatus(StatusCode.ERROR)
    throw t
  } finally {
    if (span.isRecording) {
      span.end()
    }
    initialContext.makeCurrent()
  }
}

/**
 * Builds and starts a new span, executing suspendable [block] with the new context and closing /
 * exception recording on completion, and using a specific [coroutineContext] to execute [block].
 */
suspend fun <T> OpenTelemetry.traceWithContext(
  name: String,
  coroutineContext: CoroutineContext,
  spanKind: SpanKind? = null,
  parent: Context? = null,
  setNoParent: Boolean = false,
  block: suspend (span: Span) -> T,
): T {
  return withContext(coroutineContext) {
    // Read inside withContext, so the context is taken on the thread running coroutineContext.
    val initialContext = Context.current()
    val span = startSpan(name, spanKind, parent, setNoParent)
    initialContext.makeCurrent()
    try {
      withContext(span.asContextElement()) { block(span) }
    } catch (t: Throwable) {
      span.recordException(t)
      span.setAttribute("error.type", t::class.java.name)
      span.setStatus(StatusCode.ERROR)
      throw t
    } finally {
      if (span.isRecording) {
        span.end()
      }
      initialContext.makeCurrent()
    }
  }
}

fun SpanContext.toSpan(): Span = Span.wrap(this)

/**
 * Wraps the span context as a non-recording span, so it can serve as a parent Context.
 */
fun SpanContext.toContext(): Context = this.toSpan().storeInContext(Context.current())
