/*
 * Drives MainActivity under Robolectric and checks each of its four list tools. Each test taps
 * rows, presses dialog buttons, then reads logs, toasts and the files the device's commands leave
 * under target/device. Before each test, launch deletes that directory and closes the su console
 * so no device state carries over. refuseRoot removes the root file mid-test to exercise each
 * failure path. The companion installs a default uncaught-exception handler once, before any
 * application exists, so the crash test can see what the app forwards.
 */
package com.ralvato.toolkit

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper.getMainLooper
import android.preference.Preference
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.widget.ListView
import android.widget.TextView
import com.jaredrummler.android.shell.Shell
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast as toast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ToolKitTest {
    private lateinit var activity: MainActivity
    private val list get() = activity.findViewById<ListView>(android.R.id.list)!!
    /**
     * Read fresh on every use, so after a second tap it refers to the newer dialog rather than the
     * first one.
     */
    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    @Before
    fun launch() {
        resetDevice()
        // Closing the console makes the next su call open a new session against the reset device
        // instead of reusing one from the previous test.
        Shell.SU.closeConsole()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Leaves a fresh device for the start. */
    @After
    fun resetDevice() { File("target/device").deleteRecursively() }

    private fun tap(position: Int) = list.performItemClick(null, position, 0)
    /**
     * Idling the main looper runs whatever the click posted before the test asserts.
     */
    private fun press(button: Int) = dialog.getButton(button).performClick().also { shadowOf(getMainLooper()).idle() }
    /**
     * A missing file reads as "", so asserting "" means the command never wrote it.
     */
    private fun device(name: String) = File("target/device/$name").let { if(it.exists()) it.readText() else "" }
    private fun logged(text: String) = ShadowLog.getLogs().any { text in it.msg }
    /**
     * The console is closed too, so the refusal takes effect on the next su call rather than after
     * a cached session.
     */
    private fun refuseRoot() { File("target/device/root").delete(); Shell.SU.closeConsole() }

    @Test
    fun launchListsTheFourTools() {
        assertSame(RuntimeEnvironment.getApplication(), ToolKitApplication.appContext)
        assertEquals(listOf("Exit", "Restart Android", "ADB over TCP", "System UI visibility"),
            (0..3).map { (list.adapter.getItem(it) as Preference).title })
    }

    @Test
    fun resumeLogsInstalledPackages() = assertTrue(logged("package:/system/app/com.android.systemui.apk"))

    @Test
    fun exitFinishes() {
        tap(0)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun restartConfirmedRestartsAndroid() {
        tap(1)
        assertEquals("Restart Android now?", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        press(BUTTON_POSITIVE)
        assertEquals("\n", device("restarts"))
    }

    @Test
    fun restartCancelledOrRefused() {
        tap(1)
        // Kept because the dialog getter would return the second dialog, and the second tap must
        // have dismissed this one.
        val first = dialog
        tap(1)
        assertFalse(first.isShowing)
        press(BUTTON_NEGATIVE)
        assertFalse(dialog.isShowing)
        refuseRoot()
        tap(1)
        press(BUTTON_POSITIVE)
        // With root refused, the confirmed restart is only logged as a failure and never writes a
        // restart.
        assertTrue(logged("Restart Android Failure"))
        assertEquals("", device("restarts"))
    }

    @Test
    fun tcpDebugging() {
        tap(2)
        assertEquals("5555\n", device("service.adb.tcp.port"))
        assertTrue("stop adbd\nstart adbd\n" in device("history"))
        assertEquals("Success", toast())
        refuseRoot()
        tap(2)
        assertEquals("Failed", toast())
    }

    @Test
    fun systemUIShownThenRestartedAfterTenSeconds() {
        tap(3)
        assertEquals(listOf("Show", "Hide"), (0..1).map { dialog.listView.adapter.getItem(it) })
        dialog.listView.performItemClick(null, 0, 0)
        assertEquals("Package com.android.systemui new state: enabled", toast())
        press(BUTTON_POSITIVE)
        // No restart after nine seconds but one after the tenth pins the delay between 9 and 10
        // seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertEquals("", device("restarts"))
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("\n", device("restarts"))
    }

    @Test
    fun systemUIHiddenOrRefused() {
        tap(3)
        dialog.listView.performItemClick(null, 1, 0)
        assertEquals("disabled\n", device("packages/com.android.systemui"))
        refuseRoot()
        tap(3)
        dialog.listView.performItemClick(null, 0, 0)
        // When root is refused, no toast text is shown and the package keeps the disabled state
        // from the first choice.
        assertEquals("", toast())
        assertEquals("disabled\n", device("packages/com.android.systemui"))
    }

    @Test
    fun crashIsLoggedAndForwarded() {
        val crash = RuntimeException()
        // join waits for the thread to die, so the handler has already run when the asserts
        // follow.
        Thread { throw crash }.apply { start(); join() }
        assertTrue(logged("CRASH LOG"))
        assertSame(crash, forwarded)
    }

    @Test
    fun preferenceChangeIsLogged() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("x", true).commit()
        assertTrue(logged("onSharedPreferenceChanged"))
    }

    @Test
    fun deviceRooted() {
        assertTrue(RootTools.isDeviceRooted())
        refuseRoot()
        assertFalse(RootTools.isDeviceRooted())
    }

    companion object {
        /**
         * Set only by the handler below and compared by identity with the thrown exception.
         */
        var forwarded: Throwable? = null

        /** Runs before Robolectric creates the tests' applications: the handler they forward to. */
        @BeforeClass @JvmStatic
        fun handler() = Thread.setDefaultUncaughtExceptionHandler { _, e -> forwarded = e }
    }
}
