/*
 * Immutable set of six keyboard switches; only text and URL record handling default on, matching
 * PreferencesConstants.
 */
package com.calremex.tappyime

internal data class KeyboardOperatingMode(
        val uidMode: Boolean = false,
        val enterAfterScan: Boolean = false,
        val multiRecord: Boolean = false,
        val nextBetweenRecords: Boolean = false,
        val textRecords: Boolean = true,
        val urlRecords: Boolean = true
)
