/*
 * Records microphone audio as 16 kHz mono 16-bit PCM into a cache file, turns it into a WAV file,
 * and sends such files to a voice API for transcription or pronunciation scoring; it also plays
 * audio from a URL. Recording needs startRecording and then stopRecording. Start opens an
 * AudioRecord and a background thread that copies samples to the file while the volatile
 * isRecording flag is true. Stop clears that flag, waits for the thread and returns the file,
 * which the thread has finished by adding the WAV header. Network calls and recording setup run on
 * the IO dispatcher and turn any exception into null or false.
 */
package com.seltetix.agent.data.repository

import android.Manifest
import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat
import com.seltetix.agent.data.remote.ApiClient
import com.seltetix.agent.data.remote.PronunciationResult
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * 语音交互管理类
 * - 封装录音（PCM → WAV）
 * - 封装语音转写
 * - 封装音频播放
 * - 封装发音评测
 */
class VoiceManager(private val context: Context) {

    companion object {
        private const val TAG = "VoiceManager"
        private const val SAMPLE_RATE = 16000
        /**
         * Size in bytes of each read: 6400 bytes is 3200 16-bit samples, or 200 ms at 16000 Hz
         * mono.
         */
        private const val BUFFER_SIZE = 6400
    }

    private var audioRecord: AudioRecord? = null
    /**
     * Written by the coroutine thread and read in the reader thread's loop, so a write must be
     * visible there for the loop to end.
     */
    @Volatile
    private var isRecording = false
    private var readerThread: Thread? = null
    private var recordingFile: File? = null
    private var player: MediaPlayer? = null
    private val voiceApi by lazy { ApiClient.voiceApi }

    val isCurrentlyRecording: Boolean get() = isRecording

    // ---- 录音 ----

    fun hasRecordPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns false if a recording is already running, if the AudioRecord fails to initialize, or
     * if setup throws.
     */
    suspend fun startRecording(): Boolean = withContext(Dispatchers.IO) {
        if (isRecording) return@withContext false
        try {
            val tempFile = File.createTempFile("voice_", ".wav", context.cacheDir)
            val minBufSize = AudioRecord.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
            )
            // The record buffer is at least two read chunks (12800 bytes), or the platform minimum
            // if that is larger.
            val audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBufSize, BUFFER_SIZE * 2)
            )
            if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord 初始化失败")
                audioRecord.release()
                return@withContext false
            }
            audioRecord.startRecording()
            // The fields are set before the reader thread starts, so stopRecording can find the
            // recorder, the file and the thread.
            this@VoiceManager.audioRecord = audioRecord
            recordingFile = tempFile
            isRecording = true
            readerThread = Thread {
                val outputStream = FileOutputStream(tempFile)
                val buffer = ByteArray(BUFFER_SIZE)
                try {
                    while (isRecording) {
                        val read = audioRecord.read(buffer, 0, buffer.size)
                        if (read > 0) outputStream.write(buffer, 0, read)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "录音读取异常", e)
                } finally {
                    outputStream.flush()
                    outputStream.close()
                    // The header is written only after the stream is closed, so the file length it
                    // reads counts every PCM byte.
                    try { writeWavHeader(tempFile) } catch (e: Exception) { Log.e(TAG, "WAV头写入失败", e) }
                }
            }.apply { start() }
            Log.d(TAG, "录音开始: ${tempFile.absolutePath}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "录音启动失败", e)
            false
        }
    }

    /**
     * Returns the finished WAV file, or null on failure; the caller owns the file and must delete
     * it.
     */
    suspend fun stopRecording(): File? = withContext(Dispatchers.IO) {
        try {
            audioRecord?.apply {
                if (recordingState == AudioRecord.RECORDSTATE_RECORDING) stop()
                release()
            }
            audioRecord = null
            isRecording = false
            val file = recordingFile
            recordingFile = null
            // Waits for the reader thread to see isRecording turn false, close the stream and
            // prepend the WAV header before the file is handed back.
            readerThread?.join()
            file
        } catch (e: Exception) {
            Log.e(TAG, "录音停止失败", e)
            recordingFile?.delete()
            null
        } finally {
            recordingFile = null
        }
    }

    private fun writeWavHeader(file: File) {
        // The file still holds only raw PCM here, so its length is the size of the data chunk; an
        // empty file is left without a header.
        val dataLength = file.length().toInt()
        if (dataLength <= 0) return
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray())
            // The RIFF size counts everything after its own field: the 36 remaining header bytes
            // plus the data, so 32000 bytes of data give 32036.
            putInt(dataLength + 36)
            put("WAVE".toByteArray())
            put("fmt ".toByteArray())
            putInt(16)
            putShort(1)
            putShort(1)
            putInt(SAMPLE_RATE)
            // Byte rate for mono 16-bit audio is SAMPLE_RATE × 2 = 32000; the block align below is
            // 2 bytes per sample.
            putInt(SAMPLE_RATE * 2)
            putShort(2)
            putShort(16)
            put("data".toByteArray())
            putInt(dataLength)
        }
        // 头部必须位于 PCM 数据之前
        val pcmData = file.readBytes()
        val output = FileOutputStream(file)
        output.write(header.array())
        output.write(pcmData)
        output.close()
    }

    // ---- 发音评测 ----

    suspend fun scorePronunciation(audioFile: File, referenceText: String): PronunciationResult? {
        return withContext(Dispatchers.IO) {
            try {
                val requestBody = audioFile.asRequestBody("audio/*".toMediaType())
                val part = MultipartBody.Part.createFormData("file", audioFile.name, requestBody)
                // The language code sent with the request is fixed to "zh".
                voiceApi.pronunciation(part, referenceText, "zh")
            } catch (e: Exception) {
                Log.e(TAG, "发音评测失败", e)
                null
            }
        }
    }

    // ---- ASR（语音转文字）----

    /**
     * 发送本地录音文件到后端进行语音转写。
     *
     * @param audioFile 本地 WAV 录音文件
     * @return 转写后的文本，失败返回 null
     */
    suspend fun transcribe(audioFile: File): String? {
        return withContext(Dispatchers.IO) {
            try {
                val requestBody = audioFile.asRequestBody("audio/*".toMediaType())
                val part = MultipartBody.Part.createFormData("file", audioFile.name, requestBody)
                // Asks for the "verbose_json" format but returns only the text field.
                val result = voiceApi.transcribe(part, "zh", "verbose_json")
                result.text
            } catch (e: Exception) {
                Log.e(TAG, "ASR 转写失败", e)
                null
            }
        }
    }

    // ---- 播放 ----

    fun playAudio(url: String) {
        try {
            // Only one player is kept; any earlier one is stopped and released first.
            stopPlayback()
            player = MediaPlayer().apply {
                setAudioStreamType(AudioManager.STREAM_MUSIC)
                setDataSource(url)
                // On completion the player releases itself through stopPlayback, which also clears
                // the field.
                setOnCompletionListener { stopPlayback() }
                prepareAsync()
                setOnPreparedListener { it.start() }
            }
        } catch (e: Exception) {
            Log.e(TAG, "音频播放失败", e)
        }
    }

    fun stopPlayback() {
        player?.apply {
            // isPlaying can throw in some player states, so the check is guarded, and release
            // still runs.
            try { if (isPlaying) stop() } catch (e: Exception) { Log.e(TAG, "停止播放异常", e) }
            release()
        }
        player = null
    }

    fun release() {
        stopPlayback()
        // Clearing isRecording also ends the reader loop, but this method does not wait for the
        // thread or return the file.
        if (isRecording) {
            try { audioRecord?.release() } catch (_: Exception) {}
            audioRecord = null
            isRecording = false
        }
    }
}
