/*
 * Shows the app's settings screen: six preference views bound through BSVAdapter to one private
 * SharedPreferences file, plus two status rows, one for the companion scanning app and one for
 * whether this keyboard is enabled. The preferences file and one change listener last from
 * onCreate to onDestroy. The adapters exist only between onResume and onPause. The listener
 * forwards each change to whichever adapters are current, so while the screen is paused it
 * forwards to none. Both status rows are rebuilt on every resume, so coming back from system
 * settings or the store refreshes them.
 */
package com.calremex.tappyime

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.calremex.tappyime.ExternalAppConstants.APP_PACKAGE_NAME
import com.calremex.tappyime.ExternalAppConstants.APP_PACKAGE_NAME_ALT
import com.calremex.tappyime.ExternalAppConstants.APP_PLAY_URL
import com.calremex.tappyime.PreferencesConstants.ENTER_MODE_DEFAULT
import com.calremex.tappyime.PreferencesConstants.ENTER_MODE_KEY
import com.calremex.tappyime.PreferencesConstants.MULTI_RECORD_MODE_DEFAULT
import com.calremex.tappyime.PreferencesConstants.MULTI_RECORD_MODE_KEY
import com.calremex.tappyime.PreferencesConstants.NEXT_BETWEEN_RECORDS_MODE_DEFAULT
import com.calremex.tappyime.PreferencesConstants.NEXT_BETWEEN_RECORDS_MODE_KEY
import com.calremex.tappyime.PreferencesConstants.SHARED_PREF_KEY
import com.calremex.tappyime.PreferencesConstants.SUPPORT_TEXT_RECORDS_DEFAULT
import com.calremex.tappyime.PreferencesConstants.SUPPORT_TEXT_RECORDS_KEY
import com.calremex.tappyime.PreferencesConstants.SUPPORT_URI_RECORDS_DEFAULT
import com.calremex.tappyime.PreferencesConstants.SUPPORT_URI_RECORDS_KEY
import com.calremex.tappyime.PreferencesConstants.UID_MODE_DEFAULT
import com.calremex.tappyime.PreferencesConstants.UID_MODE_KEY

class TappyIMEActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences
    /**
     * Replaced in onResume and emptied in onPause; it starts empty, so a change that arrives
     * before the first resume reaches no adapter.
     */
    private var adapters = listOf<BSVAdapter>()

    /**
     * Passes the preferences and key unchanged to each current adapter, whatever the key, so every
     * adapter sees changes to every key.
     */
    private val changeMulticaster = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
            adapters.forEach {
                it.onSharedPreferenceChanged(preferences, key)
            }
        }
    }

    /**
     * A package counts as installed when getPackageInfo returns without throwing
     * NameNotFoundException; any other exception reaches the caller.
     */
    private fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        var found = true
        try {
            packageManager.getPackageInfo(packagename, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            found = false
        }
        return found
    }


    /**
     * True when any enabled input method belongs to this app's own package; an IME that is
     * installed but not enabled in system settings counts as not ready.
     */
    private fun isKeyboardEnabled(): Boolean {
        val ownPackage = packageName

        val imeManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        return imeManager.enabledInputMethodList.any { it.packageName == ownPackage }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tappy_ime)
        // Opened from the application context under SHARED_PREF_KEY, the same name TappyIMEService
        // opens, so both read the same file.
        prefs = application.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE)
        // Registered here and removed in onDestroy, so the listener follows the activity's whole
        // lifetime rather than the resume cycle.
        prefs.registerOnSharedPreferenceChangeListener(changeMulticaster)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()

        // Built fresh on each resume from the current views. Each array pairs another preference
        // key with a Boolean. These pairs match states in which TappyIMEService ignores the row's
        // own setting: uid mode bypasses all record handling, and separating with Next needs
        // multi-record mode, because otherwise only one record is typed.
        val bsvAdapters = listOf(
            BSVAdapter(prefs, ENTER_MODE_KEY, ENTER_MODE_DEFAULT,
                                    emptyArray(),
                                    findViewById(R.id.bsv_enter_after_scan)),
            BSVAdapter(prefs, UID_MODE_KEY, UID_MODE_DEFAULT,
                                    emptyArray(),
                                    findViewById(R.id.bsv_enter_uid_only)),
            BSVAdapter(prefs, MULTI_RECORD_MODE_KEY, MULTI_RECORD_MODE_DEFAULT,
                                    arrayOf(Pair(UID_MODE_KEY, true)),
                                    findViewById(R.id.bsv_enter_multirecord)),
            BSVAdapter(prefs, NEXT_BETWEEN_RECORDS_MODE_KEY, NEXT_BETWEEN_RECORDS_MODE_DEFAULT,
                                    arrayOf(
                                            Pair(MULTI_RECORD_MODE_KEY, false),
                                            Pair(UID_MODE_KEY, true)),
                                    findViewById(R.id.bsv_separate_records_with_next)),
            BSVAdapter(prefs, SUPPORT_TEXT_RECORDS_KEY, SUPPORT_TEXT_RECORDS_DEFAULT,
                                    arrayOf(Pair(UID_MODE_KEY, true)),
                                    findViewById(R.id.bsv_support_text_record)),
            BSVAdapter(prefs, SUPPORT_URI_RECORDS_KEY, SUPPORT_URI_RECORDS_DEFAULT,
                                    arrayOf(Pair(UID_MODE_KEY, true)),
                                    findViewById(R.id.bsv_support_url_record))
        )

        adapters = bsvAdapters


        // Maps a ready flag to a color resource id, not a color value; ContextCompat.getColor
        // resolves the id below.
        val colorFn: (Boolean) -> Int = { ready ->
            if (ready) {
                R.color.colorSuccess
            } else {
                R.color.colorFail
            }
        }

        findViewById<AppCompatImageView>(R.id.aciv_app_status_indicator).let {
            var appReady = false
            var drawableResId = R.drawable.ic_not_ready_black_24dp
            var isCarrot = false
            // The primary package is checked first, so when both are installed isCarrot stays
            // false and a tap launches the primary app.
            if (isPackageInstalled(APP_PACKAGE_NAME, packageManager)) {
                appReady = true
                drawableResId = R.drawable.ic_ready_circle_black_24dp
            } else if (isPackageInstalled(APP_PACKAGE_NAME_ALT, packageManager)) {
                appReady = true
                isCarrot = true
                drawableResId = R.drawable.ic_ready_circle_black_24dp
            }

            @ColorInt val colorValue = ContextCompat.getColor(this, colorFn(appReady))

            // mutate gives the wrapped drawable its own state, so the tint does not carry over to
            // other users of the same resource; if getDrawable returns null, the indicator is left
            // empty.
            val drawable = ContextCompat.getDrawable(this, drawableResId)?.let {
                val ret = DrawableCompat.wrap(it)
                ret.mutate()
                DrawableCompat.setTint(ret, colorValue)
                ret
            }

            it.setImageDrawable(drawable)

            findViewById<TextView>(R.id.tv_app_status_caption).let {
                it.text = getString(if (appReady) {
                    R.string.external_app_is_installed_text

                } else {
                    R.string.external_app_is_not_installed_text
                })

            }

            // appReady and isCarrot are captured when the screen resumes. If the app has no launch
            // intent, the tap does nothing. Without an app, the store page is opened in the Play
            // Store app only; without that app, the tap does nothing.
            findViewById<View>(R.id.cl_app_status_holder).setOnClickListener {
                if (appReady) {
                    if (isCarrot) {
                        val launchIntent = packageManager.getLaunchIntentForPackage(APP_PACKAGE_NAME_ALT)
                        if (launchIntent != null) {
                            startActivity(launchIntent)
                        }
                    } else {
                        val launchIntent = packageManager.getLaunchIntentForPackage(APP_PACKAGE_NAME)
                        if (launchIntent != null) {
                            startActivity(launchIntent)
                        }
                    }

                } else {
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse(APP_PLAY_URL)
                        `package` = "com.android.vending"
                    }
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // No Play Store app: the tap does nothing.
                    }
                }

            }
        }

        // Follows the same steps as the app row but has no alternative package; ready means
        // enabled as an input method, not chosen as the current one.
        findViewById<AppCompatImageView>(R.id.aciv_ime_status_indicator).let {
            val imeReady = isKeyboardEnabled()
            var drawableResId = R.drawable.ic_not_ready_black_24dp
            if (imeReady) {
                drawableResId = R.drawable.ic_ready_circle_black_24dp
            }

            @ColorInt val colorValue = ContextCompat.getColor(this, colorFn(imeReady))

            val drawable = ContextCompat.getDrawable(this, drawableResId)?.let {
                val ret = DrawableCompat.wrap(it)
                ret.mutate()
                DrawableCompat.setTint(ret, colorValue)
                ret
            }

            it.setImageDrawable(drawable)

            findViewById<TextView>(R.id.tv_ime_status_caption).let {
                it.text = getString(if (imeReady) {
                    R.string.ime_is_enabled_text

                } else {
                    R.string.ime_is_not_installed_text
                })

            }

            // When the keyboard is ready the tap does nothing; after a visit to settings, onResume
            // rebuilds this listener with the new state.
            findViewById<View>(R.id.cl_ime_status_holder).setOnClickListener {
                if (!imeReady) {
                    startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
                }
            }

        }


    }

    /**
     * The adapters are disposed and dropped so that the multicaster, which stays registered, has
     * nothing to forward to while the screen is paused.
     */
    override fun onPause() {
        super.onPause()

        for (adapter in adapters) {
            adapter.dispose()
        }

        adapters = emptyList()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate, which is also where prefs is set.
        prefs.unregisterOnSharedPreferenceChangeListener(changeMulticaster)
    }
}
