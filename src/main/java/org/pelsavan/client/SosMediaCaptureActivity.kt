/*
 * Runs the SOS capture screen. It reads which of photo and video are wanted, takes the photo first
 * through the system camera and, once that result arrives, records video with sound through
 * MediaRecorder. If the recorder cannot start, it falls back to the system video capture. Each
 * finished file goes to SosMediaUploadQueue under one alertId made at creation, so every file from
 * one screen shares it. A permission check runs before each capture and holds back one action
 * until the user answers. The main-thread timer, the stop button and onDestroy all end recording
 * through stopVideoRecording.
 */
package org.pelsavan.client

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Captură foto + video cu AUDIO.
 * Foto: TakePicture (system). Video: MediaRecorder (audio din microfon) sau fallback CaptureVideo.
 * Ambele: upload automat prin SosMediaUploadQueue.
 */
class SosMediaCaptureActivity : AppCompatActivity() {

    /**
     * Intent extra keys read in onCreate; SosMediaOrchestrator fills them from the user's
     * settings.
     */
    companion object {
        const val EXTRA_TEST_MODE = "test_mode"
        const val EXTRA_ENABLE_PHOTO = "enable_photo"
        const val EXTRA_ENABLE_VIDEO = "enable_video"
    }

    /**
     * Main-looper handler for the delayed video start, the max-duration timer and the delayed
     * finishes, so all of them run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Target files of the latest capture. Each new capture overwrites them, and the result
     * callbacks upload whatever they point to at that moment.
     */
    private var videoPath: File? = null
    private var photoPath: File? = null
    /**
     * Non-null only while a recording runs. startVideoRecording uses it to refuse a second
     * recorder, and stopVideoRecording uses it to know there is something to stop.
     */
    private var mediaRecorder: MediaRecorder? = null
    private var testMode = false
    private var photoWanted = false
    private var videoWanted = false
    /**
     * Built in onCreate from the stored id (or "dev") plus the current millis, e.g. "abc_1000",
     * and attached to every upload from this screen.
     */
    private var alertId = ""
    private var maxSec = 120
    /**
     * The single action waiting for the permission answer; a later request replaces it.
     */
    private var pendingMediaAction: (() -> Unit)? = null

    /**
     * Photo result: the file is queued only when the camera reports success. Then video starts if
     * it is wanted and not yet running; otherwise maybeFinish decides whether to close.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok && photoPath != null) {
            queueUpload("photo", photoPath!!)
        }
        if (videoWanted && mediaRecorder == null) {
            handler.postDelayed({ startVideoRecording() }, 400L)
        } else {
            maybeFinish()
        }
    }

    /**
     * Fallback video result, which queues the file on success. Because video is wanted here,
     * maybeFinish closes nothing, so the screen then waits for the stop button or the timer.
     */
    private val captureVideoFallback = registerForActivityResult(ActivityResultContracts.CaptureVideo()) { ok ->
        if (ok && videoPath != null) {
            queueUpload("video", videoPath!!)
        }
        maybeFinish()
    }

    private lateinit var tvIndicator: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sos_media)
        testMode = intent.getBooleanExtra(EXTRA_TEST_MODE, false)
        photoWanted = intent.getBooleanExtra(EXTRA_ENABLE_PHOTO, false)
        videoWanted = intent.getBooleanExtra(EXTRA_ENABLE_VIDEO, false)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        alertId = "${prefs.getString("id", "dev")}_${System.currentTimeMillis()}"
        // A stored 10 becomes 15 and 600 becomes 300. The same value bounds the screen timer below
        // and the recorder's max duration.
        maxSec = prefs.getInt("safety_sos_media_max_sec", 120).coerceIn(15, 300)

        tvIndicator = findViewById(R.id.tv_recording_indicator)
        val title: TextView = findViewById(R.id.tv_sos_media_title)
        title.setText(if (testMode) "SOS TEST — foto + video" else "SOS ACTIV — foto + video")

        findViewById<Button>(R.id.btn_take_photo_now).setOnClickListener { capturePhoto() }
        findViewById<Button>(R.id.btn_stop_media).setOnClickListener {
            stopVideoRecording()
            finish()
        }

        // Hard stop after maxSec, e.g. 120 s gives 120000 ms. The isFinishing check skips it once
        // the screen is already closing.
        handler.postDelayed({
            if (!isFinishing) {
                stopVideoRecording()
                finish()
            }
        }, maxSec * 1000L)

        // Photo goes first, and its result starts video. Only when no photo is wanted does video
        // start here.
        if (photoWanted) capturePhoto()
        else if (videoWanted) ensureMediaPermissions { startVideoRecording() }
    }

    /**
     * Asks only for the missing permissions among CAMERA and RECORD_AUDIO. When both are held, the
     * action runs at once; otherwise it is stored and run from onRequestPermissionsResult.
     */
    private fun ensureMediaPermissions(onGranted: () -> Unit) {
        val perms = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.CAMERA)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.RECORD_AUDIO)
        }
        if (perms.isEmpty()) {
            onGranted()
            return
        }
        pendingMediaAction = onGranted
        ActivityCompat.requestPermissions(this, perms.toTypedArray(), 501)
    }

    /**
     * Creates a new cache file, hands the camera a FileProvider uri for it and shows a timestamped
     * indicator. If setup throws, it logs the error and goes on to video when wanted.
     */
    private fun capturePhoto() {
        ensureMediaPermissions {
            try {
                val photo = File(cacheDir, "sos_${System.currentTimeMillis()}.jpg")
                photoPath = photo
                // The authority must match a FileProvider declared for this package, or
                // getUriForFile throws and the catch below runs.
                val authority = "$packageName.fileprovider"
                val uri = FileProvider.getUriForFile(this, authority, photo)
                takePicture.launch(uri)
                tvIndicator.visibility = View.VISIBLE
                tvIndicator.setTextColor(Color.RED)
                tvIndicator.text = "Captură foto… ${SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())}"
            } catch (e: Exception) {
                SafetyEventLogger.log(this, "sos_photo_fail", e.message)
                if (videoWanted) startVideoRecording()
            }
        }
    }

    private fun startVideoRecording() {
        // Returns when video is not wanted or a recorder already runs, so repeated calls start at
        // most one recording.
        if (!videoWanted || mediaRecorder != null) return
        ensureMediaPermissions {
            // Kept outside the try, so a recorder whose setup fails is released.
            var created: MediaRecorder? = null
            try {
                val video = File(cacheDir, "sos_${System.currentTimeMillis()}.mp4")
                videoPath = video

                @Suppress("DEPRECATION")
                val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    MediaRecorder(this)
                } else {
                    MediaRecorder()
                }
                created = recorder
                recorder.apply {
                    // MediaRecorder needs its sources before the output format, then the encoders
                    // and output file, then prepare before start; any other order makes these
                    // calls throw.
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                    setVideoSource(MediaRecorder.VideoSource.CAMERA)
                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    setOutputFile(video.absolutePath)
                    // setMaxDuration takes milliseconds, so 120 s becomes 120000.
                    setMaxDuration(maxSec * 1000)
                    setOnInfoListener { _, what, _ ->
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                            // Posting the stop lets the listener return before the recorder is
                            // stopped and released.
                            handler.post { stopVideoRecording() }
                        }
                    }
                    prepare()
                    start()
                }
                // Stored only after start succeeds, so a failed setup leaves mediaRecorder null
                // and stopVideoRecording does nothing.
                mediaRecorder = recorder
                tvIndicator.visibility = View.VISIBLE
                tvIndicator.setTextColor(Color.RED)
                tvIndicator.text = "● Înregistrare video + audio (max ${maxSec}s)"
                SafetyEventLogger.log(this, "sos_video_started", if (testMode) "test" else "live")
            } catch (e: Exception) {
                // The failed recorder lets go of the camera and microphone before the fallback
                // needs them.
                created?.release()
                SafetyEventLogger.log(this, "sos_video_fail", e.message)
                launchSystemVideoCapture()
            }
        }
    }

    /**
     * Hands video capture to the system camera app through a FileProvider uri, and its result goes
     * to captureVideoFallback. A setup failure is only logged, leaving the screen to the timer or
     * the stop button.
     */
    private fun launchSystemVideoCapture() {
        try {
            val video = File(cacheDir, "sos_${System.currentTimeMillis()}.mp4")
            videoPath = video
            val authority = "$packageName.fileprovider"
            val uri = FileProvider.getUriForFile(this, authority, video)
            captureVideoFallback.launch(uri)
            tvIndicator.visibility = View.VISIBLE
            tvIndicator.text = "Deschide înregistrare video…"
        } catch (e: Exception) {
            SafetyEventLogger.log(this, "sos_video_info", "fallback_fail")
        }
    }

    /**
     * stop() throws when no valid recording was made, and then the file is not queued. release
     * runs either way, and clearing the field turns later calls from the button, timer or
     * onDestroy into no-ops.
     */
    private fun stopVideoRecording() {
        val rec = mediaRecorder ?: return
        try {
            rec.stop()
            videoPath?.let { queueUpload("video", it) }
        } catch (e: Exception) {
            SafetyEventLogger.log(this, "sos_video_stop_fail", e.message)
        }
        try {
            rec.release()
        } catch (_: Exception) {}
        mediaRecorder = null
    }

    /**
     * Queues the file under this screen's alertId; in test mode a log entry also names the file.
     */
    private fun queueUpload(type: String, file: File) {
        SosMediaUploadQueue.enqueue(this, type, file, alertId, testMode)
        if (testMode) SafetyEventLogger.log(this, "sos_media_test_$type", file.name)
    }

    /**
     * Closes only when no video is wanted: after 800 ms when nothing is wanted, after 1200 ms when
     * only the photo is. With video wanted, the screen stays until the stop button, the timer or
     * destruction.
     */
    private fun maybeFinish() {
        if (!videoWanted && !photoWanted) {
            handler.postDelayed({ finish() }, 800L)
        } else if (!videoWanted) {
            handler.postDelayed({ finish() }, 1200L)
        }
    }

    /**
     * Stops and queues a running recording whenever the screen is destroyed.
     */
    override fun onDestroy() {
        stopVideoRecording()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs the stored action only when every requested permission was granted. On a denial or
        // an empty result nothing runs.
        if (requestCode == 501 && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            pendingMediaAction?.invoke()
            pendingMediaAction = null
        }
    }
}
