// Stand-in for the printer device library (no registry serves it; the printer is a device):
// the printer service the module calls. Results that the device reports through a callback are
// not delivered here, as the module passes none.
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;

/**
 * Callbacks are typed Object here, while the device library takes its own callback interface. Its
 * methods also declare RemoteException, which these do not.
 */
public interface SunmiPrinterService {
  void printerInit(Object callback);

  void printerSelfChecking(Object callback);

  String getPrinterSerialNo();

  String getPrinterVersion();

  String getPrinterModal();

  int getPrinterPaper();

  int updatePrinterState();

  String getServiceVersion();

  void getPrintedLength(Object callback);

  int getDrawerStatus();

  void sendRAWData(byte[] data, Object callback);

  void setFontName(String typeface, Object callback);

  void setPrinterStyle(int key, int value);

  void setAlignment(int alignment, Object callback);

  void setFontSize(float fontSize, Object callback);

  void printText(String text, Object callback);

  void printTextWithFont(String text, String typeface, float fontSize, Object callback);

  void printOriginalText(String text, Object callback);

  void printColumnsText(String[] colsText, int[] colsWidth, int[] colsAlign, Object callback);

  void printColumnsString(String[] colsText, int[] colsWidth, int[] colsAlign, Object callback);

  void printBitmap(Bitmap bitmap, Object callback);

  void printBitmapCustom(Bitmap bitmap, int type, Object callback);

  void printBarCode(String data, int symbology, int height, int width, int textPosition, Object callback);

  void printQRCode(String data, int moduleSize, int errorLevel, Object callback);

  void print2DCode(String data, int symbology, int moduleSize, int errorLevel, Object callback);

  void enterPrinterBuffer(boolean clean);

  void exitPrinterBuffer(boolean commit);

  void commitPrinterBuffer();

  void commitPrinterBufferWithCallback(Object callback);

  void lineWrap(int lines, Object callback);

  void cutPaper(Object callback);

  void openDrawer(Object callback);
}
