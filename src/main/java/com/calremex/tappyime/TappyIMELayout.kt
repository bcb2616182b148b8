/*
 * The two key layouts that the mode-change key switches between.
 */
package com.calremex.tappyime

internal sealed class TappyIMELayout {
    object QWERTY : TappyIMELayout() {}
    object SYMBOL : TappyIMELayout() {}
}
