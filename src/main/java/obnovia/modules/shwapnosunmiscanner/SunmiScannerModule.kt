/*
 * Exposes a barcode scanner to JavaScript as an Expo module. startScan registers a broadcast
 * receiver that forwards each scan as a ScanDataReceived event, and the other functions send
 * settings as broadcast intents. The receiver field is the only shared state. register and
 * unregister are synchronized and return early when there is nothing to do, so repeated starts or
 * stops have no extra effect. Every broadcast goes through the React context, so calls made while
 * it is null are silently dropped.
 */
package obnovia.modules.shwapnosunmiscanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.Locale

class SunmiScannerModule : Module() {
  private companion object {
    const val TAG = "SunmiScanner"
    const val ACTION_DATA_RECEIVED = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED"
    const val ACTION_SETTING_CMD = "com.sunmi.scanner.Setting_cmd"
    const val ACTION_DEVICE_SETTING = "com.sunmi.scanner.ACTION_BAR_DEVICES_SETTING"
  }

  /**
   * Read on every use rather than cached, so a null context at call time turns that call into a
   * no-op.
   */
  private val context: Context?
    get() = appContext.reactContext

  /**
   * Non-null exactly while a receiver is registered, which is what prevents double registration.
   */
  private var receiver: BroadcastReceiver? = null

  override fun definition() = ModuleDefinition {
    Name("SunmiScanner")

    Function("startScan") {
      register()
    }

    Function("stopScan") {
      unregister()
      sendCommand("#SCNTRG0")
    }

    Function("resetScan") {
      sendCommand("#SCNTRG0")
    }

    // Matching ignores case, so "Sense" and "SENSE" select the same command, and unknown modes
    // only log a warning.
    Function("setTriggerMode") { mode: String ->
      when (mode.lowercase(Locale.ROOT)) {
        "sense" -> sendCommand("@SCNMOD2")
        "trigger" -> sendCommand("@SCNMOD0")
        else -> Log.w(TAG, "Invalid mode: $mode")
      }
    }

    Function("setupBroadcastMode") { name: String, pid: Int, vid: Int, type: Int, toast: Boolean ->
      context?.sendBroadcast(
        Intent(ACTION_DEVICE_SETTING)
          .putExtra("name", name)
          .putExtra("pid", pid)
          .putExtra("vid", vid)
          .putExtra("type", type)
          .putExtra("toast", toast)
      )
    }

    OnDestroy {
      unregister()
    }
  }

  @Synchronized
  private fun register() {
    // Without this check a second startScan would register another receiver and each scan would be
    // emitted twice.
    if (receiver != null) return
    val currentContext = context ?: return

    val callback = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        val code = intent.getStringExtra("data")
        if (!code.isNullOrEmpty()) emitScan(code)
      }
    }

    // Exported so that broadcasts sent by other apps can reach this receiver.
    ContextCompat.registerReceiver(
      currentContext,
      callback,
      IntentFilter(ACTION_DATA_RECEIVED),
      ContextCompat.RECEIVER_EXPORTED
    )
    receiver = callback
    Log.i(TAG, "Scan receiver registered")
  }

  @Synchronized
  private fun unregister() {
    val callback = receiver ?: return
    // Cleared before unregistering, so a later startScan can register again even if the platform
    // rejects this unregister.
    receiver = null

    try {
      context?.unregisterReceiver(callback)
    } catch (error: IllegalArgumentException) {
      Log.w(TAG, "Receiver was not registered", error)
    }
  }

  private fun emitScan(code: String) {
    Log.d(TAG, "Scan data received")

    val payload = Arguments.createMap().apply {
      putString("code", code)
      // The bridge map has no long setter, and millisecond timestamps fit exactly in a double.
      putDouble("timestamp", System.currentTimeMillis().toDouble())
    }

    (context as? ReactContext)
      ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      ?.emit("ScanDataReceived", payload)
  }

  private fun sendCommand(command: String) {
    val payload = "$command;".toByteArray(Charsets.US_ASCII)
    // Trailing checksum byte: two's complement of the unsigned byte sum
    var checksum = 0
    // Example: bytes summing to 499 (0x1F3) give (-499) and 0xFF = 13, so the sum plus the
    // checksum is 512, which is 0 modulo 256.
    for (value in payload) {
      checksum += value.toInt() and 0xFF
    }
    checksum = (-checksum) and 0xFF

    // The checksum byte goes after the semicolon terminator, so cmd_data is one byte longer than
    // the encoded command text.
    context?.sendBroadcast(
      Intent(ACTION_SETTING_CMD)
        .putExtra("cmd_data", payload + checksum.toByte())
    )
  }
}
