/*
 * Checks under Robolectric that the app's manifest and resources are in place: its package name,
 * the launcher icon, a raw "notification" sound found by name, and MainActivity as the activity
 * that launches the package.
 */
package com.obnovia.operations

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun manifestAndResourcesAreLoaded() {
    assertEquals("com.obnovia.operations", app.packageName)
    assertEquals(R.mipmap.ic_launcher, app.applicationInfo.icon)
    assertEquals(R.raw.notification, app.resources.getIdentifier("notification", "raw", app.packageName))
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
    assertEquals(MainActivity::class.java.name, launch?.component?.className)
  }
}
