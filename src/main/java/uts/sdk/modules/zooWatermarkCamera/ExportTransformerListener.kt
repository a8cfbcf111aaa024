/*
 * Handles the end of a Media3 Transformer export that writes the watermarked video. On success it
 * checks the output file. It then stashes the video result and marks it pending in
 * ZooWatermarkCameraNative on a background thread. Finally it posts back to the main handler to
 * clear exportingVideo and call finishCamera with RESULT_OK. Every failure path clears
 * exportingVideo and calls finishCamera with RESULT_CODE_IMAGE_PROCESS_FAILED: an empty or missing
 * output, a throw while stashing, or an export error. stashVideoResult must run before
 * markPendingResult, because markPendingResult does nothing without a stashed item.
 */
package uts.sdk.modules.zooWatermarkCamera

import android.app.Activity
import android.content.Intent
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import io.dcloud.uts.UTSJSONObject
import java.io.File

class ExportTransformerListener(
    private val watermarkedFile: File,
    private val activity: ZooWatermarkCameraActivity,
    private val duration: Long,
    private val fields: UTSJSONObject,
    private val originalFile: File
) : Transformer.Listener {
    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
        // A missing or zero-length output counts as a failure even though Transformer reported
        // completion, and the return comes before any stash, so no pending result is created.
        if (!watermarkedFile.exists() || watermarkedFile.length() == 0L) {
            activity.exportingVideo = false
            activity.finishCamera(RESULT_CODE_IMAGE_PROCESS_FAILED, Intent())
            return
        }
        // Stashing the result touches the file system, so it runs off the main thread.
        Thread {
            try {
                // The watermarked file is the result and originalFile is offered as its original;
                // a template with no id, or no template, is passed as an empty string.
                ZooWatermarkCameraNative.stashVideoResult(
                    activity,
                    watermarkedFile.absolutePath,
                    watermarkedFile.name,
                    watermarkedFile.length(),
                    duration,
                    activity.pendingCaptureTemplate?.id ?: "",
                    fields,
                    originalFile.absolutePath,
                    "watermarked",
                    activity.pendingVideoSnapshot
                )
                // This call uses the default finishActivityOnReady, so markPendingResult itself
                // also posts finishCamera(RESULT_OK) to the camera attached in
                // ZooWatermarkCameraNative.
                ZooWatermarkCameraNative.markPendingResult(
                    "video",
                    activity.keepOriginalPhotoSetting,
                    activity.keepOriginalVideoSetting
                )
                activity.consoleLog("Media3 Transformer export_success originalBytes=${originalFile.length()} watermarkBytes=${watermarkedFile.length()}")
                activity.mainHandler.post {
                    activity.exportingVideo = false
                    activity.finishCamera(Activity.RESULT_OK)
                }
            } catch (err: Throwable) {
                activity.consoleLog("video_result_stash_failed ${err.message}")
                activity.mainHandler.post {
                    activity.exportingVideo = false
                    activity.finishCamera(RESULT_CODE_IMAGE_PROCESS_FAILED, Intent())
                }
            }
        }.start()
    }

    /**
     * On an export error the watermarked file is deleted, while originalFile is left untouched.
     */
    override fun onError(
        composition: Composition,
        exportResult: ExportResult,
        exportException: ExportException
    ) {
        activity.exportingVideo = false
        activity.consoleLog("Media3 Transformer export_failed ${exportException.message}")
        watermarkedFile.delete()
        activity.finishCamera(RESULT_CODE_IMAGE_PROCESS_FAILED, Intent())
    }
}
