// Stand-in for the React Native bridge (part of the host, which can't run here): maps handed
// from native code to JavaScript.
package com.facebook.react.bridge

/**
 * Unlike React Native's WritableMap, this one has only string and double puts.
 */
interface WritableMap {
  fun putString(key: String, value: String?)

  fun putDouble(key: String, value: Double)

  /** What the JavaScript side receives: the map's entries as plain values. */
  fun toHashMap(): HashMap<String, Any?>
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = object : WritableMap {
    private val values = HashMap<String, Any?>()

    override fun putString(key: String, value: String?) {
      values[key] = value
    }

    override fun putDouble(key: String, value: Double) {
      values[key] = value
    }

    override fun toHashMap() = HashMap(values)

    override fun toString() = values.toString()
  }
}
