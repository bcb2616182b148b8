/*
 * Pairs a key layout with a shift state; equality decides redraws.
 */
package com.calremex.tappyime

internal data class TappyIMEKeyboardMode(
    val layout: TappyIMELayout,
    val capsMode: CapsMode
)
