/*
 * Tests the scanner module through the Android broadcasts a scanner uses. scan sends the code
 * broadcast and idles the main looper so that the module's receiver runs. Events emitted toward
 * JavaScript are collected by a listener on the ReactContext. The commands the module sends are
 * read back from the recorded "Setting_cmd" broadcasts and checked as ASCII text followed by a
 * checksum byte.
 */
package obnovia.modules.shwapnosunmiscanner

import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SunmiScannerModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val reactContext = ReactContext(app)
  private val js = SunmiScannerModule().apply { appContext = AppContext(reactContext) }.definition()

  /** What reaches the JavaScript side's device event listener. */
  private val events = mutableListOf<Pair<String, Map<String, Any?>>>()

  init {
    // Payloads are read as WritableMap; a payload of any other type fails this cast.
    reactContext.addDeviceEventListener { name, data -> events += name to (data as WritableMap).toHashMap() }
  }

  /** The scanner device reads a code. */
  private fun scan(code: String?) {
    app.sendBroadcast(Intent("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED").putExtra("data", code))
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun sentCommands() = shadowOf(app).broadcastIntents
    .filter { it.action == "com.sunmi.scanner.Setting_cmd" }
    .map { it.getByteArrayExtra("cmd_data")!! }

  private fun assertCommand(expected: String, sent: ByteArray) {
    // Every byte except the last must be the command's ASCII text.
    assertArrayEquals(expected.toByteArray(Charsets.US_ASCII), sent.copyOf(sent.size - 1))
    // The trailing checksum is the two's complement of the byte sum, so all bytes sum to 0.
    assertEquals(0, sent.sumOf { it.toInt() and 0xFF } and 0xFF)
  }

  @Test
  fun startScanEmitsEachScannedCodeOnce() {
    js.call("startScan")
    // Starting twice still gives one event per scan, and the empty code emits nothing.
    js.call("startScan")
    scan("4006381333931")
    scan("")
    assertEquals(1, events.size)
    val (name, payload) = events.single()
    assertEquals("ScanDataReceived", name)
    assertEquals("4006381333931", payload["code"])
    // The timestamp arrives as a Double.
    assertTrue((payload["timestamp"] as Double) > 0)

    // After destroy, the receiver no longer emits events.
    js.destroy()
    scan("4006381333931")
    assertEquals(1, events.size)
  }

  @Test
  fun stopScanUnregistersAndSendsTheTriggerOff() {
    js.call("startScan")
    js.call("stopScan")
    scan("4006381333931")
    assertEquals(emptyList<Any>(), events)
    assertCommand("#SCNTRG0;", sentCommands().single())
  }

  @Test
  fun resetScanSendsTheTriggerOff() {
    js.call("resetScan")
    assertCommand("#SCNTRG0;", sentCommands().single())
  }

  @Test
  fun setTriggerModeSendsTheModeCommandInAnyCase() {
    js.call("setTriggerMode", "SENSE")
    js.call("setTriggerMode", "trigger")
    js.call("setTriggerMode", "continuous")
    val sent = sentCommands()
    // Mode names match regardless of case, but "continuous" sends no command, so only two commands
    // are sent.
    assertEquals(2, sent.size)
    assertCommand("@SCNMOD2;", sent[0])
    assertCommand("@SCNMOD0;", sent[1])
  }

  @Test
  fun setupBroadcastModeBroadcastsTheDeviceSettings() {
    // The arguments become the name, pid, vid, type and toast extras, in that order.
    js.call("setupBroadcastMode", "Scanner", 4660, 1234, 2, true)
    val intent = shadowOf(app).broadcastIntents.single { it.action == "com.sunmi.scanner.ACTION_BAR_DEVICES_SETTING" }
    assertEquals("Scanner", intent.getStringExtra("name"))
    assertEquals(4660, intent.getIntExtra("pid", 0))
    assertEquals(1234, intent.getIntExtra("vid", 0))
    assertEquals(2, intent.getIntExtra("type", 0))
    assertEquals(true, intent.getBooleanExtra("toast", false))
  }
}
