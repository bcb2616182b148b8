/*
 * Keeps one boolean preference and a BinarySettingView in step. User toggles are committed to the
 * preferences, and preference changes flow back to the view. Other keys listed in disableKeys can
 * lock the view against changes.
 */
package com.calremex.tappyime

import android.content.SharedPreferences
import android.util.Log

/**
 * Bridge between a settings value and the view representing it. Is responsible for helping
 * keep the two in sync.
 */
internal class BSVAdapter(
    val prefs: SharedPreferences,
    val valKey: String,
    val defaultVal : Boolean,
    val disableKeys : Array<Pair<String,Boolean>>,
    val view: BinarySettingView) : SharedPreferences.OnSharedPreferenceChangeListener,
    BinarySettingView.OnSettingChangeRequested {

    init {
        view.setChecked(prefs.getBoolean(valKey,defaultVal))

        updateDisable()

        view.setSettingListener(this)
    }

    override fun settingChangeRequested(isChecked: Boolean) {
        // Writes synchronously. The view's check mark only follows once the change comes back
        // through onSharedPreferenceChanged, so a failed commit just logs and the view keeps its
        // old value.
        if(!prefs.edit().putBoolean(valKey,isChecked).commit()) {
            Log.d(TAG,
                String.format("Failed to commit change to %b for value %s",isChecked,valKey))
        }
    }

    fun updateDisable() {
        if(disableKeys.isNotEmpty()) {
            // Each pair locks the view when its key reads equal to negate. An absent key reads
            // !negate, so it never locks. E.g. ("x", false) locks once x is stored as false.
            view.setChangeEnabled(disableKeys.find { (key, negate) ->
                val value = prefs.getBoolean(key, !negate)

                value == negate
            } == null)
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (key == valKey) {
            view.setChecked(prefs.getBoolean(valKey, defaultVal))
        } else if(disableKeys.any { it.first == key }) {
            updateDisable()
        }
    }

    fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        view.removeSettingListener()
    }

    companion object {
        private val TAG = BSVAdapter::class.simpleName
    }
}
