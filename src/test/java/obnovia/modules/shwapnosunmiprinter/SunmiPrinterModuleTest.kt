/*
 * Tests the printer module against StandInPrinter, whose record lists each call the module makes.
 * createModule sets the printer attached in the shared InnerPrinterManager, then runs the module's
 * create step, which binds to that printer. It also keeps the definition so that @After can
 * destroy it and unbind. Each test calls JavaScript functions and compares either the record with
 * the expected printer calls or the return values of status calls.
 */
package obnovia.modules.shwapnosunmiprinter

import com.facebook.react.bridge.ReactContext
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.StandInPrinter
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SunmiPrinterModuleTest {
  private val created = mutableListOf<ModuleDefinitionData>()
  /**
   * A paper type of 1 is what getPrinterPaper turns into "58mm"; a printer with type 2 gives
   * "80mm".
   */
  private val printer = StandInPrinter(serialNo = "SN-42", version = "2.1", model = "T2 mini", paperType = 1)

  /** Creates the module as the host does: app context set, OnCreate run. */
  private fun createModule(attached: StandInPrinter?) = SunmiPrinterModule()
    .apply { appContext = AppContext(ReactContext(RuntimeEnvironment.getApplication())) }
    .definition()
    .also {
      // InnerPrinterManager is a single shared instance, and binding reads attached only during
      // create, so attached must be set first; the value stays in place for later modules.
      InnerPrinterManager.getInstance().attached = attached
      it.create()
      created += it
    }

  /**
   * The module is built during construction, so every test starts with it already bound to
   * printer.
   */
  private val js = createModule(printer)

  @After
  fun destroyModules() = created.forEach { it.destroy() }

  private fun printed(vararg calls: Pair<String, List<Any?>>): List<String> {
    calls.forEach { (name, args) -> js.call(name, *args.toTypedArray()) }
    // Returns the whole record, including calls made earlier in the same test; status getters are
    // never recorded.
    return printer.record
  }

  @Test
  fun connectsOnCreateAndUnbindsOnDestroy() {
    assertEquals(true, js.call("hasPrinter"))
    assertEquals(1, InnerPrinterManager.getInstance().boundCount)
    // Destroying the module unbinds it: hasPrinter turns false and the manager holds no callback.
    js.destroy()
    assertEquals(false, js.call("hasPrinter"))
    assertEquals(0, InnerPrinterManager.getInstance().boundCount)

    val withoutPrinter = createModule(attached = null)
    assertEquals(false, withoutPrinter.call("hasPrinter"))
    // With nothing attached, print calls and getters give null instead of reaching a printer.
    assertNull(withoutPrinter.call("printerText", "Total: 12.50"))
    assertNull(withoutPrinter.call("getPrinterSerialNo"))
  }

  @Test
  fun statusCallsAnswerWhatThePrinterReports() {
    assertEquals("SN-42", js.call("getPrinterSerialNo"))
    assertEquals("2.1", js.call("getPrinterVersion"))
    assertEquals("T2 mini", js.call("getPrinterModal"))
    assertEquals("58mm", js.call("getPrinterPaper"))
    assertEquals(1, js.call("updatePrinterState"))
    assertEquals("1.0.0", js.call("getServiceVersion"))
    assertEquals(0, js.call("getDrawerStatus"))
    assertEquals(
      listOf("printerInit", "printerSelfChecking", "getPrintedLength"),
      printed("printerInit" to listOf(), "printerSelfChecking" to listOf(), "getPrintedLength" to listOf())
    )
    // A second module binds to its own printer, which reports paper type 2.
    assertEquals("80mm", createModule(StandInPrinter(paperType = 2)).call("getPrinterPaper"))
  }

  @Test
  fun textStyleCallsPassTheirValuesAndBoldIsSentRaw() {
    // setFontWeight has no printer call of its own: both true and false reach the printer through
    // sendRAWData, as three bytes each.
    assertEquals(
      listOf(
        "sendRAWData 1B 45 0F",
        "sendRAWData 1B 45 00",
        "setFontName Roboto",
        "setPrinterStyle 1000 2",
        "setAlignment 1",
        "setFontSize 24.0",
      ),
      printed(
        "setFontWeight" to listOf(true),
        "setFontWeight" to listOf(false),
        "setFontName" to listOf("Roboto"),
        "setPrinterStyle" to listOf(1000, 2),
        "setAlignment" to listOf(1),
        "setFontSize" to listOf(24f),
      )
    )
  }

  @Test
  fun textAndColumnsArePrinted() {
    // printerText reaches printText, and printTextWithFont is recorded as typeface, size, then
    // text. Column lists arrive as arrays and are recorded as lists: texts, then widths, then
    // alignments.
    assertEquals(
      listOf(
        "printText Total: 12.50\n",
        "printTextWithFont Roboto 30.0 Thank you",
        "printOriginalText ১২৩",
        "printColumnsText [Milk, 2.00] [20, 12] [0, 2]",
        "printColumnsString [Bread, 1.50] [2, 1] [0, 2]",
      ),
      printed(
        "printerText" to listOf("Total: 12.50\n"),
        "printTextWithFont" to listOf("Thank you", "Roboto", 30f),
        "printOriginalText" to listOf("১২৩"),
        "printColumnsText" to listOf(listOf("Milk", "2.00"), listOf(20, 12), listOf(0, 2)),
        "printColumnsString" to listOf(listOf("Bread", "1.50"), listOf(2, 1), listOf(0, 2)),
      )
    )
  }

  @Test
  fun rawDataIsDecodedFromBase64() {
    // The JavaScript side passes base64 text, and the printer receives the decoded bytes.
    assertEquals(listOf("sendRAWData 1D 56 42 00"), printed("sendRAWData" to listOf("HVZCAA==")))
  }

  @Test
  fun imagesAreScaledToThePrintWidthKeepingTheirAspectRatio() {
    val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", it) }
    val base64 = Base64.getEncoder().encodeToString(png.toByteArray())
    // The height keeps the aspect ratio. A 400x200 image at width 384 gives 200 × 384 / 400 = 192,
    // and at width 200 it gives 100. A data: URL prefix is dropped before decoding, and the Custom
    // call passes its alignment on.
    assertEquals(
      listOf("printBitmap 384x192", "printBitmap 200x100", "printBitmap 384x192 align 1"),
      printed(
        "printBitmap" to listOf(base64, 384),
        "printBitmap" to listOf("data:image/png;base64,$base64", 200),
        "printBitmapBase64Custom" to listOf(base64, 384, 1),
      )
    )
  }

  @Test
  fun codesPassTheirDataAndSettings() {
    // The arguments keep their order: data first, then symbology, height, width and text position
    // for bar codes.
    assertEquals(
      listOf(
        "printBarCode 4006381333931 symbology 8 height 162 width 2 text 2",
        "printQRCode https://example.test/r/1 size 8 error 1",
        "print2DCode PDF417 symbology 2 size 4 error 3",
      ),
      printed(
        "printBarCode" to listOf("4006381333931", 8, 162, 2, 2),
        "printQRCode" to listOf("https://example.test/r/1", 8, 1),
        "print2DCode" to listOf("PDF417", 2, 4, 3),
      )
    )
  }

  @Test
  fun bufferedPrintingReachesThePrinter() {
    // The JavaScript name commitPrinterBufferWithCallbacka is the one that reaches
    // commitPrinterBufferWithCallback.
    assertEquals(
      listOf("enterPrinterBuffer true", "exitPrinterBuffer false", "commitPrinterBuffer", "commitPrinterBufferWithCallback"),
      printed(
        "enterPrinterBuffer" to listOf(true),
        "exitPrinterBuffer" to listOf(false),
        "commitPrinterBuffer" to listOf(),
        "commitPrinterBufferWithCallbacka" to listOf(),
      )
    )
  }

  @Test
  fun paperAndDrawerCallsReachThePrinter() {
    assertEquals(
      listOf("lineWrap 3", "cutPaper", "openDrawer"),
      printed("lineWrap" to listOf(3), "cutPaper" to listOf(), "openDrawer" to listOf())
    )
  }
}
