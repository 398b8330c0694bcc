/*
 * Adds an MP3 decoder backed by JLayer to Robolectric's codec list and MediaCodec shadow, so
 * ExoPlayer audio playback runs in JVM tests. register must run before a player picks its
 * decoders. The Codec is given one frame per process call and writes 16-bit little-endian PCM into
 * the output buffer.
 */
package dk.bravotix.theoutskirtsplayer

import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.SampleBuffer
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Robolectric has no MP3 decoder: this registers an `audio/mpeg` one that decodes each MP3 frame
 * with JLayer into 16-bit PCM, so ExoPlayer selects the track and really plays it.
 */
object Mp3Decoder {
    /**
     * The same name goes into the codec list and the shadow's decoder table, which are matched by
     * it.
     */
    private const val NAME = "jlayer.audio.mpeg.decoder"

    fun register() {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MimeTypes.AUDIO_MPEG) }
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format).setIsEncoder(false).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(NAME)
            .setIsEncoder(false).setIsSoftwareOnly(true).setCapabilities(caps).build())
        // 64 KiB input and output buffers; a stereo frame of 1152 samples needs 4608 bytes of PCM,
        // well inside them.
        ShadowMediaCodec.addDecoder(NAME, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, Codec()))
        // ExoPlayer caches the decoder list per process; a cache from before this call lacks ours.
        MediaCodecUtil.clearDecoderInfoCache()
    }

    /**
     * Each input buffer is one MP3 frame. JLayer reads it through this stream (which then ends) and
     * keeps its bit reservoir between frames. A frame it cannot decode gives silence of frame length.
     */
    private class Codec : InputStream(), ShadowMediaCodec.CodecConfig.Codec {
        private var frame = ByteArray(0)
        private var pos = 0
        /**
         * Used only to size the silence for a failed frame; set from the configured format,
         * defaulting to 2.
         */
        private var channels = 2
        private var decoder = Decoder()
        private var bitstream: Bitstream? = null

        /**
         * Returns the byte unsigned, as InputStream requires; -1 at the frame's end makes JLayer
         * see the stream end.
         */
        override fun read(): Int = if (pos < frame.size) frame[pos++].toInt() and 0xff else -1

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 2)
            // A reconfigure starts a fresh decoder and bitstream, so no state carries over from an
            // earlier track.
            decoder = Decoder()
            bitstream = null
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            // An empty end-of-stream buffer gives no PCM.
            if (!input.hasRemaining()) return
            frame = ByteArray(input.remaining()).also { input.get(it) }
            pos = 0
            output.order(ByteOrder.LITTLE_ENDIAN)
            val pcm = try {
                // The Bitstream is kept across frames and rebuilt only after a failure or
                // reconfigure; it reads from this Codec, whose frame was just replaced.
                val stream = bitstream ?: Bitstream(this).also { bitstream = it }
                val out = decoder.decodeFrame(stream.readFrame(), stream) as SampleBuffer
                stream.closeFrame()
                // Copies only the bufferLength valid samples; the buffer itself may be longer.
                out.buffer.copyOf(out.bufferLength)
            } catch (e: Exception) {
                decoder = Decoder()
                bitstream = null
                // One MPEG-1 Layer III frame of silence: 1152 samples per channel, 2304 shorts for
                // stereo.
                ShortArray(1152 * channels)
            }
            // Little-endian, set on the output buffer above.
            pcm.forEach { output.putShort(it) }
        }
    }
}
