/*
 * Sets up process-wide state at startup: multidex on old Android versions, the logger, a shared
 * context for toasts, and a crash handler that logs the crash before passing it on.
 */
package com.ralvato.toolkit

import android.app.Application
import android.content.Context
import android.os.Build
import android.support.multidex.MultiDex
import android.widget.Toast

import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger

class ToolKitApplication : Application(), Thread.UncaughtExceptionHandler {
    /**
     * Read while the object is built, before onCreate installs this class, so it holds the earlier
     * handler.
     */
    private val uncaughtExceptionHandler =  Thread.getDefaultUncaughtExceptionHandler()

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MultiDex.install(this)
        }
    }

    override fun onCreate() {
        super.onCreate()

        appContext = applicationContext

        Logger.addLogAdapter(AndroidLogAdapter())

        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread?, e: Throwable?) {
        Logger.e(e, "CRASH LOG")

        // Passing the crash on lets the earlier handler finish it as it would without this class.
        uncaughtExceptionHandler.uncaughtException(t, e)
    }

    companion object {
        @JvmStatic
        lateinit var appContext: Context

        /**
         * onCreate must set appContext first. An earlier call throws, because the property is
         * lateinit.
         */
        fun toast(message: String) {
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show()
        }
    }
}
