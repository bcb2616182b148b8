/*
 * Package names and intent action strings for two external apps. Each action is built by appending
 * .action.NDEF_FOUND or .action.TAG_FOUND to a package name, so the ALT package gets its own
 * matching pair.
 */
package com.calremex.tappyime

object ExternalAppConstants {
    /**
     * App constants for specifying if non-IME emulation software is present.
     */
    const val APP_PLAY_URL = "https://play.google.com/store/apps/details?id=com.calremex.roaring"
    const val APP_PACKAGE_NAME = "com.calremex.roaring"

    const val NDEF_FOUND_ACTION = "$APP_PACKAGE_NAME.action.NDEF_FOUND"
    const val TAG_FOUND_ACTION = "$APP_PACKAGE_NAME.action.TAG_FOUND"

    const val APP_PACKAGE_NAME_ALT = "com.calremex.carrot"
    const val NDEF_FOUND_ACTION_ALT = "$APP_PACKAGE_NAME_ALT.action.NDEF_FOUND"
    const val TAG_FOUND_ACTION_ALT = "$APP_PACKAGE_NAME_ALT.action.TAG_FOUND"
}
