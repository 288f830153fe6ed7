// Stand-in for the React Native bridge (part of the host, which can't run here): the context the
// modules get, over the Android application. A device event emitted through it reaches the
// listeners that the JavaScript side (the host's side here) registered.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule

open class ReactContext(base: Context) : ContextWrapper(base) {
  private val listeners = java.util.concurrent.CopyOnWriteArrayList<(String, Any?) -> Unit>()

  private val deviceEventEmitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) = listeners.forEach { it(eventName, data) }
  }

  /** The JavaScript side's subscription to device events. */
  fun addDeviceEventListener(listener: (eventName: String, data: Any?) -> Unit) {
    listeners += listener
  }

  /**
   * Only RCTDeviceEventEmitter passes this cast, whereas React Native serves any JavaScript module
   * interface.
   */
  fun <T> getJSModule(type: Class<T>): T = type.cast(deviceEventEmitter)
}
