/*
 * Drives GestiOptDownload against a MockWebServer. Each test builds a plan, the JSON that the
 * module checks the request and response against, queues a response that matches it, calls start
 * with an id, URL, token, membership and plan, and reads the map that the returned future
 * completes with. Downloads land under GestiOptTransactionDownloads in the cache, one folder per
 * id.
 */
package mx.fenreza.download

import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.SECONDS
import mx.fenreza.app.host
import mx.fenreza.app.launch
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GestiOptDownloadModuleTest {
  private val server = MockWebServer()
  /**
   * JUnit builds a new instance for each test, so every test gets its own activity, module host
   * and download state.
   */
  private val controller = launch()
  /**
   * The expected file URIs below are built from this canonical path.
   */
  private val root = File(controller.get().cacheDir.canonicalFile, "GestiOptTransactionDownloads")
  private val token = "1|token.abc="
  private val membership = uuid()
  /**
   * The three leading bytes are the UTF-8 byte order mark. Size and hash count them, so the body
   * is 3 + 15 = 18 bytes.
   */
  private val body = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + "id,amount\n1,10\n".toByteArray()

  @After
  fun stop() = server.shutdown()

  private fun uuid() = UUID.randomUUID().toString()

  /**
   * Each byte becomes two lowercase hex digits, giving the 64 characters that sha256 in a plan
   * must have.
   */
  private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  /** A valid plan for [bytes]; a change to null removes the key. */
  private fun plan(bytes: ByteArray = body, vararg changes: Pair<String, Any?>): JSONObject {
    val reportId = uuid()
    // expires_at is exactly 24 hours after as_of, and the filename embeds the report id;
    // invalidPlansAreRefused breaks each of these rules.
    return JSONObject(mapOf(
      "job_id" to uuid(), "report_id" to reportId, "as_of" to "2026-12-16T10:00:00.123456Z",
      "expires_at" to "2026-12-17T10:00:00.123456Z", "authz_epoch" to 7, "format" to "csv", "size" to bytes.size,
      "sha256" to sha(bytes), "content_type" to "text/csv", "filename" to "SaludDemo-transacciones-$reportId.csv",
    )).apply { changes.forEach { (key, value) -> if (value == null) remove(key) else put(key, value) } }
  }

  /**
   * The headers echo the plan's ids, as_of and epoch, so a test can break the match by changing
   * one of them.
   */
  private fun response(plan: JSONObject, bytes: ByteArray = body) = MockResponse().setBody(Buffer().write(bytes))
    .setHeader("Content-Type", "text/csv; charset=utf-8").setHeader("X-Report-Id", plan.getString("report_id"))
    .setHeader("X-Export-Id", plan.getString("job_id")).setHeader("X-Report-As-Of", plan.getString("as_of"))
    .setHeader("X-Authz-Epoch", plan.get("authz_epoch").toString())

  /**
   * The path carries the plan's job_id; invalidRequestsAreRefused swaps in another id.
   */
  private fun url(plan: JSONObject) = server.url("/api/gestiopt/v1/reports/exports/${plan.getString("job_id")}/download").toString()

  private fun call(function: String, vararg arguments: Any?) = controller.get().host.call("GestiOptDownload", function, arguments.toList())

  /**
   * The plan is typed Any so that a non-object such as "[]" can be passed, but the default url
   * then fails its cast, so such a call must supply url.
   */
  private fun start(plan: Any, id: String = uuid(), url: String = url(plan as JSONObject), token: String = this.token, member: String = membership) =
    call("start", id, url, token, member, plan.toString()) as CompletableFuture<*>

  /**
   * The 20-second bound makes a hung future fail the test instead of blocking it.
   */
  private fun result(future: Any?) = (future as CompletableFuture<*>).get(20, SECONDS) as Map<*, *>

  /**
   * Status 0 marks a refusal made before any HTTP response arrives.
   */
  private fun failure(status: Int, code: String) = mapOf("ok" to false, "status" to status, "code" to code)

  /** Starts a download whose body trickles in, and returns once the server has the request. */
  private fun running(id: String): CompletableFuture<*> {
    val plan = plan()
    // One byte per second stretches the 18-byte body to about 18 seconds, which keeps the download
    // running while the test acts. takeRequest ensures the module has actually sent its request.
    server.enqueue(response(plan).throttleBody(1, 1, SECONDS))
    return start(plan, id).also { server.takeRequest(10, SECONDS) }
  }

  @Test
  fun directoryIsTheDownloadFolderInTheCache() {
    assertEquals(root.toURI().toString(), call("directory"))
  }

  @Test
  fun startWritesTheReportAfterSendingTheCredentials() {
    val plan = plan()
    val id = uuid()
    server.enqueue(response(plan))
    val file = File(root, "$id/${plan.getString("filename")}")
    assertEquals(mapOf("ok" to true, "status" to 200, "uri" to file.toURI().toString(), "size" to body.size.toLong(), "sha256" to sha(body)), result(start(plan, id)))
    assertArrayEquals(body, file.readBytes())
    val request = server.takeRequest()
    assertEquals("Bearer $token", request.getHeader("Authorization"))
    assertEquals(membership, request.getHeader("X-Membership-Id"))
  }

  @Test
  fun cancelStopsTheNextStartWithTheIdOrTheRunningDownload() {
    val ids = List(130) { uuid() }
    ids.forEach { call("cancel", it) }
    // Only the 128 most recent ids are kept: the first two start, and fail on their token instead.
    assertEquals(failure(0, "INVALID_REQUEST"), result(start(plan(), ids[1], token = "no token")))
    // ids[2] is still remembered, so this start is cancelled before it sends anything.
    assertEquals(failure(0, "REQUEST_CANCELLED"), result(start(plan(), ids[2])))
    // The mark is used up: started again, the same id gets past it and fails on its token.
    assertEquals(failure(0, "INVALID_REQUEST"), result(start(plan(), ids[2], token = "no token")))

    val id = uuid()
    val download = running(id)
    call("cancel", id)
    assertEquals("REQUEST_CANCELLED", result(download)["code"])
    // The folder of a download that was cancelled while running is removed.
    assertFalse(File(root, id).exists())
  }

  @Test
  fun startIsBusyWhileADownloadRuns() {
    val id = uuid()
    val download = running(id)
    // The cancel and result that follow let the first download end before teardown.
    assertEquals(failure(0, "EXPORT_LOCAL_BUSY"), result(start(plan())))
    call("cancel", id)
    result(download)
  }

  @Test
  fun teardownCancelsTheRunningDownload() {
    val download = running(uuid())
    // Destroying the activity runs the module's teardown while the body is still trickling in.
    controller.pause().stop().destroy()
    assertEquals("REQUEST_CANCELLED", result(download)["code"])
  }

  @Test
  fun clearCompletedRemovesOnlyFinishedDownloadsAndWaitsForARunningOne() {
    val plan = plan()
    val finished = uuid()
    server.enqueue(response(plan))
    assertEquals(true, result(start(plan, finished))["ok"])
    server.takeRequest() // so that running() waits for its own request
    // This folder holds no download, and it must survive clearCompleted.
    val other = File(root, uuid()).apply { mkdirs() }
    File(other, "notes.txt").writeText("kept")

    val id = uuid()
    val download = running(id)
    // clearCompleted returns false while a download runs. After the cancel, it returns true,
    // removes the finished download's folder and keeps the unrelated one.
    assertEquals(false, (call("clearCompleted") as CompletableFuture<*>).get(20, SECONDS))
    call("cancel", id)
    result(download)
    assertEquals(true, (call("clearCompleted") as CompletableFuture<*>).get(20, SECONDS))
    assertFalse(File(root, finished).exists())
    assertTrue(other.exists())
  }

  @Test
  fun invalidPlansAreRefused() {
    // Each plan breaks one rule: missing or extra key, uppercase UUID, epoch 0 or a string,
    // fractional size, 67108865 bytes (one past 64 MiB), another content type, a 63-character
    // hash, a filename without the report id, an expiry off by an hour or a microsecond, month 13,
    // or a 4096-character filename.
    val plans = listOf(
      plan(body, "as_of" to null), plan(body, "extra" to 1), plan(body, "job_id" to uuid().uppercase()),
      plan(body, "authz_epoch" to 0), plan(body, "authz_epoch" to "7"), plan(body, "size" to 1.5),
      plan(body, "size" to 64L * 1024 * 1024 + 1), plan(body, "content_type" to "text/plain"),
      plan(body, "sha256" to "0".repeat(63)), plan(body, "filename" to "report.csv"),
      plan(body, "expires_at" to "2026-12-17T11:00:00.123456Z"), plan(body, "expires_at" to "2026-12-17T10:00:00.123457Z"),
      plan(body, "as_of" to "2026-13-16T10:00:00.123456Z"), plan(body, "filename" to "x".repeat(4096)),
    )
    // The plan is the message, so a failure names the case.
    plans.forEach { assertEquals(it.toString(), failure(0, "INVALID_REQUEST"), result(start(it))) }
    // A JSON array is refused where the plan must be an object.
    assertEquals(failure(0, "INVALID_REQUEST"), result(start("[]", url = url(plan()))))
  }

  @Test
  fun invalidRequestsAreRefused() {
    val plan = plan()
    val url = url(plan)
    // The path starting at the port, reused below to point the same path at another host.
    val path = url.substringAfter(server.port.toString())
    // The cases are a query, a fragment, user info, another host, another job id, a token with a
    // space, an 8193-character token, a non-UUID id and an uppercase membership.
    listOf<() -> Any>(
      { start(plan, url = "$url?page=1") }, { start(plan, url = "$url#top") }, { start(plan, url = url.replace("://", "://user@")) },
      { start(plan, url = "http://example.com$path") }, { start(plan, url = url.replace(plan.getString("job_id"), uuid())) },
      { start(plan, token = "no token") }, { start(plan, token = "a".repeat(8193)) },
      { start(plan, id = "report") }, { start(plan, member = membership.uppercase()) },
    ).forEach { assertEquals(failure(0, "INVALID_REQUEST"), result(it())) }
    // None of these requests reached the server, so each was refused before sending.
    assertEquals(0, server.requestCount)
  }

  @Test
  fun responsesThatDoNotMatchThePlanAreRefused() {
    val unsigned = "id,amount\n".toByteArray()
    // The cases are a wrong X-Report-Id, X-Export-Id sent twice, gzip encoding, a size one more
    // than sent, a body without the byte order mark under a plan that otherwise matches it, and
    // the hash of other bytes.
    val cases = listOf(
      plan().let { it to response(it).setHeader("X-Report-Id", uuid()) },
      plan().let { it to response(it).addHeader("X-Export-Id", it.getString("job_id")) },
      plan().let { it to response(it).setHeader("Content-Encoding", "gzip") },
      plan(body, "size" to body.size + 1).let { it to response(it) },
      plan(unsigned).let { it to response(it, unsigned) },
      plan(body, "sha256" to sha(unsigned)).let { it to response(it) },
    )
    for ((plan, response) in cases) {
      server.enqueue(response)
      val id = uuid()
      assertEquals(failure(200, "INVALID_RESPONSE"), result(start(plan, id)))
      assertFalse(File(root, id).exists())
    }
  }

  @Test
  fun errorBodiesGiveTheirListedCodeAndRequestId() {
    val requestId = uuid()
    // Queues an error body with the given code and a shared request id, and appends padding spaces
    // to the body.
    fun error(code: String, status: Int, padding: Int = 0): Map<*, *> {
      val plan = plan()
      server.enqueue(MockResponse().setResponseCode(status)
        .setBody("""{"error": {"code": "$code", "request_id": "$requestId"}}""" + " ".repeat(padding)))
      return result(start(plan))
    }
    assertEquals(failure(401, "UNAUTHENTICATED") + ("request_id" to requestId), error("UNAUTHENTICATED", 401))
    // An unlisted code becomes HTTP_ERROR, but the response still carries its request_id.
    assertEquals(failure(403, "HTTP_ERROR") + ("request_id" to requestId), error("NOT_A_CODE", 403))
    // Padded with 16384 spaces, the body gives HTTP_ERROR and no request_id.
    assertEquals(failure(429, "HTTP_ERROR"), error("RATE_LIMITED", 429, padding = 16384))
  }
}
