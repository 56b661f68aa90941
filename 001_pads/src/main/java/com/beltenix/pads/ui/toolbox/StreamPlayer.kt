/*
 * Plays an audio file on a daemon thread by converting it to 16-bit little-endian signed PCM and
 * feeding a source line. The constructor fixes the duration and format; play starts from
 * positionMs, pause stops the thread, and seekTo pauses, moves the position and resumes if it was
 * playing.
 */
package com.beltenix.pads.ui.toolbox

import java.io.File
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine

class StreamPlayer(private val file: File) {
    val durationMs: Long
    private val pcm: AudioFormat
    @Volatile private var thread: Thread? = null
    @Volatile private var line: SourceDataLine? = null
    @Volatile var positionMs = 0L
        private set
    @Volatile var finished = false
        private set

    val playing get() = thread?.isAlive == true

    init {
        val source = AudioSystem.getAudioInputStream(file)
        val f = source.format
        pcm = AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED,
            f.sampleRate, 16, f.channels, f.channels * 2, f.sampleRate, false,
        )
        // The file's duration property is in microseconds; without it, frames over frame rate are
        // used, e.g. 441000 frames at 44100 Hz gives 10000 ms, else 0.
        durationMs = runCatching { AudioSystem.getAudioFileFormat(file).properties() }.getOrNull()
            ?.let { (it["duration"] as? Long)?.let { d -> d / 1000 } }
            ?: if (source.frameLength > 0 && f.frameRate > 0)
                (source.frameLength * 1000 / f.frameRate).toLong() else 0L
        source.close()
        // Opening a conversion stream here makes construction fail when the PCM conversion is not
        // supported.
        AudioSystem.getAudioInputStream(pcm, AudioSystem.getAudioInputStream(file)).close()
    }

    private fun openAt(ms: Long): AudioInputStream {
        val s = AudioSystem.getAudioInputStream(pcm, AudioSystem.getAudioInputStream(file))
        // Byte offset in whole frames: 1500 ms at 44100 Hz stereo is 66150 frames of 4 bytes,
        // 264600 bytes read and discarded.
        var skip = (ms * pcm.frameRate / 1000).toLong() * pcm.frameSize
        val buf = ByteArray(65536)
        while (skip > 0) {
            val n = s.read(buf, 0, minOf(buf.size.toLong(), skip).toInt())
            if (n <= 0) break
            skip -= n
        }
        return s
    }

    fun play() {
        if (playing) return
        finished = false
        val start = positionMs
        thread = Thread({
            runCatching {
                openAt(start).use { input ->
                    val l = AudioSystem.getSourceDataLine(pcm)
                    line = l
                    l.open(pcm)
                    l.start()
                    val buf = ByteArray(1 shl 14)
                    while (!Thread.currentThread().isInterrupted) {
                        val n = input.read(buf)
                        if (n <= 0) { l.drain(); finished = true; break }
                        // Only whole frames are written, e.g. 16383 bytes with 4-byte frames
                        // writes 16380.
                        l.write(buf, 0, n - n % pcm.frameSize)
                        positionMs = start + l.microsecondPosition / 1000
                    }
                    l.stop(); l.close()
                }
            }
            line = null
            if (finished) positionMs = 0
        }, "PADS audio").apply { isDaemon = true; start() }
    }

    fun pause() {
        thread?.interrupt()
        // Stopping and flushing the line discards queued audio so sound ends at once; join waits
        // up to 500 ms for the thread.
        line?.let { runCatching { it.stop(); it.flush() } }
        thread?.join(500)
        thread = null
    }

    fun seekTo(ms: Long) {
        val was = playing
        pause()
        positionMs = ms.coerceIn(0, durationMs.coerceAtLeast(0))
        if (was) play()
    }

    fun release() = pause()
}
