// Stand-in for the PCM helper of a native Opus library's Kotlin wrapper (com.omwchat.talk.Uilts);
// the Opus work itself hands on to Concentus (see OpusUtils).
package com.omwchat.talk

object Uilts {

    /** Little-endian 16-bit PCM bytes to samples; an odd last byte is dropped. */
    fun byteArrayToShortArray(bytes: ByteArray): ShortArray {
        val shorts = ShortArray(bytes.size / 2)
        for (i in shorts.indices) {
            shorts[i] = ((bytes[2 * i].toInt() and 0xff) or (bytes[2 * i + 1].toInt() shl 8)).toShort()
        }
        return shorts
    }
}
