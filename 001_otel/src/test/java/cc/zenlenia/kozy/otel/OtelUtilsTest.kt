/*
 * Tests the OpenTelemetry helpers against an in-memory SDK: nested and suspending trace blocks,
 * startSpan, and traceparent parsing and writing. Each test starts spans under a shared parent
 * context, then checks the finished spans' parent ids, kind, status and attributes, and which span
 * is current afterwards.
 */
package cc.zenlenia.kozy.otel

import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanKind
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.context.Context
import io.opentelemetry.sdk.testing.junit5.OpenTelemetryExtension
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.extension.RegisterExtension

class OtelUtilsTest {
  companion object {
    @JvmField @RegisterExtension val testing: OpenTelemetryExtension = OpenTelemetryExtension.create()
  }

  private val otel get() = testing.openTelemetry
  /**
   * Started but never ended, so it never appears in testing.spans; only its span id is compared.
   */
  private val parent = otel.spanBuilder("parent").startSpan()
  private val parentContext = parent.storeInContext(Context.root())

  @Test
  fun traceNestsRecordsTheThrowAndRestoresTheContext() {
    val error = IllegalStateException("boom")
    assertSame(error, assertFailsWith<IllegalStateException> {
      otel.trace("outer") { otel.trace("inner", SpanKind.SERVER) { throw error } }
    })
    // Spans are listed in end order, so the inner span comes first because it ends first.
    val (inner, outer) = testing.spans
    assertEquals(outer.spanId, inner.parentSpanId)
    assertEquals(SpanKind.SERVER, inner.kind)
    assertEquals(StatusCode.ERROR, inner.status.statusCode)
    assertEquals("exception", inner.events.single().name)
    assertEquals(error.javaClass.name, inner.attributes.get(AttributeKey.stringKey("error.type")))
    assertFalse(Span.current().spanContext.isValid)
  }

  @Test
  fun suspendingTracesEndTheirSpansUnderTheGivenParent() {
    val thread = runBlocking {
      launch { otel.traceSuspend("suspend", parent = parentContext) { yield() } }
      launch { otel.traceWithContext("yield", EmptyCoroutineContext, parent = parentContext) { yield() } }
      // Lets both launched coroutines run up to their own yield while their spans are still open;
      // the next line checks those spans did not leak into this coroutine.
      yield()
      assertFalse(Span.current().spanContext.isValid)
      otel.traceWithContext("withContext", Dispatchers.Default, parent = parentContext) {
        Thread.currentThread().name
      }
    }
    assertTrue(thread.startsWith("DefaultDispatcher"))
    // runBlocking waits for both launched children, so all three spans have ended; every parent id
    // is the same, so their end order does not matter.
    assertEquals(List(3) { parent.spanContext.spanId }, testing.spans.map { it.parentSpanId })
  }

  @Test
  fun startSpanIsARootWithSetNoParentElseTheCurrentChildOfParent() {
    val child = otel.startSpan("child", parent = parentContext)
    assertSame(child, Span.current())
    // Ends before child, so it comes first in the expected list, and setNoParent makes it ignore
    // parentContext.
    otel.startSpan("root", parent = parentContext, setNoParent = true).end()
    child.end()
    Context.root().makeCurrent()
    val expected = listOf("0000000000000000", parent.spanContext.spanId)
    assertEquals(expected, testing.spans.map { it.parentSpanId })
  }

  @Test
  fun traceparentHeaderContinuesTheRemoteTrace() {
    val header = "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01"
    val remote = header.toSpanContext()
    assertTrue(remote.isRemote)
    assertEquals(header, remote.toTraceparentHeader())
    val context = spanContextFromTraceparentHeader(header).toContext()
    val written = otel.trace("continued", parent = context) { it.toTraceparentHeader() }
    val continued = testing.spans.single()
    assertEquals(remote.traceId, continued.traceId)
    assertEquals(remote.spanId, continued.parentSpanId)
    assertEquals("00-${continued.traceId}-${continued.spanId}-01", written)
    // This header has only a version and a trace id, and parsing it throws rather than returning a
    // context.
    assertFailsWith<IndexOutOfBoundsException> { "00-0af7651916cd43dd8448eb211c80319c".toSpanContext() }
  }
}
