package obnovia.modules.shwapnonotificationservice

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.media.AudioAttributes
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Foreground service that keeps a background Socket.IO connection open so
 * in-app notifications can be raised as local system notifications while the
 * app is closed or backgrounded.
 *
 * Only `notifications:new` events are shown; every other socket event is ignored.
 *
 * Design invariants:
 *  - Socket events and catch-up results are handled on a single background
 *    [thread]. Shared state ([shownIds], [activeConfig], [client]) is touched
 *    ONLY on that thread, so it needs no locks.
 *  - After a (re)connect the backend is asked for notifications created after
 *    the last seen checkpoint, so messages raised while the socket was away
 *    are still shown.
 */
class NotificationSocketService : Service() {

  private lateinit var thread: HandlerThread
  private lateinit var handler: Handler
  private var client: SocketIoClient? = null
  private var activeConfig: ServiceConfig? = null
  private var networkCallback: ConnectivityManager.NetworkCallback? = null

  // One-shot HTTP client for the catch-up fetch, derived from the shared client
  // with a 30-second read timeout.
  private val catchUpHttp: OkHttpClient by lazy {
    // newBuilder shares the base client's connection pool and dispatcher; only the read timeout
    // differs.
    SocketIoClient.http.newBuilder()
      .readTimeout(30, TimeUnit.SECONDS)
      .build()
  }

  // Notification ids already turned into system notifications. Bounded so a
  // long-lived service doesn't grow without limit.
  // Single-threaded: only touched on [thread].
  private val shownIds: MutableSet<String> = Collections.newSetFromMap(
    object : LinkedHashMap<String, Boolean>() {
      // Evicts in insertion order once a 201st id arrives. An evicted id can be shown again.
      override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>): Boolean =
        size > 200
    }
  )

  override fun onCreate() {
    super.onCreate()
    thread = HandlerThread("ObnoviaNotificationSocket").also { it.start() }
    handler = Handler(thread.looper)
    createChannels()
    registerNetworkCallback()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Foreground must be entered first, because startForegroundService requires startForeground
    // soon after start. On failure the service stops and is not restarted.
    if (!enterForeground()) {
      stopSelf()
      return START_NOT_STICKY
    }
    // Without a stored config there is nothing to connect to, so the service stops and asks not to
    // be recreated.
    val config = ServiceConfig.load(this) ?: run {
      stopSelf()
      return START_NOT_STICKY
    }
    handler.post {
      // A repeated start with an equal config keeps the live connection instead of reconnecting.
      if (config == activeConfig && client != null) return@post
      client?.close()
      activeConfig = config
      // The connect callback captures this config, so its catch-up result is dropped once another
      // config becomes active.
      client = SocketIoClient(
        config,
        thread.looper,
        { fetchMissedNotifications(config) },
        ::onSocketEvent
      ).also { it.connect() }
    }
    // When the system recreates the service, the intent is null, and the config is reloaded from
    // storage.
    return START_STICKY
  }

  override fun onDestroy() {
    // Unregistered first, so network events can't queue reconnects while the client is closing.
    unregisterNetworkCallback()
    // Closing runs on the thread that owns the client. quitSafely comes after it, so work already
    // queued still finishes.
    handler.post {
      client?.close()
      client = null
      thread.quitSafely()
    }
    super.onDestroy()
  }

  // ── Foreground (user-visible) notice ───────────────────────────────────────

  private fun enterForeground(): Boolean {
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    val pending = launchIntent?.let {
      PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
    }
    val notification = NotificationCompat.Builder(this, STATUS_CHANNEL_ID)
      .setSmallIcon(applicationInfo.icon)
      .setContentTitle("Receiving notifications")
      .setContentText("Connected in the background")
      .setContentIntent(pending)
      .setOngoing(true)
      .setShowWhen(false)
      .setPriority(NotificationCompat.PRIORITY_MIN)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .build()
    return try {
      // The remote-messaging type exists from API 34. Older releases pass 0.
      val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
      } else {
        0
      }
      ServiceCompat.startForeground(this, STATUS_NOTIFICATION_ID, notification, type)
      true
    } catch (e: Exception) {
      android.util.Log.w(TAG, "could not enter foreground", e)
      false
    }
  }

  // ── Event handling ─────────────────────────────────────────────────────────

  /** Invoked on [thread] for every live socket event. */
  private fun onSocketEvent(event: String, payload: Any?) {
    when (event) {
      NOTIFICATIONS_NEW_EVENT -> {
        if (payload is JSONObject) {
          showMessageNotification(payload)
          // Advance our catch-up checkpoint to the newest message we've seen.
          stringOrNull(payload, "createdAt")?.let { advanceLastSeenAt(it) }
        }
      }
    }
  }

  /** Catch-up fetch after a reconnect: items created since [ServiceConfig.loadLastSeenAt]. */
  private fun fetchMissedNotifications(config: ServiceConfig) {
    // Read when the fetch starts, so a live event handled before the response can't move it past
    // the items that were missed.
    val lastSeenAt = ServiceConfig.loadLastSeenAt(this)
    val request = Request.Builder()
      .url(config.notificationsUrl)
      .header("Authorization", "Bearer ${config.token}")
      .build()
    // OkHttp callbacks run on its own threads, so all results are handed to the handler.
    catchUpHttp.newCall(request).enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) {
        android.util.Log.w(TAG, "catch-up fetch failed: ${e.message}")
      }

      override fun onResponse(call: Call, response: Response) {
        // The response is closed here. A failed status or a missing body shows nothing and leaves
        // the checkpoint unchanged.
        val body = response.use { if (it.isSuccessful) it.body?.string() else null } ?: return
        handler.post {
          if (config != activeConfig) return@post // superseded by a newer connection
          try {
            showMissedNotifications(JSONObject(body), lastSeenAt)
          } catch (e: Exception) {
            android.util.Log.w(TAG, "bad notifications response", e)
          }
        }
      }
    })
  }

  private fun showMissedNotifications(response: JSONObject, lastSeenAt: String?) {
    val data = response.optJSONObject("data") ?: return
    val items = data.optJSONArray("items") ?: return
    // With no checkpoint yet, nothing is posted and the fetch only seeds the checkpoint. An
    // existing backlog is therefore never dumped as notifications.
    val now = isoNow()

    var newestSeen = lastSeenAt
    val fresh = mutableListOf<JSONObject>()

    for (i in 0 until items.length()) {
      val item = items.optJSONObject(i) ?: continue
      val createdAt = stringOrNull(item, "createdAt") ?: continue
      // Every dated item moves the checkpoint, including skipped ones. Timestamps are compared as
      // strings, which follows time order only when all use the same fixed-width UTC form.
      if (newestSeen == null || createdAt > newestSeen) newestSeen = createdAt

      // Only items that arrived while the socket was away are missed; skip ones
      // already acted on (read/archived) or already dead (expired).
      if (lastSeenAt == null || createdAt <= lastSeenAt) continue
      if (item.optBoolean("isRead", false)) continue
      if (stringOrNull(item, "archivedAt") != null) continue
      // An item with no expiresAt never expires.
      val isExpired = stringOrNull(item, "expiresAt")?.let { it <= now } ?: false
      if (isExpired) continue
      fresh.add(item)
    }

    // Post the older ones first so the most recent notification lands on top.
    if (lastSeenAt != null) {
      fresh.sortedBy { stringOrNull(it, "createdAt") }.forEach { showMessageNotification(it) }
    }

    // Advance the checkpoint to the newest item seen so a later fetch is a
    // true delta.
    newestSeen?.let { advanceLastSeenAt(it) }
  }

  /** Move the catch-up checkpoint forward (never backward) to [createdAt]. */
  private fun advanceLastSeenAt(createdAt: String) {
    val current = ServiceConfig.loadLastSeenAt(this)
    if (current == null || createdAt > current) {
      ServiceConfig.saveLastSeenAt(this, createdAt)
    }
  }

  // ── System notifications ───────────────────────────────────────────────────

  private fun showMessageNotification(data: JSONObject) {
    val title = stringOrNull(data, "title") ?: return
    val body = stringOrNull(data, "body")
    // Keyed by the notification id so a re-delivery (or the live event racing a
    // catch-up fetch) never shows the same message twice.
    val id = stringOrNull(data, "id")
    // The id is recorded before the enabled check and before posting, so a message dropped then is
    // not retried. Items without an id are never deduplicated.
    if (id != null && !shownIds.add(id)) return
    showMessageNotification(
      notificationId = id,
      title = title,
      body = body,
      link = stringOrNull(data, "link"),
      module = stringOrNull(data, "module"),
      site = data.optJSONObject("data")?.let { stringOrNull(it, "site") }
    )
  }

  private fun showMessageNotification(
    notificationId: String?,
    title: String,
    body: String?,
    link: String?,
    module: String?,
    site: String?
  ) {
    val manager = NotificationManagerCompat.from(this)
    // Nothing can be shown while the user has notifications turned off.
    if (!manager.areNotificationsEnabled()) return

    // The same id always maps to the same system id, so a re-post replaces the old one. Without an
    // id, the low 32 bits of the clock are used.
    val nid = notificationId?.hashCode() ?: System.currentTimeMillis().toInt()

    // Tap-to-open deep link: `obnovia-operations://notification/<id>` carrying
    // the link, module and site as query parameters. The request code is the
    // notification id, so each notification keeps its own PendingIntent.
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    val pending = launchIntent?.let { launch ->
      if (notificationId != null) {
        launch.action = Intent.ACTION_VIEW
        val builder = Uri.parse("$TAP_LINK_PREFIX${Uri.encode(notificationId)}").buildUpon()
        link?.let { builder.appendQueryParameter("link", it) }
        builder.appendQueryParameter("module", module ?: "")
        site?.let { builder.appendQueryParameter("site", it) }
        launch.data = builder.build()
      }
      PendingIntent.getActivity(
        this,
        nid,
        launch,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    }

    val notification = NotificationCompat.Builder(this, MESSAGE_CHANNEL_ID)
      .setSmallIcon(applicationInfo.icon)
      // The accent colour tints the small status-bar icon.
      .setColor(Color.parseColor("#847EEB"))
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setContentIntent(pending)
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .build()

    try {
      // notify throws when notification permission is missing. The message is then dropped.
      manager.notify(nid, notification)
    } catch (e: SecurityException) {
      android.util.Log.w(TAG, "notification permission missing", e)
    }
  }

  // ── Channels & network watching ────────────────────────────────────────────

  private fun createChannels() {
    // Channels exist only from API 26.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(NotificationManager::class.java) ?: return

    // Recreating an existing channel only updates its name; importance set on first creation
    // stays.
    manager.createNotificationChannel(
      NotificationChannel(STATUS_CHANNEL_ID, "Background connection", NotificationManager.IMPORTANCE_MIN)
        .apply { setShowBadge(false) }
    )

    // Created only when absent. Its sound and importance can't be changed by the app afterwards,
    // so edits here reach only new installs.
    if (manager.getNotificationChannel(MESSAGE_CHANNEL_ID) == null) {
      val channel = NotificationChannel(
        MESSAGE_CHANNEL_ID,
        "General",
        NotificationManager.IMPORTANCE_DEFAULT
      ).apply {
        lightColor = Color.parseColor("#847EEB")
        // Custom sound bundled as res/raw/notification. Resolved by name so the
        // build doesn't hard-fail if the asset is ever removed.
        val soundRes = resources.getIdentifier("notification", "raw", packageName)
        // getIdentifier returns 0 when the resource is absent, leaving the channel's default
        // sound.
        if (soundRes != 0) {
          setSound(
            Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://$packageName/$soundRes"),
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION)
              .build()
          )
        }
      }
      manager.createNotificationChannel(channel)
    }
  }

  private fun registerNetworkCallback() {
    val cm = getSystemService(ConnectivityManager::class.java) ?: return
    val callback = object : ConnectivityManager.NetworkCallback() {
      // Runs on a ConnectivityManager thread, so the reconnect is posted to the client's thread.
      override fun onAvailable(network: Network) {
        // Nudge the socket to reconnect as soon as a network becomes available.
        handler.post { client?.reconnectIfDisconnected() }
      }
    }
    try {
      cm.registerDefaultNetworkCallback(callback)
      // Stored only after a successful registration, so unregister never sees an unregistered
      // callback.
      networkCallback = callback
    } catch (e: Exception) {
      android.util.Log.w(TAG, "could not watch network changes", e)
    }
  }

  private fun unregisterNetworkCallback() {
    val callback = networkCallback ?: return
    try {
      getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(callback)
    } catch (_: Exception) {
    }
    networkCallback = null
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    private const val TAG = "ObnoviaNotifService"
    private const val STATUS_CHANNEL_ID = "background_connection"
    private const val MESSAGE_CHANNEL_ID = "default"
    private const val STATUS_NOTIFICATION_ID = 1472

    // Custom URL scheme + host used as the deep link of a notification tap.
    private const val TAP_LINK_PREFIX = "obnovia-operations://notification/"

    // Socket.IO event name for a newly created message.
    private const val NOTIFICATIONS_NEW_EVENT = "notifications:new"

    /** Start the background receiver. */
    fun start(context: Context) {
      val intent = Intent(context, NotificationSocketService::class.java)
      // The service must call startForeground promptly, which onStartCommand does first.
      ContextCompat.startForegroundService(context, intent)
    }

    /** Stop the background receiver and drop the connection. */
    fun stop(context: Context) {
      context.stopService(Intent(context, NotificationSocketService::class.java))
    }
  }
}

// Current time as an ISO-8601 UTC timestamp (millisecond precision, `Z`
// suffix), so it can be compared as a string with the items' timestamps.
internal fun isoNow(): String {
  // A new formatter per call, since SimpleDateFormat is not thread-safe.
  val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
  format.timeZone = TimeZone.getTimeZone("UTC")
  return format.format(Date())
}

// The string value of [key], or null when it is missing, JSON null or empty.
internal fun stringOrNull(json: JSONObject, key: String): String? {
  if (json.isNull(key)) return null
  // Non-string values come back in string form, e.g. the number 5 as "5".
  val value = json.optString(key)
  return if (value.isNotEmpty()) value else null
}
