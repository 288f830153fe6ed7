/*
 * Returns ESC/POS command byte sequences; each call builds a fresh array, so callers may modify
 * it.
 */
package obnovia.modules.shwapnosunmiprinter

/**
 * ESC/POS command bytes.
 */
object ESCUtil {
    private const val ESC = 0x1B.toByte()

    fun boldOn(): ByteArray = byteArrayOf(ESC, 'E'.code.toByte(), 15)

    /**
     * Same ESC E command as boldOn, differing only in the final parameter byte, 0.
     */
    fun boldOff(): ByteArray = byteArrayOf(ESC, 'E'.code.toByte(), 0)
}
