// Stand-in for the Kotlin wrapper of a native Opus library (com.omwchat.talk.OpusUtils);
// it hands on to Concentus, a pure-Java Opus (io.github.jaredmdobson:concentus).
package com.omwchat.talk

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusError
import io.github.jaredmdobson.concentus.OpusException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class OpusUtils private constructor() {

    companion object {
        private val instance = OpusUtils()

        fun getInstant(): OpusUtils = instance
    }

    // Handles stand for the native encoder / decoder pointers; like those, they are kept until the process ends.
    private val nextHandle = AtomicLong(1)
    // Each codec with its channel count (Concentus does not expose it).
    private val encoders = ConcurrentHashMap<Long, Pair<OpusEncoder, Int>>()
    private val decoders = ConcurrentHashMap<Long, Pair<OpusDecoder, Int>>()

    fun createEncoder(sampleRate: Int, channels: Int, complexity: Int): Long {
        val encoder = OpusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_VOIP)
        encoder.complexity = complexity
        val handle = nextHandle.getAndIncrement()
        encoders[handle] = Pair(encoder, channels)
        return handle
    }

    /** Encodes the samples from offset to the end as one frame; returns the byte count or Opus's negative error. */
    fun encode(handle: Long, lin: ShortArray, offset: Int, encoded: ByteArray): Int {
        val (encoder, channels) = encoders.getValue(handle)
        return try {
            encoder.encode(lin, offset, (lin.size - offset) / channels, encoded, 0, encoded.size)
        } catch (e: IllegalArgumentException) {
            // Concentus throws this where libopus returns OPUS_BAD_ARG (e.g. a frame size Opus does not take).
            OpusError.OPUS_BAD_ARG
        } catch (e: OpusException) {
            // Concentus keeps the code of other failures private.
            OpusError.OPUS_INTERNAL_ERROR
        }
    }

    fun createDecoder(sampleRate: Int, channels: Int): Long {
        val decoder = OpusDecoder(sampleRate, channels)
        val handle = nextHandle.getAndIncrement()
        decoders[handle] = Pair(decoder, channels)
        return handle
    }

    /** Decodes one packet into lin; returns the samples decoded per channel or Opus's negative error. */
    fun decode(handle: Long, encoded: ByteArray, lin: ShortArray): Int {
        val (decoder, channels) = decoders.getValue(handle)
        return try {
            decoder.decode(encoded, 0, encoded.size, lin, 0, lin.size / channels, false)
        } catch (e: IllegalArgumentException) {
            OpusError.OPUS_BAD_ARG
        } catch (e: OpusException) {
            // Concentus keeps the code private; a packet it cannot decode is the usual cause.
            OpusError.OPUS_INVALID_PACKET
        }
    }
}
