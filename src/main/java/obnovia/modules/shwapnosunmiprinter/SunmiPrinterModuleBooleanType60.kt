package obnovia.modules.shwapnosunmiprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Supplies the runtime type of a Boolean function argument.
object SunmiPrinterModuleBooleanType60 : () -> KType {
  /**
   * Returns the non-nullable Boolean type, so a null argument does not match it.
   */
  override fun invoke() = typeOf<Boolean>()
}
