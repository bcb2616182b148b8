/*
 * Three capitalisation states. SHIFTED and CAPS_LOCK both report upper case, so only the object
 * itself, not isUpper, tells them apart.
 */
package com.calremex.tappyime

sealed class CapsMode {
    abstract fun isUpper(): Boolean

    object SHIFTED : CapsMode() {
        override fun isUpper(): Boolean = true
    }
    object LOWER : CapsMode() {
        override fun isUpper(): Boolean = false
    }
    object CAPS_LOCK : CapsMode() {
        override fun isUpper(): Boolean = true
    }
}
