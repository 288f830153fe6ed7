// Stand-in for the printer device library (no registry serves it; the printer is a device):
// binding connects the callback to the attached printer, a StandInPrinter unless the host
// detaches it (attached = null), in which case binding connects nothing.
package com.sunmi.peripheral.printer

import android.content.Context

class InnerPrinterManager private constructor() {
  var attached: SunmiPrinterService? = StandInPrinter()
  private val bound = mutableSetOf<InnerPrinterCallback>()

  val boundCount: Int
    @Synchronized get() = bound.size

  @Synchronized
  fun bindService(context: Context, callback: InnerPrinterCallback): Boolean {
    val printer = attached ?: return false
    bound += callback
    // Connects at once, inside bindService, whereas the Sunmi library connects later through an
    // Android service connection.
    callback.onConnected(printer)
    return true
  }

  @Synchronized
  fun unBindService(context: Context, callback: InnerPrinterCallback) {
    bound -= callback
  }

  companion object {
    private val instance = InnerPrinterManager()

    @JvmStatic
    fun getInstance() = instance
  }
}
