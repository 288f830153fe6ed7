package obnovia.modules.shwapnosunmiprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Supplies the runtime type of an Int function argument.
object SunmiPrinterModuleIntType56 : () -> KType {
  /**
   * Returns the non-nullable Int type, so a null argument does not match it.
   */
  override fun invoke() = typeOf<Int>()
}
