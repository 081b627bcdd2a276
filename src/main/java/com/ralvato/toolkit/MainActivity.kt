/*
 * Shows a settings screen whose items run root actions: exiting, restarting Android, network
 * debugging and showing or hiding the system UI. The fragment matches each clicked item's key
 * against string resources, hands the work to RootTools and reports results with
 * ToolKitApplication.toast. Changing system UI visibility is followed by a delayed restart prompt,
 * and at most one restart prompt stays open.
 */
package com.ralvato.toolkit

import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceScreen
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity

import com.orhanobut.logger.Logger

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // There is no layout file. The fragment fills the activity's root content view, and
        // replace swaps out any restored fragment after a recreate instead of adding a second one.
        fragmentManager.beginTransaction().replace(android.R.id.content, PrefsFragment()).commit()
    }

    class PrefsFragment : PreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Holds the last restart prompt so that a new prompt or the confirm button can dismiss it.
         * It is null until the first prompt is shown.
         */
        private var restartAndroidDialog: AlertDialog? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            addPreferencesFromResource(R.xml.preferences)
        }

        override fun onResume() {
            super.onResume()

            // Registered on every resume, so preference changes reach onSharedPreferenceChanged,
            // which only logs them.
            preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

            // Runs a superuser shell command each time the screen returns to the front, and only
            // writes the package list to the log.
            RootTools.logInstalledPackages()
        }

        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
            Logger.d("onSharedPreferenceChanged")
        }

        override fun onPreferenceTreeClick(preferenceScreen: PreferenceScreen?, preference: Preference?): Boolean {
            Logger.d("onPreferenceTreeClick")

            // A null preference or an unmatched key does nothing here, and the super call runs in
            // every case.
            when(preference?.key) {
                resources.getString(R.string.pref_exit) -> activity.finish()
                resources.getString(R.string.pref_restart_system) -> showRestartAndroidDialog()
                // The toast shows only the Success or Failed word, not the shell output.
                resources.getString(R.string.pref_tcp_debugging) -> ToolKitApplication.toast(RootTools.enableTCPDebugging())
                resources.getString(R.string.pref_systme_ui_visibility) -> showSetSystemUIVisibilityDialog()
            }

            return super.onPreferenceTreeClick(preferenceScreen, preference)
        }

        private fun showSetSystemUIVisibilityDialog() {
            val builder = AlertDialog.Builder(activity)

            // which is the tapped row of the array. Row 0 asks for a visible system UI, and any
            // other row asks for a hidden one.
            builder.setTitle(R.string.dialog_system_ui_visibility_title).setItems(R.array.string_array_system_ui_visibility) { dialogInterface, which ->
                ToolKitApplication.toast(RootTools.setSystemUIVisibility(which == 0))
                // After confirming, the restart runs 10000 ms later, which is 10 seconds.
                showRestartAndroidDialog(10000)
            }

            builder.create().show()
        }

        /**
         * Any earlier prompt is dismissed first, so restartAndroidDialog holds the only one. With
         * a null delay the restart is immediate. Otherwise it is posted to run after that many
         * milliseconds, so the click handler returns at once.
         */
        private fun showRestartAndroidDialog(delayRestartInterval: Long? = null) {
            restartAndroidDialog?.dismiss()

            val builder = AlertDialog.Builder(activity)

            builder.setMessage(R.string.dialog_restart_android_message)
            builder.setPositiveButton(R.string.dialog_confirm_button) { dialogInterface, which ->
                restartAndroidDialog?.dismiss()

                // The interval is captured from the enclosing call, so each prompt keeps the delay
                // it was built with.
                if(null != delayRestartInterval) {
                    Handler().postDelayed({ RootTools.restartAndroid() }, delayRestartInterval)
                } else {
                    RootTools.restartAndroid()
                }
            }
            builder.setNegativeButton(R.string.dialog_cancel_button, null)

            restartAndroidDialog = builder.create()
            restartAndroidDialog?.show()
        }
    }
}
