/*
 * Drives the three modules the way the host's JavaScript does and prints what happens, asserting
 * nothing. The notification module's start call only leaves a recorded service intent, which is
 * turned into a running NotificationSocketService by hand. A posted order is then read back from
 * the shadow NotificationManager. Printer calls show up in the StandInPrinter's record, and a
 * scanner broadcast reaches the JavaScript listener once the main looper idles. The stop call, the
 * service's destroy and the wait for the disconnect line must all come before use closes the
 * backend process.
 */
package com.obnovia.operations

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.StandInPrinter
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import obnovia.modules.shwapnonotificationservice.NotificationBackend
import obnovia.modules.shwapnonotificationservice.NotificationBackend.Companion.awaitUntil
import obnovia.modules.shwapnonotificationservice.NotificationSocketService
import obnovia.modules.shwapnonotificationservice.ObnoviaNotificationServiceModule
import obnovia.modules.shwapnosunmiprinter.SunmiPrinterModule
import obnovia.modules.shwapnosunmiscanner.SunmiScannerModule
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host app's part, run under Robolectric: loads the three modules and calls them as the app's
 * JavaScript does. It asserts nothing; it shows. Run: mvn -B -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  private val app = RuntimeEnvironment.getApplication()
  private val reactContext = ReactContext(app)

  /**
   * Sets appContext before the definition is built and then runs the module's create step, as the
   * host does when it loads a module; calls and destroy then go through the returned definition.
   */
  private fun load(module: Module) = module.apply { appContext = AppContext(reactContext) }.definition().also { it.create() }

  @Test
  fun run() {
    val notifications = load(ObnoviaNotificationServiceModule())
    val printer = load(SunmiPrinterModule())
    val scanner = load(SunmiScannerModule())
    NotificationBackend().use { backend ->
      println("\n== Notification backend on port ${backend.port}")
      notifications.call("start", backend.socketUrl, backend.notificationsUrl, "demo-token")
      // Robolectric records startService without starting anything, so the recorded intent is
      // taken here and the service's onCreate and onStartCommand are run by hand.
      val service = Robolectric.buildService(NotificationSocketService::class.java, shadowOf(app).nextStartedService)
        .create().startCommand(0, 1)
      // The backend logs "connected <token>" once the socket is up; it emits a posted notification
      // only to that token's sockets, so the post waits for this line.
      backend.awaitLine("connected demo-token")
      println("ObnoviaNotificationService.start: service in the foreground, socket connected")

      val order = JSONObject().put("title", "New order #1042").put("body", "2 items ready for picking")
        .put("link", "/orders/1042").put("module", "picking").put("data", JSONObject().put("site", "D01"))
      backend.post("demo-token", order)
      val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
      // The notification is shown asynchronously from the socket, not within post, so the shadow
      // NotificationManager is polled for up to five seconds.
      awaitUntil("the notification") { manager.allNotifications.any { it.channelId == "default" } }
      val shown = manager.allNotifications.single { it.channelId == "default" }
      println("System notification:")
      println("  title: ${shown.extras.getString(Notification.EXTRA_TITLE)}")
      println("  text:  ${shown.extras.getCharSequence(Notification.EXTRA_TEXT)}")
      println("  tap:   ${shadowOf(shown.contentIntent).savedIntent.dataString}")

      println("\n== SunmiPrinter (hasPrinter: ${printer.call("hasPrinter")})")
      printer.call("printerText", "Obnovia Operations")
      printer.call("printColumnsText", listOf("Milk 1L", "2.00"), listOf(20, 12), listOf(0, 2))
      printer.call("printQRCode", "https://example.test/r/1042", 8, 1)
      printer.call("cutPaper")
      // The record is read through a cast to StandInPrinter, the printer that InnerPrinterManager
      // attaches unless something replaces it.
      println("Stand-in printer's record:")
      (InnerPrinterManager.getInstance().attached as StandInPrinter).record.forEach { println("  $it") }

      println("\n== SunmiScanner")
      reactContext.addDeviceEventListener { name, data -> println("JavaScript received $name $data") }
      scanner.call("startScan")
      app.sendBroadcast(Intent("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED").putExtra("data", "4006381333931"))
      // The scanner's receiver runs on the main looper, which Robolectric runs only when it is
      // idled; without this step the listener would print nothing.
      shadowOf(Looper.getMainLooper()).idle()

      notifications.call("stop")
      // The stop call only leaves a recorded stopped service; destroying the controller runs
      // onDestroy, which closes the socket whose disconnect line is awaited next.
      service.destroy()
      backend.awaitLine("disconnected demo-token")
      println("\n== ObnoviaNotificationService.stop: service stopped, socket closed")
    }
    printer.destroy()
    scanner.destroy()
  }
}
