package obnovia.modules.shwapnosunmiprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Supplies the runtime type of an Int function argument.
object SunmiPrinterModuleIntType7 : () -> KType {
  /**
   * Returns the non-nullable Int type; isMarkedNullable is false here.
   */
  override fun invoke() = typeOf<Int>()
}
