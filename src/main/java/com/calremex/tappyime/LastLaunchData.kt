/*
 * Records whether a launch has happened and, if so, the uptime, the tag's byte code and an
 * optional NDEF message from the last one. NeverLaunched is a single shared object, while
 * HasLaunched overrides equals and hashCode, since a data class on its own would compare the
 * ByteArray by reference.
 */
package com.calremex.tappyime

import android.nfc.NdefMessage
import java.util.Arrays

internal sealed class LastLaunchData {
    object NeverLaunched : LastLaunchData()

    data class HasLaunched(
            val launchedAtUptime : Long,
            val tagCode: ByteArray,
            val ndefMessage: NdefMessage? = null) : LastLaunchData() {

        // tagCode is compared by content rather than by reference
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // A null other or NeverLaunched fails this check, so the cast below cannot throw.
            if (javaClass != other?.javaClass) return false

            other as HasLaunched

            if (launchedAtUptime != other.launchedAtUptime) return false
            if (!Arrays.equals(tagCode, other.tagCode)) return false
            if (ndefMessage != other.ndefMessage) return false

            return true
        }

        /**
         * Hashes the array's content, so two instances that equals treats as equal also get the
         * same hash.
         */
        override fun hashCode(): Int {
            var result = launchedAtUptime.hashCode()
            result = 31 * result + Arrays.hashCode(tagCode)
            result = 31 * result + (ndefMessage?.hashCode() ?: 0)
            return result
        }
    }
}
