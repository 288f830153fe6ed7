// Stand-in for the host app's React Native activity (the launcher the notification taps open).
package com.obnovia.operations

import android.app.Activity

class MainActivity : Activity()
