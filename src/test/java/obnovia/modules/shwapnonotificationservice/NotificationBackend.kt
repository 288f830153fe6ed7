/*
 * Spawns the node server in stubs/notification-server on a free port and lets tests talk to it. A
 * daemon thread copies every output line into lines, and the constructor blocks until a "listening
 * <port>" line yields the port. post creates notifications over HTTP, and awaitLine polls the log
 * until a given line appears. close destroys the process.
 */
package obnovia.modules.shwapnonotificationservice

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The replacement backend in stubs/notification-server, run as a child process on a free port. */
class NotificationBackend : AutoCloseable {
  /**
   * A PORT of 0 leaves the choice of port to the system. stderr is merged into stdout, so errors
   * also land in lines and show up in awaitLine's timeout message.
   */
  private val process = ProcessBuilder("node", "server.js")
    .directory(File("stubs/notification-server"))
    .redirectErrorStream(true)
    .apply { environment()["PORT"] = "0" }
    .start()

  /** What the backend printed, a line each: `connected <token>`, `disconnected <token>`, … */
  val lines = CopyOnWriteArrayList<String>()
  private val http = OkHttpClient()
  val port: Int

  init {
    // The thread is a daemon so that a reader still blocked on the process's output cannot keep
    // the test JVM from exiting.
    Thread {
      process.inputStream.bufferedReader().forEachLine { lines += it }
    }.apply { isDaemon = true }.start()
    awaitUntil("the backend to listen") { lines.any { it.startsWith("listening ") } }
    // For the line "listening 43125", the port is 43125, which is the text after the first space.
    port = lines.first { it.startsWith("listening ") }.substringAfter(' ').toInt()
  }

  val socketUrl get() = "http://127.0.0.1:$port/socket.io/"
  val notificationsUrl get() = "http://127.0.0.1:$port/notifications"

  /** Creates a notification for [token]; the backend emits it to that token's sockets. */
  fun post(token: String, notification: JSONObject): JSONObject {
    val request = Request.Builder()
      .url(notificationsUrl)
      .header("Authorization", "Bearer $token")
      .post(notification.toString().toRequestBody("application/json".toMediaType()))
      .build()
    http.newCall(request).execute().use { return JSONObject(it.body!!.string()) }
  }

  fun awaitLine(line: String) = awaitUntil("backend line '$line' in $lines") { line in lines }

  override fun close() {
    process.destroy()
  }

  companion object {
    /** Waits, at most a few seconds, for [condition]. */
    fun awaitUntil(what: String, condition: () -> Boolean) {
      // The deadline is five seconds in nanoseconds. A condition that is already true returns at
      // once; otherwise it is polled every 10 ms until it holds, or until check throws
      // IllegalStateException.
      val deadline = System.nanoTime() + 5_000_000_000L
      while (!condition()) {
        check(System.nanoTime() < deadline) { "timed out waiting for $what" }
        Thread.sleep(10)
      }
    }
  }
}
