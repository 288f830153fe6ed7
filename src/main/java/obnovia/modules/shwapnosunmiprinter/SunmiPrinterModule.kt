/*
 * Exposes a Sunmi inner printer service to JavaScript as an Expo module named SunmiPrinter. On
 * create, the module binds the service through InnerPrinterManager. The callback stores the
 * connected service in the printer field and clears it on disconnect, and destroy unbinds and
 * clears it too. Most functions call the service through that field with a safe call, so before a
 * connection they do nothing and resolve with null; hasPrinter reports whether the field is set.
 * Base64 strings are decoded to bytes or scaled bitmaps first, and each call here that takes a
 * callback gets null.
 */
package obnovia.modules.shwapnosunmiprinter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log

import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SunmiPrinterModule : Module() {

    /**
     * Volatile so a service stored by the connection callback is seen by the async functions,
     * which may run on another thread.
     */
    @Volatile
    private var printer: SunmiPrinterService? = null

    // Set once bindService was called, whether or not the service has connected since.
    private var bound = false

    /**
     * The only writer of printer apart from unbind, so the service is available only between
     * onConnected and onDisconnected or destroy.
     */
    private val callback = object : InnerPrinterCallback() {
        override fun onConnected(service: SunmiPrinterService) {
            printer = service
            Log.i(TAG, "Printer service connected")
        }

        override fun onDisconnected() {
            printer = null
        }
    }

    override fun definition() = ModuleDefinition {
        Name("SunmiPrinter")

        // Binding completes asynchronously, so hasPrinter stays false until onConnected has run.
        OnCreate { bind() }
        OnDestroy { unbind() }

        // Status
        AsyncFunction("hasPrinter") { printer != null }
        AsyncFunction("printerInit") { printer?.printerInit(null) }
        AsyncFunction("printerSelfChecking") { printer?.printerSelfChecking(null) }
        AsyncFunction("getPrinterSerialNo") { printer?.printerSerialNo }
        AsyncFunction("getPrinterVersion") { printer?.printerVersion }
        AsyncFunction("getPrinterModal") { printer?.printerModal }
        // With no service connected, the value falls back to 0, so 80mm is reported.
        AsyncFunction("getPrinterPaper") {
            // Paper type 1 is reported for 58mm paper; anything else is treated as 80mm
            if ((printer?.getPrinterPaper() ?: 0) == 1) "58mm" else "80mm"
        }
        AsyncFunction("updatePrinterState") { printer?.updatePrinterState() }
        AsyncFunction("getServiceVersion") { printer?.serviceVersion }
        AsyncFunction("getPrintedLength") { printer?.getPrintedLength(null) }
        AsyncFunction("getDrawerStatus") { printer?.drawerStatus }

        // Raw printer data (base64 encoded)
        AsyncFunction("sendRAWData") { base64: String ->
            printer?.sendRAWData(Base64.decode(base64, Base64.DEFAULT), null)
        }

        // Text formatting
        AsyncFunction("setFontName") { typeface: String -> printer?.setFontName(typeface, null) }
        // Unlike the neighbouring setters, this service call takes no callback argument.
        AsyncFunction("setPrinterStyle") { key: Int, value: Int -> printer?.setPrinterStyle(key, value) }
        AsyncFunction("setAlignment") { alignment: Int -> printer?.setAlignment(alignment, null) }
        AsyncFunction("setFontSize") { fontSize: Float -> printer?.setFontSize(fontSize, null) }
        // Bold is set by sending the bytes from ESCUtil as raw data rather than through a style
        // call.
        AsyncFunction("setFontWeight") { bold: Boolean ->
            printer?.sendRAWData(if (bold) ESCUtil.boldOn() else ESCUtil.boldOff(), null)
        }

        // Text
        AsyncFunction("printerText") { text: String -> printer?.printText(text, null) }
        AsyncFunction("printTextWithFont") { text: String, typeface: String, fontSize: Float ->
            printer?.printTextWithFont(text, typeface, fontSize, null)
        }
        AsyncFunction("printOriginalText") { text: String -> printer?.printOriginalText(text, null) }
        // The three lists become arrays, and entries at the same index describe one column, so the
        // lists are expected to be the same length.
        AsyncFunction("printColumnsText") { colsText: List<String>, colsWidth: List<Int>, colsAlign: List<Int> ->
            printer?.printColumnsText(colsText.toTypedArray(), colsWidth.toIntArray(), colsAlign.toIntArray(), null)
        }
        AsyncFunction("printColumnsString") { colsText: List<String>, colsWidth: List<Int>, colsAlign: List<Int> ->
            printer?.printColumnsString(colsText.toTypedArray(), colsWidth.toIntArray(), colsAlign.toIntArray(), null)
        }

        // Bitmap (base64 encoded)
        AsyncFunction("printBitmap") { base64: String, printWidth: Int ->
            printer?.printBitmap(decodeBitmap(base64, printWidth), null)
        }
        // Same decoding and scaling as printBitmap, with the alignment passed straight to
        // printBitmapCustom.
        AsyncFunction("printBitmapBase64Custom") { base64: String, printWidth: Int, align: Int ->
            printer?.printBitmapCustom(decodeBitmap(base64, printWidth), align, null)
        }

        // Barcode / QR / 2D
        AsyncFunction("printBarCode") { data: String, symbology: Int, height: Int, width: Int, textPos: Int ->
            printer?.printBarCode(data, symbology, height, width, textPos, null)
        }
        AsyncFunction("printQRCode") { data: String, modulesize: Int, errorlevel: Int ->
            printer?.printQRCode(data, modulesize, errorlevel, null)
        }
        AsyncFunction("print2DCode") { data: String, type: Int, size: Int, errorlevel: Int ->
            printer?.print2DCode(data, type, size, errorlevel, null)
        }

        // Buffered printing
        AsyncFunction("enterPrinterBuffer") { clear: Boolean -> printer?.enterPrinterBuffer(clear) }
        AsyncFunction("exitPrinterBuffer") { commit: Boolean -> printer?.exitPrinterBuffer(commit) }
        AsyncFunction("commitPrinterBuffer") { printer?.commitPrinterBuffer() }
        AsyncFunction("commitPrinterBufferWithCallbacka") { printer?.commitPrinterBufferWithCallback(null) }

        // Paper / cash drawer
        AsyncFunction("lineWrap") { n: Int -> printer?.lineWrap(n, null) }
        AsyncFunction("cutPaper") { printer?.cutPaper(null) }
        AsyncFunction("openDrawer") { printer?.openDrawer(null) }

    }

    private fun bind() {
        // Without a React context nothing is bound and bound stays false.
        val context = appContext.reactContext ?: return
        try {
            InnerPrinterManager.getInstance().bindService(context, callback)
            // Set only after bindService returns without throwing.
            bound = true
        } catch (e: Exception) {
            Log.w(TAG, "Could not bind printer service", e)
        }
    }

    private fun unbind() {
        val context = appContext.reactContext ?: return
        // If bindService was never called, nothing is unbound.
        if (!bound) return
        try {
            InnerPrinterManager.getInstance().unBindService(context, callback)
        } catch (e: Exception) {
            Log.w(TAG, "Could not unbind printer service", e)
        }
        // Cleared whether or not unbinding succeeded, so later calls resolve with null.
        printer = null
    }

    private fun decodeBitmap(encoded: String, printWidth: Int): Bitmap {
        // Strips a data URL prefix up to the first comma; a string with no comma is decoded whole.
        val raw = encoded.substringAfter(",")
        val bytes = Base64.decode(raw, Base64.DEFAULT)
        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // Keeps the aspect ratio by multiplying before the integer division; a 400x300 image at
        // printWidth 384 gives 300*384/400 = 288. A very wide image that would round to 0 gets
        // height 1.
        val height = (source.height * printWidth / source.width).coerceAtLeast(1)
        // Filtering is off, so pixels are sampled without smoothing when resized.
        return Bitmap.createScaledBitmap(source, printWidth, height, false)
    }

    private companion object {
        const val TAG = "SunmiPrinter"
    }
}
