/*
 * Immutable snapshot of the texts and flags a BinarySettingView shows. Its equality decides
 * whether reset redraws.
 */
package com.calremex.tappyime

internal data class BinarySettingViewState(
    val titleText: String,
    val descriptionText: String,
    val isEnabled: Boolean,
    val isChecked: Boolean
)
