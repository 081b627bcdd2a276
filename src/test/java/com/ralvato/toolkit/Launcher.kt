package com.ralvato.toolkit

import android.preference.Preference
import android.widget.ListView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The start (`mvn -q test -Dtest=Launcher`), not a test: Robolectric creates ToolKitApplication,
 * then MainActivity, with the device stand-in on PATH. Prints the app's log and the screen's
 * titles.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val list = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<ListView>(android.R.id.list)!!
        for(i in 0 until list.adapter.count) println("Tool: " + (list.adapter.getItem(i) as Preference).title)
    }
}
