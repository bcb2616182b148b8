/*
 * Robolectric tests for the settings activity. Each test seeds shared preferences, builds a fresh
 * activity through start(), then checks the option rows, the switch states and the intents that
 * taps launch. Helpers send every click through the main looper, so queued UI work has finished
 * before any assertion. Shadows of the package manager and of InputMethodManager stand in for
 * installed companion apps and the list of enabled keyboards.
 */
package com.calremex.tappyime

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TappyIMEActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Tests write this file before start() so the activity sees those values when it is created,
     * and read it back after taps to check what was stored.
     */
    private val prefs = app.getSharedPreferences(PreferencesConstants.SHARED_PREF_KEY, Context.MODE_PRIVATE)

    /**
     * setup() takes the activity through create, start and resume. idle() then lets work it posted
     * finish.
     */
    private fun start(): TappyIMEActivity =
        Robolectric.buildActivity(TappyIMEActivity::class.java).setup().get().also { idle() }

    /**
     * Runs every task queued on the main looper, so click handlers and posted view updates are
     * done before the caller asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The option rows share child ids, so the switch is looked up inside the row, not in the whole
     * activity.
     */
    private fun TappyIMEActivity.switchOf(rowId: Int) =
        findViewById<View>(rowId).findViewById<SwitchCompat>(R.id.swc_option_state)

    private fun TappyIMEActivity.tap(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    private fun TappyIMEActivity.caption(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Registers pkg with an ACTION_MAIN/CATEGORY_LAUNCHER activity, so launch-intent lookups for
     * that package resolve.
     */
    private fun install(pkg: String) {
        val packages = shadowOf(app.packageManager)
        packages.installPackage(PackageInfo().apply { packageName = pkg })
        val main = ComponentName(pkg, "$pkg.Main")
        packages.addActivityIfNotPresent(main)
        packages.addIntentFilterForActivity(main,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test
    fun opensWithActionBarTitlesAndStoredOrDefaultValues() {
        // Only enter-after-scan is seeded. Every other row shows the value used when nothing is
        // stored.
        prefs.edit().putBoolean(PreferencesConstants.ENTER_MODE_KEY, true).commit()
        val activity = start()

        assertNotNull(activity.supportActionBar)
        val rows = mapOf(
            R.id.bsv_enter_after_scan to R.string.enter_after_scan_title,
            R.id.bsv_enter_uid_only to R.string.enter_uid_only_title,
            R.id.bsv_enter_multirecord to R.string.multirecord_title,
            R.id.bsv_separate_records_with_next to R.string.separate_records_with_next_title,
            R.id.bsv_support_text_record to R.string.support_text_record_title,
            R.id.bsv_support_url_record to R.string.support_url_record_title)
        rows.forEach { (row, title) ->
            val view = activity.findViewById<View>(row)
            assertEquals(app.getString(title), view.findViewById<TextView>(R.id.tv_option_title).text)
            assertTrue(view.findViewById<TextView>(R.id.tv_option_caption).text.isNotEmpty())
        }
        val checked = rows.keys.map { activity.switchOf(it).isChecked }
        // mapOf keeps insertion order, so keys line up with this list: seeded enter true, UID
        // false, multi-record false, next false, text true, URL true.
        assertEquals(listOf(true, false, false, false, true, true), checked)
    }

    @Test
    fun tappingRowOrSwitchStoresTheOppositeValue() {
        val activity = start()

        // Enter-after-scan is not stored yet, so it reads as false. A row tap stores true, and a
        // later tap on the switch alone stores false, so both targets toggle.
        activity.tap(R.id.bsv_enter_after_scan)
        assertTrue(prefs.getBoolean(PreferencesConstants.ENTER_MODE_KEY, false))
        assertTrue(activity.switchOf(R.id.bsv_enter_after_scan).isChecked)

        activity.switchOf(R.id.bsv_enter_after_scan).performClick()
        idle()
        assertFalse(prefs.getBoolean(PreferencesConstants.ENTER_MODE_KEY, true))
        assertFalse(activity.switchOf(R.id.bsv_enter_after_scan).isChecked)
    }

    @Test
    fun uidModeAndMultiRecordDisableTheirDependentsWhileTheScreenIsOpen() {
        // With multi-record off, only the separate-with-next row below it should be disabled.
        prefs.edit().putBoolean(PreferencesConstants.MULTI_RECORD_MODE_KEY, false).commit()
        val activity = start()
        val dependents = listOf(R.id.bsv_enter_multirecord, R.id.bsv_separate_records_with_next,
            R.id.bsv_support_text_record, R.id.bsv_support_url_record)
        assertEquals(listOf(true, false, true, true), dependents.map { activity.switchOf(it).isEnabled })

        // Turning UID mode on disables all four rows, whatever their own settings.
        activity.tap(R.id.bsv_enter_uid_only)
        assertTrue(dependents.none { activity.switchOf(it).isEnabled })
        val disabled = app.getColor(R.color.colorDisabled)
        val title = activity.findViewById<View>(R.id.bsv_support_url_record)
            .findViewById<TextView>(R.id.tv_option_title)
        assertEquals(disabled, title.currentTextColor)

        // A disabled row ignores taps.
        activity.tap(R.id.bsv_support_url_record)
        // contains() being false shows the tap wrote nothing, not just that the value stayed the
        // same.
        assertFalse(prefs.contains(PreferencesConstants.SUPPORT_URI_RECORDS_KEY))

        // Both steps are needed: UID mode goes off, then multi-record goes on, so that
        // separate-with-next is enabled too.
        activity.tap(R.id.bsv_enter_uid_only)
        activity.tap(R.id.bsv_enter_multirecord)
        assertTrue(dependents.all { activity.switchOf(it).isEnabled })
        assertEquals(app.getColor(R.color.colorText), title.currentTextColor)
    }

    @Test
    fun companionAppRowOpensTheStoreOrTheInstalledAppRoaringFirst() {
        // Neither companion package is installed, so the caption reports "not installed" and a tap
        // goes to the store listing.
        var activity = start()
        assertEquals(app.getString(R.string.external_app_is_not_installed_text),
            activity.caption(R.id.tv_app_status_caption))
        activity.tap(R.id.cl_app_status_holder)
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse(ExternalAppConstants.APP_PLAY_URL), store.data)
        assertEquals("com.android.vending", store.`package`)
        // Without the store app either, the tap leaves the screen running.
        shadowOf(app).checkActivities(true)
        activity.tap(R.id.cl_app_status_holder)
        shadowOf(app).checkActivities(false)

        // Installing only the alternate package counts as installed. A fresh activity is started
        // so the status is read again.
        install(ExternalAppConstants.APP_PACKAGE_NAME_ALT)
        activity = start()
        assertEquals(app.getString(R.string.external_app_is_installed_text),
            activity.caption(R.id.tv_app_status_caption))
        activity.tap(R.id.cl_app_status_holder)
        assertEquals(ExternalAppConstants.APP_PACKAGE_NAME_ALT,
            shadowOf(activity).nextStartedActivity.component?.packageName)

        // With both packages installed, the tap opens the primary package, not the alternate.
        install(ExternalAppConstants.APP_PACKAGE_NAME)
        activity = start()
        activity.tap(R.id.cl_app_status_holder)
        assertEquals(ExternalAppConstants.APP_PACKAGE_NAME,
            shadowOf(activity).nextStartedActivity.component?.packageName)
    }

    @Test
    fun keyboardRowOpensInputSettingsOnlyWhileNotEnabled() {
        // No input methods are enabled yet, so the caption says "not installed" and a tap opens
        // input method settings.
        var activity = start()
        assertEquals(app.getString(R.string.ime_is_not_installed_text),
            activity.caption(R.id.tv_ime_status_caption))
        activity.tap(R.id.cl_ime_status_holder)
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        val imm = app.getSystemService(InputMethodManager::class.java)
        // Fakes an enabled keyboard whose package is this app's and whose service class is
        // TappyIMEService.
        shadowOf(imm).setEnabledInputMethodInfoList(listOf(
            InputMethodInfo(app.packageName, "${app.packageName}.TappyIMEService", "TappyIME", null)))
        activity = start()
        assertEquals(app.getString(R.string.ime_is_enabled_text), activity.caption(R.id.tv_ime_status_caption))
        activity.tap(R.id.cl_ime_status_holder)
        // Once the keyboard is enabled the row does nothing, so no activity is started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
