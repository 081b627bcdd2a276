// Stand-in for the RootTools library, which no registry here serves: only the two members the app
// calls, written from its callers and run through the device's su by android-shell.
package com.stericson.RootTools

import com.jaredrummler.android.shell.Shell

object RootTools {
    /** Whether the device's su grants root. */
    @JvmStatic
    fun isRootAvailable() = Shell.SU.available()

    /** Asks the device, through su, to stop and start Android; throws when that fails. */
    @JvmStatic
    fun restartAndroid() {
        val result = Shell.SU.run("stop", "start")
        if(!result.isSuccessful) throw Exception("Restart failed (${result.exitCode}) ${result.getStderr()}")
    }
}
