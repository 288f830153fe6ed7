// Stand-in for the printer device library (no registry serves it; the printer is a device):
// told when a bound printer service connects or goes away.
package com.sunmi.peripheral.printer

abstract class InnerPrinterCallback {
  abstract fun onConnected(service: SunmiPrinterService)

  abstract fun onDisconnected()
}
