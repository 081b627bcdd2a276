/*
 * Runs root-level device operations through static calls. Each one uses superuser shell commands
 * or the RootTools library, and turns the outcome into a log entry or a short string for the
 * caller to show.
 */
package com.ralvato.toolkit

import android.os.Build

import com.jaredrummler.android.shell.Shell
import com.orhanobut.logger.Logger

class RootTools {
    companion object {
        fun isDeviceRooted() = com.stericson.RootTools.RootTools.isRootAvailable()

        fun restartAndroid() {
            // A failed restart is logged instead of thrown, so the dialog's click handler keeps
            // running.
            try {
                com.stericson.RootTools.RootTools.restartAndroid()
            } catch(e: Exception) {
                Logger.e("Restart Android Failure", e)
            }
        }

        fun enableTCPDebugging(): String {
            // Runs three commands in one superuser call: it sets the adb TCP port property, then
            // stops and starts adbd so the daemon picks up port 5555.
            val result = Shell.SU.run("setprop service.adb.tcp.port 5555", "stop adbd", "start adbd")

            Logger.d(if(result.isSuccessful) result.stdout else result.stderr)

            // Callers get only a status word, and the full output goes to the log.
            return if(result.isSuccessful) "Success" else "Failed"
        }

        fun setSystemUIVisibility(visible: Boolean): String {
            var command = ""

            // On Lollipop and later, the whole system UI package is enabled or disabled through
            // the package manager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                command = "pm ${if (visible) "enable" else "disable"} com.android.systemui"
            } else {
                // Before Lollipop the system UI is started as a service or stopped through the activity manager
                if (visible) {
                    command = "am startservice -n com.android.systemui/.SystemUIService"
                } else {
                    command = "service call activity 42 s16 com.android.systemui"
                }
            }

            val result = Shell.SU.run(command)

            // Returns the raw stdout on success or stderr on failure, so the toast shows shell
            // text.
            return if(result.isSuccessful) result.getStdout() else result.getStderr()
        }

        fun logInstalledPackages() {
            val result = Shell.SU.run("pm list packages -f")
            Logger.d(if(result.isSuccessful) result.stdout else result.stderr)
        }
    }
}
