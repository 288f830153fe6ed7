// Stand-in for the Expo modules runtime (the host that loads the modules; it can't run here):
// the base class of a module. The host sets appContext, then reads definition().
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /**
   * Public and settable here, while Expo's modules can only read it.
   */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}
