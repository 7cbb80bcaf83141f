/*
 * Records microphone audio as 16-bit mono PCM at 44100 Hz into a WAV file and can pass each chunk
 * to a caller callback as it is read. startRecording sets up an AudioRecord, creates a timestamped
 * file and starts a background thread that runs recordLoop until the volatile recording flag is
 * cleared. stopRecording clears the flag, stops the recorder and waits for that thread, which then
 * patches the WAV header sizes and closes the file. All state is held in this single object, so a
 * second startRecording before stopRecording replaces the recorder, thread and file references of
 * the first.
 */
package com.belrazo.mepsdk.chat3

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.text.TextUtils
import app.ApplicationDelegate
import com.belrazo.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SpeechRecorder {
    private const val TAG = "MXSpeechRecognizer"

    @Volatile
    private var recording = false

    private var readThread: Thread? = null

    private var dataCallback: ((bytes: ByteArray, offset: Int, size: Int) -> Unit)? = null

    private var audioRecord: AudioRecord? = null

    private var bufferSize = 0

    /**
     * Set by createRecordFile and cleared only by deleteRecord, so it still names the last file
     * after stopRecording(false).
     */
    var filePath: String? = null
        private set

    val isRecording: Boolean
        get() = recording

    private fun createRecordFile() {
        // The yyMMddHHmmss pattern gives a twelve-digit local time to the second. Two recordings
        // started within the same second therefore get the same name, and since an existing file
        // is not recreated, they share one path.
        val fileFormat = "record_" + SimpleDateFormat(
            "yyMMddHHmmss", Locale.getDefault()
        ).format(Date()) + ".wav"
        val file = File(
            ApplicationDelegate.getBinderDataPath() + File.separator + "chat", fileFormat
        )
        if (!file.exists()) {
            // mkdirs creates the chat folder under the binder data path on first use. A failed
            // createNewFile is only logged, and filePath is set anyway.
            file.parentFile?.mkdirs()
            try {
                file.createNewFile()
            } catch (e: IOException) {
                Log.e(TAG, "createRecordPath: $e")
            }
        }
        filePath = file.absolutePath
    }

    private fun recordLoop(recorder: AudioRecord) {
        // bufferSize is the minimum size computed in initialize, so each read returns at most that
        // many bytes.
        val buffer = ByteArray(bufferSize)
        var out: FileOutputStream? = null
        try {
            val file = File(filePath!!)
            out = FileOutputStream(file)
            // The header is written with zero sizes first because the data length is unknown until
            // recording ends; patchWavHeader fills them in afterwards.
            writeWavHeader(out, 44100, 1, 16)

            while (recording) {
                // A zero or negative result, which is an error code, writes nothing and the loop
                // simply reads again.
                val bytesRead: Int = recorder.read(buffer, 0, buffer.size)
                if (bytesRead > 0) {
                    // The callback receives the shared buffer, which the next read overwrites, so
                    // it must copy any bytes it wants to keep before returning.
                    dataCallback?.invoke(buffer, 0, bytesRead)
                    out.write(buffer, 0, bytesRead)
                }
            }

            // Reached only when the loop ends normally. An IOException skips the patch and leaves
            // both header sizes at zero.
            patchWavHeader(file)
        } catch (e: IOException) {
            Log.e(TAG, "startRecording: $e")
        } finally {
            try {
                out?.close()
            } catch (e: IOException) {
                Log.e(TAG, "startRecording: $e")
            }
        }
    }

    /**
     * RandomAccessFile.writeInt writes big-endian, so each value is byte-reversed to match the
     * little-endian WAV fields. One second of audio makes the file 44 + 88200 = 88244 bytes, which
     * gives a ChunkSize of 88236 at offset 4 and a data size of 88200 at offset 40.
     */
    private fun patchWavHeader(file: File) {
        val raf = RandomAccessFile(file, "rw")
        val fileSize = file.length().toInt()

        raf.seek(4) // 跳过 "RIFF"
        raf.writeInt(Integer.reverseBytes(fileSize - 8)) // 文件总长度 - 8

        raf.seek(40) // 跳过 header，定位 data chunk 的长度位置
        raf.writeInt(Integer.reverseBytes(fileSize - 44)) // 数据长度 = 文件大小 - 头部大小(44)

        raf.close()
    }

    private fun writeWavHeader(
        out: FileOutputStream, sampleRate: Int, channels: Int, bitDepth: Int
    ) {

        val subChunk1Size = 16
        val subChunk2Size = 0 // will fill later

        val format = 1
        // For 44100 Hz, one channel and 16 bits, this gives 88200 bytes per second and a block
        // align of 2 bytes per sample frame.
        val byteRate = sampleRate * channels * bitDepth / 8
        val blockAlign = channels * bitDepth / 8

        val header = ByteBuffer.allocate(44)
        header.order(ByteOrder.LITTLE_ENDIAN)

        header.put("RIFF".toByteArray(Charsets.UTF_8)) // ChunkID
        header.putInt(0) // ChunkSize, will fill later
        header.put("WAVE".toByteArray(Charsets.UTF_8)) // Format
        header.put("fmt ".toByteArray(Charsets.UTF_8)) // Subchunk1ID
        header.putInt(subChunk1Size) // Subchunk1Size
        header.putShort(format.toShort())
        header.putShort(channels.toShort())
        header.putInt(sampleRate)
        header.putInt(byteRate)
        header.putShort(blockAlign.toShort())
        header.putShort(bitDepth.toShort())
        header.put("data".toByteArray(Charsets.UTF_8)) // Subchunk2ID
        header.putInt(subChunk2Size) // Subchunk2Size

        out.write(header.array(), 0, 44)
    }

    /**
     * Returns false when the buffer size query reports an error, leaving audioRecord untouched. It
     * also returns false when the new recorder does not reach STATE_INITIALIZED, in which case the
     * recorder is released and audioRecord is set to null.
     */
    private fun initialize(): Boolean {
        Log.d(TAG, "initialize: ")
        var success = true
        val sampleRate = 44100
        val audioChannels = AudioFormat.CHANNEL_IN_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, audioChannels, audioFormat)
        if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
            success = false
            Log.e(TAG, "Buffer size error: $bufferSize")
            return false
        }
        audioRecord =
            AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, audioChannels, audioFormat, bufferSize)
        if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
            success = false
            audioRecord?.release()
            audioRecord = null
            Log.e(TAG, "Audio Record initialization failed")
        }
        return success
    }

    fun startRecording(callback: ((ByteArray, Int, Int) -> Unit)?): SttStatus {
        if (!initialize()) {
            Log.w(TAG, "startRecording: initialization failed")
            return SttStatus.INIT_FAILED
        }
        dataCallback = callback
        createRecordFile()
        Log.d(TAG, "startRecording: ")
        audioRecord?.let {
            // The flag is set before the read thread is started below, so the thread does not see
            // false and exit at once.
            recording = true
            it.startRecording()
            // Any state other than RECORDSTATE_RECORDING after startRecording is reported as
            // MIC_IN_USE.
            if (it.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                // Returns without starting the read thread and releases the recorder.
                recording = false
                it.release()
                audioRecord = null
                return SttStatus.MIC_IN_USE
            }
            readThread = Thread { recordLoop(it) }.apply { start() }
        }
        return SttStatus.SUCCESS
    }

    fun stopRecording(deleteRecord: Boolean) {
        Log.d(TAG, "stopRecording: ")
        audioRecord?.let {
            recording = false
            it.stop()
            // Joining waits for recordLoop to patch the header and close the file, so the WAV file
            // is complete when this returns. The identity check skips the join when stopRecording
            // runs on the read thread itself, such as from inside the data callback, where a
            // thread joining itself would never return.
            readThread?.takeIf { t -> t !== Thread.currentThread() }?.join()
            readThread = null
            it.release()
        }
        // When no recorder exists, the call only resets these fields and optionally deletes the
        // file.
        audioRecord = null
        if (deleteRecord) {
            deleteRecord()
        }
        dataCallback = null
    }

    fun deleteRecord() {
        Log.d(TAG, "deleteRecord: ")
        // A delete failure is only logged; filePath is cleared either way, so the file can no
        // longer be reached through this object.
        if (!TextUtils.isEmpty(filePath)) {
            val file = File(filePath!!)
            if (file.exists()) {
                if (!file.delete()) {
                    Log.w(TAG, "discardRecord: delete file failed")
                }
            }
        }
        filePath = null
    }
}
