// Stand-in for the Expo modules runtime (the host that loads the modules; it can't run here):
// the app context the host hands to each module.
package expo.modules.kotlin

import android.content.Context

/**
 * The context is a plain constructor value here, while Expo holds it weakly, so its reactContext
 * can turn null.
 */
class AppContext(val reactContext: Context?)
