package obnovia.modules.shwapnonotificationservice

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal Socket.IO v4 client speaking the Engine.IO websocket protocol directly over
 * OkHttp, connecting with `transport=websocket` and no polling handshake.
 *
 * Kept deliberately tiny — only what this service needs: connect, the Engine.IO/Socket.IO
 * handshake + heartbeat, auto-answer the namespace connect, forward server event frames,
 * and reconnect with capped exponential backoff.
 */
class SocketIoClient(
    private val config: ServiceConfig,
    looper: Looper,
    private val onConnected: () -> Unit,
    private val onEvent: (event: String, data: Any?) -> Unit,
) {
    private val handler = Handler(looper)
    private var webSocket: WebSocket? = null

    /** Bumped per connection so callbacks from obsolete sockets are ignored. */
    private var generation = 0
    private var closed = false
    private var isConnected = false
    private var reconnectAttempt = 0
    private var heartbeatWindowMs = DEFAULT_HEARTBEAT_WINDOW_MS

    fun isConnected(): Boolean = isConnected

    /** Opens a fresh websocket; cancels any existing one. Safe to call while reconnecting. */
    fun connect() {
        // After close() this never reopens.
        if (closed) return
        handler.removeCallbacks(reconnectRunnable)
        // cancel() drops the transport without sending a close frame.
        webSocket?.cancel()
        isConnected = false
        val gen = ++generation

        val url = config.socketUrl.toHttpUrl().newBuilder()
            .addQueryParameter("EIO", "4")
            .addQueryParameter("transport", "websocket")
            .addQueryParameter("token", config.token)
            .build()
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${config.token}")
            .build()

        webSocket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // OkHttp calls back on its own thread. Posting to the looper puts every state
                // change on one thread, and the generation check drops messages from a replaced
                // socket.
                handler.post { if (gen == generation) handleEnginePacket(webSocket, text) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                handler.post {
                    if (gen != generation) return@post
                    Log.w(TAG, "connection failed: ${t.message}")
                    scheduleReconnect()
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                handler.post { if (gen == generation) scheduleReconnect() }
            }
        })
        // Armed before OPEN arrives, so a socket that never completes the handshake still times
        // out after the default 45 s window.
        heartbeatWindowMs = DEFAULT_HEARTBEAT_WINDOW_MS
        armHeartbeat()
    }

    /** If not connected, reconnects immediately with the backoff reset. */
    fun reconnectIfDisconnected() {
        if (closed || isConnected) return
        // The next failure then waits the base 5 s again.
        reconnectAttempt = 0
        connect()
    }

    /** Permanently tears the connection down and stops reconnecting. */
    fun close() {
        // Bumping generation turns callbacks still in flight from the old socket into no-ops;
        // closed blocks connect and scheduleReconnect for good.
        closed = true
        generation++
        isConnected = false
        handler.removeCallbacks(reconnectRunnable)
        handler.removeCallbacks(heartbeatTimeout)
        webSocket?.close(1000, null)
        webSocket = null
    }

    // ----- Engine.IO / Socket.IO protocol ----------------------------------------------------------------------------

    private fun handleEnginePacket(ws: WebSocket, text: String) {
        if (text.isEmpty()) return
        when (text[0]) {
            '0' -> { // OPEN {sid, upgrades, pingInterval, pingTimeout}
                val open = JSONObject(text.substring(1))
                // With the defaults this is 25000 + 20000 = 45000 ms; no PING within that window
                // triggers a reconnect.
                heartbeatWindowMs = open.optLong("pingInterval", 25_000) +
                    open.optLong("pingTimeout", 20_000)
                armHeartbeat()
                // Socket.IO namespace CONNECT (packet `40`) carrying the auth payload.
                ws.send("40" + JSONObject().put("token", config.token).put("Authorization", "Bearer ${config.token}").toString())
            }
            '2' -> { // PING -> PONG
                ws.send("3")
                armHeartbeat()
            }
            '1' -> dropAndReconnect() // server-initiated close
            '4' -> handleSocketIoPacket(text.substring(1))
        }
    }

    private fun handleSocketIoPacket(packet: String) {
        if (packet.isEmpty()) return
        when (packet[0]) {
            '0' -> { // CONNECT ack — the channel is live.
                isConnected = true
                // Backoff resets only on the namespace ack, so a server that accepts the transport
                // but rejects the namespace keeps backing off.
                reconnectAttempt = 0
                Log.d(TAG, "connected")
                onConnected()
            }
            '2' -> { // EVENT -> `2["name", arg1, arg2]`
                var i = 1
                if (packet.length > 1 && packet[1] == '/') { // optional namespace prefix
                    val comma = packet.indexOf(',', 1)
                    if (comma < 0) return
                    i = comma + 1
                }
                // For `2/chat,12["msg",{}]` the cursor ends on the `[`.
                while (i < packet.length && packet[i].isDigit()) i++ // skip the ack id digits
                try {
                    val arr = JSONArray(packet.substring(i))
                    // An empty array makes getString throw, which is only logged. opt(1) yields
                    // null when the event has no argument, and any later arguments are dropped.
                    onEvent(arr.getString(0), arr.opt(1))
                } catch (e: Exception) {
                    Log.w(TAG, "bad event packet", e)
                }
            }
            '4' -> { // CONNECT_ERROR -> reconnect and retry
                Log.w(TAG, "connect error: ${packet.substring(1)}")
                dropAndReconnect()
            }
            '1' -> dropAndReconnect() // server-initiated namespace disconnect
        }
    }

    // ----- Heartbeat watchdog / reconnect ----------------------------------------------------------------------------

    private fun armHeartbeat() {
        handler.removeCallbacks(heartbeatTimeout)
        handler.postDelayed(heartbeatTimeout, heartbeatWindowMs)
    }

    private val heartbeatTimeout = Runnable {
        Log.w(TAG, "heartbeat timed out")
        dropAndReconnect()
    }

    /** Bump the generation then drop the socket so its late callbacks are ignored. */
    private fun dropAndReconnect() {
        generation++
        webSocket?.cancel()
        webSocket = null
        scheduleReconnect()
    }

    private fun scheduleReconnect() {
        if (closed) return
        isConnected = false
        // Stops the watchdog so it cannot start a second reconnect while one is pending.
        handler.removeCallbacks(heartbeatTimeout)
        handler.removeCallbacks(reconnectRunnable)
        // Delay doubles from 5 s per attempt: 5, 10, 20, 40, 80, 160 s, then 320 s capped to 300
        // s. Clamping the shift at 6 keeps it from growing further.
        val delay = (BASE_RECONNECT_DELAY_MS shl minOf(reconnectAttempt, 6)).coerceAtMost(MAX_RECONNECT_DELAY_MS)
        reconnectAttempt++
        handler.postDelayed(reconnectRunnable, delay)
    }

    private val reconnectRunnable = Runnable { connect() }

    companion object {
        private const val TAG = "ObnoviaNotifSocket"
        /** Fallback watchdog window (pingInterval + pingTimeout) used until the real OPEN arrives. */
        private const val DEFAULT_HEARTBEAT_WINDOW_MS = 25_000L + 20_000L
        private const val BASE_RECONNECT_DELAY_MS = 5_000L
        private const val MAX_RECONNECT_DELAY_MS = 5 * 60_000L

        /**
         * Shared by every instance through the companion.
         */
        val http: OkHttpClient by lazy {
            // 0 read timeout — the websocket is long-lived; the watchdog handles liveness.
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build()
        }
    }
}
