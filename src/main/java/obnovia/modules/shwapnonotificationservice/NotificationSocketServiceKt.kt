@file:JvmName("NotificationSocketServiceKt")

package obnovia.modules.shwapnonotificationservice

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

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
