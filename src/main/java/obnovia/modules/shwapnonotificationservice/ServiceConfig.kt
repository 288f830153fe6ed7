/*
 * Keeps the notification service's connection settings and a separate last-seen marker in one
 * private SharedPreferences file. load gives back a config only when all three connection keys are
 * present. save and saveLastSeenAt use apply(), which writes to disk in the background but updates
 * the in-memory copy right away.
 */
package obnovia.modules.shwapnonotificationservice

import android.content.Context
import android.content.SharedPreferences

data class ServiceConfig(
  val socketUrl: String,
  val notificationsUrl: String,
  val token: String
) {
  companion object {
    private const val PREFS = "obnovia_notification_service"
    private const val KEY_SOCKET_URL = "socket_url"
    private const val KEY_NOTIFICATIONS_URL = "notifications_url"
    private const val KEY_TOKEN = "token"
    /**
     * Stored in the same file but outside the data class, so save never overwrites it and only
     * clear removes it.
     */
    private const val KEY_LAST_SEEN_AT = "last_seen_at"

    private fun prefs(context: Context): SharedPreferences =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(context: Context): ServiceConfig? {
      val prefs = prefs(context)
      // Any one missing key makes the whole load return null, for example after clear removes
      // socket_url.
      val socketUrl = prefs.getString(KEY_SOCKET_URL, null) ?: return null
      val notificationsUrl = prefs.getString(KEY_NOTIFICATIONS_URL, null) ?: return null
      val token = prefs.getString(KEY_TOKEN, null) ?: return null
      return ServiceConfig(socketUrl, notificationsUrl, token)
    }

    fun save(context: Context, config: ServiceConfig) {
      prefs(context).edit()
        .putString(KEY_SOCKET_URL, config.socketUrl)
        .putString(KEY_NOTIFICATIONS_URL, config.notificationsUrl)
        .putString(KEY_TOKEN, config.token)
        .apply()
    }

    fun clear(context: Context) {
      prefs(context).edit().clear().apply()
    }

    fun loadLastSeenAt(context: Context): String? {
      return prefs(context).getString(KEY_LAST_SEEN_AT, null)
    }

    /**
     * Stored as the raw string, with no parsing or ordering check against the earlier value.
     */
    fun saveLastSeenAt(context: Context, createdAt: String) {
      prefs(context).edit().putString(KEY_LAST_SEEN_AT, createdAt).apply()
    }
  }
}
