// Stand-in for the ZaldeTec server (not the real one): a small HTTP server on 127.0.0.1 with only
// what the app calls, GET /healthz and POST /api/ingest/hae/<token>. Tests and the start point the
// app at its address through the same fields a user types.
package app.zaldetec.android.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

class ZaldeTecServer : AutoCloseable {

  /** The bodies each ingest token has received, parsed. */
  val received = mutableMapOf<String, MutableList<JSONObject>>()

  /** Set to answer every ingest with this status, as a failing server would. */
  @Volatile var failure: Int? = null

  private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/healthz") { it.answer(200, """{"status":"ok"}""") }
    createContext("/api/ingest/hae/") { ingest(it) }
    start()
  }

  val address = "http://127.0.0.1:${http.address.port}"

  private fun ingest(exchange: HttpExchange) {
    val token = exchange.requestURI.path.removePrefix("/api/ingest/hae/")
    val code = failure
    when {
      code != null -> exchange.answer(code, """{"error":"server fault"}""")
      exchange.requestMethod != "POST" || token.isEmpty() -> exchange.answer(405, """{"error":"POST a body to /api/ingest/hae/<token>"}""")
      else -> try {
        val body = JSONObject(exchange.requestBody.bufferedReader().readText())
        val metrics = body.getJSONObject("data").getJSONArray("metrics")
        val values = (0 until metrics.length()).sumOf { metrics.getJSONObject(it).getJSONArray("data").length() }
        synchronized(received) { received.getOrPut(token) { mutableListOf() } += body }
        exchange.answer(200, JSONObject().put("metrics", metrics.length()).put("values", values).toString())
      } catch (e: Exception) {
        exchange.answer(400, JSONObject().put("error", e.message).toString())
      }
    }
  }

  private fun HttpExchange.answer(code: Int, json: String) {
    val bytes = json.toByteArray()
    responseHeaders.add("Content-Type", "application/json")
    sendResponseHeaders(code, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
  }

  override fun close() = http.stop(0)
}
