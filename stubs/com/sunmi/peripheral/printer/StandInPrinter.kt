// Stand-in for the printer device (it can't be attached here): keeps, in order, a readable
// record of each call it gets with its arguments, and reports its own identity and paper type.
package com.sunmi.peripheral.printer

import android.graphics.Bitmap

/**
 * Every callback argument is ignored here and nothing is reported back, whereas the Sunmi printer
 * service answers through the callback it is given.
 */
class StandInPrinter(
  private val serialNo: String = "STANDIN-0001",
  private val version: String = "1.0.0",
  private val model: String = "Stand-in receipt printer",
  private val paperType: Int = 2,
  private val serviceVersion: String = "1.0.0",
  private val printerState: Int = 1,
  private val drawerStatus: Int = 0,
) : SunmiPrinterService {
  private val calls = mutableListOf<String>()

  /** The calls received so far, oldest first. */
  val record: List<String>
    @Synchronized get() = calls.toList()

  @Synchronized
  private fun log(vararg parts: Any?) {
    calls += parts.joinToString(" ")
  }

  override fun printerInit(callback: Any?) = log("printerInit")

  override fun printerSelfChecking(callback: Any?) = log("printerSelfChecking")

  override fun getPrinterSerialNo() = serialNo

  override fun getPrinterVersion() = version

  override fun getPrinterModal() = model

  override fun getPrinterPaper() = paperType

  override fun updatePrinterState() = printerState

  override fun getServiceVersion() = serviceVersion

  /**
   * This only records the call, whereas the Sunmi service reports the printed length through the
   * callback.
   */
  override fun getPrintedLength(callback: Any?) = log("getPrintedLength")

  override fun getDrawerStatus() = drawerStatus

  override fun sendRAWData(data: ByteArray, callback: Any?) =
    log("sendRAWData", data.joinToString(" ") { "%02X".format(it) })

  override fun setFontName(typeface: String, callback: Any?) = log("setFontName", typeface)

  override fun setPrinterStyle(key: Int, value: Int) = log("setPrinterStyle", key, value)

  override fun setAlignment(alignment: Int, callback: Any?) = log("setAlignment", alignment)

  override fun setFontSize(fontSize: Float, callback: Any?) = log("setFontSize", fontSize)

  override fun printText(text: String, callback: Any?) = log("printText", text)

  override fun printTextWithFont(text: String, typeface: String, fontSize: Float, callback: Any?) =
    log("printTextWithFont", typeface, fontSize, text)

  override fun printOriginalText(text: String, callback: Any?) = log("printOriginalText", text)

  override fun printColumnsText(colsText: Array<String>, colsWidth: IntArray, colsAlign: IntArray, callback: Any?) =
    log("printColumnsText", colsText.toList(), colsWidth.toList(), colsAlign.toList())

  override fun printColumnsString(colsText: Array<String>, colsWidth: IntArray, colsAlign: IntArray, callback: Any?) =
    log("printColumnsString", colsText.toList(), colsWidth.toList(), colsAlign.toList())

  override fun printBitmap(bitmap: Bitmap, callback: Any?) = log("printBitmap", "${bitmap.width}x${bitmap.height}")

  override fun printBitmapCustom(bitmap: Bitmap, type: Int, callback: Any?) =
    log("printBitmap", "${bitmap.width}x${bitmap.height}", "align", type)

  override fun printBarCode(data: String, symbology: Int, height: Int, width: Int, textPosition: Int, callback: Any?) =
    log("printBarCode", data, "symbology", symbology, "height", height, "width", width, "text", textPosition)

  override fun printQRCode(data: String, moduleSize: Int, errorLevel: Int, callback: Any?) =
    log("printQRCode", data, "size", moduleSize, "error", errorLevel)

  override fun print2DCode(data: String, symbology: Int, moduleSize: Int, errorLevel: Int, callback: Any?) =
    log("print2DCode", data, "symbology", symbology, "size", moduleSize, "error", errorLevel)

  override fun enterPrinterBuffer(clean: Boolean) = log("enterPrinterBuffer", clean)

  override fun exitPrinterBuffer(commit: Boolean) = log("exitPrinterBuffer", commit)

  override fun commitPrinterBuffer() = log("commitPrinterBuffer")

  override fun commitPrinterBufferWithCallback(callback: Any?) = log("commitPrinterBufferWithCallback")

  override fun lineWrap(lines: Int, callback: Any?) = log("lineWrap", lines)

  override fun cutPaper(callback: Any?) = log("cutPaper")

  override fun openDrawer(callback: Any?) = log("openDrawer")
}
