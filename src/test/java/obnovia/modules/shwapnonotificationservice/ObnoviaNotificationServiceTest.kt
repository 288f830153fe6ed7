/*
 * Tests the notification module and NotificationSocketService against a fresh node backend for
 * each test. A JavaScript start call only records a service intent; deliverStart hands that intent
 * to a single ServiceController, which is reused so that later starts reach the same running
 * service. Time and connectivity are driven from outside: the shadow clock is moved past the
 * heartbeat window to drop the socket, and the registered network callbacks are told that a
 * network is available, which makes the service reconnect and catch up. The catch-up checkpoint is
 * read through ServiceConfig.loadLastSeenAt.
 */
package obnovia.modules.shwapnonotificationservice

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import com.facebook.react.bridge.ReactContext
import com.obnovia.operations.MainActivity
import com.obnovia.operations.R
import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.AppContext
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicInteger
import obnovia.modules.shwapnonotificationservice.NotificationBackend.Companion.awaitUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class ObnoviaNotificationServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * The backend is created with each test instance, so every test gets its own node process, which
   * tearDown closes.
   */
  private val backend = NotificationBackend()
  private val module = ObnoviaNotificationServiceModule().apply { appContext = AppContext(ReactContext(app)) }
  private val js = module.definition()
  private val notificationManager = app.getSystemService(NotificationManager::class.java)!!
  private val services = mutableListOf<ServiceController<NotificationSocketService>>()

  @After
  fun tearDown() {
    services.forEach { it.destroy() }
    backend.close()
  }

  /** What the app's JavaScript does, then what Android does with the started-service intent. */
  private fun start(token: String, notificationsUrl: String = backend.notificationsUrl): NotificationSocketService {
    js.call("start", backend.socketUrl, notificationsUrl, token)
    return deliverStart()
  }

  private fun deliverStart(): NotificationSocketService {
    // nextStartedService takes the recorded intent off Robolectric's list, so each start call must
    // be followed by exactly one delivery; if no intent was recorded it is null and the next line
    // fails.
    val intent = shadowOf(app).nextStartedService
    assertEquals(NotificationSocketService::class.java.name, intent.component?.className)
    // Only the first start builds and creates the service. Later starts reach the same instance,
    // as a second startService does for a running service on Android.
    val controller = services.firstOrNull() ?: Robolectric.buildService(NotificationSocketService::class.java, intent)
      .create().also { services += it }
    // The start id is services.size, which is always 1 here, because the list gains a controller
    // only when it was empty.
    return controller.withIntent(intent).startCommand(0, services.size).get()
  }

  /**
   * The extra block lets a test add fields to the notification, for example notification("Read") {
   * put("isRead", true) } for an item that the catch-up must skip.
   */
  private fun notification(title: String, extra: JSONObject.() -> Unit = {}) = JSONObject()
    .put("title", title)
    .put("body", "$title body")
    .put("link", "/orders/7")
    .put("module", "orders")
    .put("data", JSONObject().put("site", "D01"))
    .apply(extra)

  /**
   * Filtering on the "default" channel leaves out the service's foreground notice, which is on
   * "background_connection". Because the titles form a set, a title posted twice counts once.
   */
  private fun shownTitles() = shadowOf(notificationManager).allNotifications
    .filter { it.channelId == "default" }
    .map { it.extras.getString(Notification.EXTRA_TITLE) }
    .toSet()

  private fun awaitShown(vararg titles: String) =
    awaitUntil("notifications ${titles.toList()}, shown ${shownTitles()}") { shownTitles().containsAll(titles.toList()) }

  /** Starts with one notification already on the backend, then waits for the first catch-up. */
  private fun startWithBacklog(token: String, notificationsUrl: String = backend.notificationsUrl) {
    // The item is posted before start, so it already exists on the backend when the first connect
    // and the first catch-up happen.
    backend.post(token, notification("Backlog"))
    start(token, notificationsUrl)
    backend.awaitLine("connected $token")
    // The first connect only seeds the checkpoint: the backlog is not shown.
    awaitUntil("the catch-up checkpoint") { ServiceConfig.loadLastSeenAt(app) != null }
  }

  /** The socket is dropped once no ping came within the heartbeat window. */
  private fun expireHeartbeat(token: String) {
    // Only Robolectric's clock moves, so the service sees the heartbeat window pass at once; the
    // backend then logs the dropped socket.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(46))
    backend.awaitLine("disconnected $token")
  }

  private fun networkBecomesAvailable() {
    val connectivity = app.getSystemService(ConnectivityManager::class.java)
    // Tells every registered network callback that a network is available, as Android does when a
    // network comes up; the service reconnects on this.
    shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
  }

  @Test
  fun startRunsInForegroundAndShowsEachNewNotification() {
    val service = start("token-1")
    val notice = shadowOf(service).lastForegroundNotification
    assertEquals("background_connection", notice.channelId)
    assertEquals("Receiving notifications", notice.extras.getString(Notification.EXTRA_TITLE))
    assertTrue(notice.flags and Notification.FLAG_ONGOING_EVENT != 0)
    // The "default" channel plays the raw notification sound, addressed by the package name and
    // the sound's resource id.
    assertEquals(
      "android.resource://com.obnovia.operations/${R.raw.notification}",
      notificationManager.getNotificationChannel("default").sound.toString()
    )
    backend.awaitLine("connected token-1")

    val item = backend.post("token-1", notification("Order ready"))
    awaitShown("Order ready")
    val shown = shadowOf(notificationManager).allNotifications.single { it.channelId == "default" }
    assertEquals("Order ready body", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertEquals(R.mipmap.ic_launcher, shown.smallIcon.resId)
    assertEquals(0xFF847EEB.toInt(), shown.color)
    val tap = shadowOf(shown.contentIntent).savedIntent
    assertEquals(Intent.ACTION_VIEW, tap.action)
    assertEquals(MainActivity::class.java.name, tap.component?.className)
    assertEquals(
      "obnovia-operations://notification/${item.getString("id")}?link=%2Forders%2F7&module=orders&site=D01",
      tap.dataString
    )
  }

  @Test
  fun reconnectCatchesUpOnMissedUnreadLiveItemsOnly() {
    startWithBacklog("token-2")

    // These items are posted while the socket is down, so they can only arrive through the
    // catch-up after the reconnect.
    expireHeartbeat("token-2")
    backend.post("token-2", notification("Missed 1"))
    // The read, archived and expired items are on the backend too but must not be shown; only the
    // two unread, live "Missed" items are.
    backend.post("token-2", notification("Read") { put("isRead", true) })
    backend.post("token-2", notification("Archived") { put("archivedAt", "2026-01-01T00:00:00.000Z") })
    backend.post("token-2", notification("Expired") { put("expiresAt", "2000-01-01T00:00:00.000Z") })
    val last = backend.post("token-2", notification("Missed 2"))
    networkBecomesAvailable()

    awaitShown("Missed 1", "Missed 2")
    // The checkpoint ends at the createdAt of the newest item, "Missed 2", exactly as the backend
    // reported it.
    awaitUntil("the checkpoint to advance") { ServiceConfig.loadLastSeenAt(app) == last.getString("createdAt") }
    assertEquals(setOf("Missed 1", "Missed 2"), shownTitles())
  }

  @Test
  fun aLiveEventDuringTheCatchUpFetchDoesNotHideMissedItems() {
    // Passes the backend's notifications on, holding the second fetch (the catch-up after the
    // reconnect) until the test releases it.
    val fetches = AtomicInteger()
    val held = CountDownLatch(1)
    val release = CountDownLatch(1)
    val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // Counts the fetches. The first is startWithBacklog's initial catch-up; the second is the
    // catch-up after the reconnect, which waits here for up to five seconds until released.
    proxy.createContext("/notifications") { exchange ->
      if (fetches.incrementAndGet() == 2) {
        held.countDown()
        release.await(5, SECONDS)
      }
      // Forwards the request's Authorization header to the backend and returns the backend's body
      // with status 200.
      val body = URL(backend.notificationsUrl).openConnection()
        .apply { setRequestProperty("Authorization", exchange.requestHeaders.getFirst("Authorization")) }
        .getInputStream().use { it.readBytes() }
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    proxy.start()
    try {
      startWithBacklog("token-7", "http://127.0.0.1:${proxy.address.port}/notifications")
      expireHeartbeat("token-7")
      backend.post("token-7", notification("Missed"))
      networkBecomesAvailable()
      // Makes sure the catch-up fetch is in flight before the live item is posted.
      assertTrue(held.await(5, SECONDS))

      val live = backend.post("token-7", notification("Live")).getString("createdAt")
      awaitShown("Live")
      // The live event moves the checkpoint past Missed's createdAt while the fetch that will
      // return Missed is still being held.
      awaitUntil("the live checkpoint") { ServiceConfig.loadLastSeenAt(app) == live }
      release.countDown()
      // Once the fetch is released, the catch-up still shows Missed, even though the checkpoint
      // already lies beyond it.
      awaitShown("Missed")
    } finally {
      proxy.stop(0)
    }
  }

  @Test
  fun stopClearsConfigStopsServiceAndClosesSocket() {
    startWithBacklog("token-3")

    js.call("stop")
    // The stop call clears both the stored config and the catch-up checkpoint.
    assertNull(ServiceConfig.load(app))
    assertNull(ServiceConfig.loadLastSeenAt(app))
    // Robolectric only records stopService. Destroying the controller runs onDestroy, which closes
    // the socket, and taking the controller off the list keeps tearDown from destroying it a
    // second time.
    assertEquals(NotificationSocketService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    services.removeFirst().destroy()
    backend.awaitLine("disconnected token-3")
  }

  @Test
  fun isIgnoringBatteryOptimizationsAsksThePowerManager() {
    val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
    power.setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(true, js.call("isIgnoringBatteryOptimizations"))
    power.setIgnoringBatteryOptimizations(app.packageName, false)
    assertEquals(false, js.call("isIgnoringBatteryOptimizations"))
  }

  @Test
  fun requestIgnoreBatteryOptimizationsOpensTheSystemRequest() {
    js.call("requestIgnoreBatteryOptimizations")
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
    assertEquals("package:com.obnovia.operations", intent.dataString)
    // The request is started from the application context rather than an activity, and Android
    // allows that only with FLAG_ACTIVITY_NEW_TASK.
    assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun startWithoutStoredConfigStopsTheService() {
    // No start call ran, so nothing is stored in ServiceConfig, and onStartCommand then stops the
    // service itself.
    val service = Robolectric.buildService(NotificationSocketService::class.java).create().also { services += it }
    service.startCommand(0, 1)
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
  }

  @Test
  fun equalConfigKeepsTheConnectionAndAnotherReconnects() {
    start("token-4")
    backend.awaitLine("connected token-4")
    // This start uses the same socket URL, notifications URL and token, so deliverStart reaches
    // the running service. The service keeps its socket, and the backend logs a single connect for
    // token-4.
    start("token-4")
    backend.post("token-4", notification("Still live"))
    awaitShown("Still live")
    assertEquals(listOf("connected token-4"), backend.lines.filter { "token-4" in it })

    // A different token replaces the connection: the backend sees the token-4 socket disconnect
    // and a token-5 socket connect.
    start("token-5")
    backend.awaitLine("disconnected token-4")
    backend.awaitLine("connected token-5")
  }

  @Test
  fun theSameIdShowsOnce() {
    start("token-6")
    backend.awaitLine("connected token-6")
    val once = backend.post("token-6", notification("Once")).getString("createdAt")
    awaitShown("Once")
    awaitUntil("the live checkpoint") { ServiceConfig.loadLastSeenAt(app) == once }
    val first = shadowOf(notificationManager).allNotifications.single { it.channelId == "default" }

    // The catch-up after a reconnect delivers it again, as when the live event races the fetch.
    ServiceConfig.saveLastSeenAt(app, "2000-01-01T00:00:00.000Z")
    expireHeartbeat("token-6")
    networkBecomesAvailable()
    awaitUntil("the catch-up") { ServiceConfig.loadLastSeenAt(app) == once }
    // A repost would put a new Notification object in place of the old one, so assertSame shows
    // that the repeated id was not shown again.
    assertSame(first, shadowOf(notificationManager).allNotifications.single { it.channelId == "default" })
  }

  @Test
  fun refusedConnectRetriesAfterBackoff() {
    // With an empty token, the backend refuses the socket and the service schedules a retry.
    start("")
    backend.awaitLine("refused a socket with no token")
    // The retry must fall exactly 5000 ms of uptime from now: at an uptime of 100 ms, the socket
    // thread's looper must hold a task due at 5100 ms.
    val retryAt = Duration.ofMillis(SystemClock.uptimeMillis() + 5_000)
    awaitUntil("a retry 5 s ahead") {
      ShadowLooper.getAllLoopers()
        .filter { it.thread.name == "ObnoviaNotificationSocket" && it.thread.isAlive }
        .any { shadowOf(it).nextScheduledTaskTime == retryAt }
    }
    // The lines are cleared so that the next awaitLine can only be met by the retry's refusal, not
    // by the first one.
    backend.lines.clear()
    // Moving the shadow clock five seconds on makes the retry due, and the socket thread's looper
    // runs it.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
    backend.awaitLine("refused a socket with no token")
  }
}
