// Stand-in for the React Native bridge (part of the host, which can't run here): the JavaScript
// module through which native code emits device events.
package com.facebook.react.modules.core

class DeviceEventManagerModule private constructor() {
  /**
   * Unlike React Native's, this emitter does not extend JavaScriptModule.
   */
  interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
