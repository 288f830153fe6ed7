/*
 * Lets JavaScript start and stop a background notification socket service and check or request the
 * app's battery-optimization exemption. Both start and stop update the stored ServiceConfig first
 * and then signal the service, so the stored settings are already in place when the service is
 * started or stopped.
 */
package obnovia.modules.shwapnonotificationservice

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ObnoviaNotificationServiceModule : Module() {
  /**
   * Re-read from appContext on every access; throws IllegalStateException when no React context is
   * attached.
   */
  private val context: Context
    get() = checkNotNull(appContext.reactContext) { "Context not available" }

  override fun definition() = ModuleDefinition {
    Name("ObnoviaNotificationService")

    Function("start") { socketUrl: String, notificationsUrl: String, token: String ->
      ServiceConfig.save(context, ServiceConfig(socketUrl, notificationsUrl, token))
      NotificationSocketService.start(context)
    }

    Function("stop") {
      // Wipes the whole preferences file, including the last-seen marker, not only the three
      // connection keys.
      ServiceConfig.clear(context)
      NotificationSocketService.stop(context)
    }

    Function("isIgnoringBatteryOptimizations") {
      val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      return@Function powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    Function("requestIgnoreBatteryOptimizations") {
      // The React context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required to start the
      // system settings screen from it.
      val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        .setData(Uri.parse("package:${context.packageName}"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
    }
  }
}
