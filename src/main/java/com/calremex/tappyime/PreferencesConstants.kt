/*
 * Names the shared-preferences file and, for each of six keyboard options, the key it is stored
 * under and the value used when that key is absent.
 */
package com.calremex.tappyime

object PreferencesConstants {
    const val SHARED_PREF_KEY = "ime_prefs"

    const val UID_MODE_KEY = "uid_mode"
    const val UID_MODE_DEFAULT = false

    const val ENTER_MODE_KEY = "enter_after_scan"
    const val ENTER_MODE_DEFAULT = false

    const val MULTI_RECORD_MODE_KEY = "multi_record"
    const val MULTI_RECORD_MODE_DEFAULT = false

    const val NEXT_BETWEEN_RECORDS_MODE_KEY = "next_between_records"
    const val NEXT_BETWEEN_RECORDS_MODE_DEFAULT = false

    const val SUPPORT_TEXT_RECORDS_KEY = "support_text_records"
    const val SUPPORT_TEXT_RECORDS_DEFAULT = true

    /**
     * This key is named for URI records, while the matching KeyboardOperatingMode field is named
     * urlRecords.
     */
    const val SUPPORT_URI_RECORDS_KEY = "support_uri_records"
    const val SUPPORT_URI_RECORDS_DEFAULT = true
}
