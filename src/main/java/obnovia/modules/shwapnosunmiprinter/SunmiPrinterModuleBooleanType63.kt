package obnovia.modules.shwapnosunmiprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Supplies the runtime type of a Boolean function argument.
object SunmiPrinterModuleBooleanType63 : () -> KType {
  /**
   * Returns the non-nullable Boolean type; isMarkedNullable is false here.
   */
  override fun invoke() = typeOf<Boolean>()
}
