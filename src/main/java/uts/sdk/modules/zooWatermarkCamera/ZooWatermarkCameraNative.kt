/*
 * Holds process-wide state and helpers shared by the host bridge and the camera and editor
 * activities. A capture passes through two steps. First, stashResult or stashVideoResult builds a
 * result item, with its thumbnail, preview URL and optional original, and stashes it. Then
 * markPendingResult moves it into the single pending result or onto the burst list, from which
 * takeResult or the burst accessors hand it out. The attach and detach pairs track the live
 * activities, so cameraStateJson and the location calls can reach the camera. Location answers are
 * run against the camera through mainDispatcher.
 */
package uts.sdk.modules.zooWatermarkCamera

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * Quality for full-size JPEG saves, on the 0 to 100 scale Bitmap.compress takes.
 */
private const val JPEG_QUALITY = 92
private const val THUMB_MAX_EDGE = 400
private const val THUMB_QUALITY = 75
const val ZOO_WM_CAPTURE_DIR = "zoo-watermark-camera-capture"

/**
 * Prefers app-specific external storage and falls back to the cache dir when getExternalFilesDir
 * returns null; the folder itself is not created here.
 */
internal fun zooCaptureDir(context: Context) = File(
    context.getExternalFilesDir(null) ?: context.cacheDir,
    ZOO_WM_CAPTURE_DIR
)

/**
 * The native side of Index.kt: builds the camera and editor intents, keeps the result that the
 * camera or the editor stashed until Index takes it, and routes location requests to the open
 * camera. Stash and take may run on different threads, so the result state is guarded by [lock].
 */
object ZooWatermarkCameraNative {
    /** The camera settings that a result reports. */
    class CaptureSnapshot(
        val showWatermark: Boolean,
        val cameraFacing: String,
        val zoomRatio: Double,
        val flashMode: String
    )

    // Guards only stashedItem, stashedOriginal, pendingResult and burstResults; the activity,
    // callback and snapshot fields below are read and written without it.
    private val lock = Any()
    // Set by stash and cleared by markPendingResult; a second stash before marking overwrites the
    // first item and its original.
    private var stashedItem: UTSJSONObject? = null
    private var stashedOriginal: UTSJSONObject? = null
    private var pendingResult: UTSJSONObject? = null
    // Grows by one for each marked burst capture and is emptied only by clearBurstResults; reading
    // it removes nothing.
    private val burstResults = mutableListOf<UTSJSONObject>()
    // Kept until consumeLocalPhotoSessionSnapshot takes it; a new save replaces one that was never
    // taken.
    private var localPhotoSessionSnapshot: JSONObject? = null

    private var cameraActivity: ZooWatermarkCameraActivity? = null
    private var editorActivity: Activity? = null
    private var cameraClosedWithoutResultCallback: (() -> Unit)? = null
    // Set by the host; while it is null, requestHostLocation rejects every request at once.
    private var locationRequestCallback: ((reason: String, requestId: String, sessionId: String) -> Unit)? = null

    // A getter, so each access builds a new Handler on the main looper.
    private val mainHandler get() = Handler(Looper.getMainLooper())
    private val mainDispatcher = WmBlockingBooleanDispatcher(
        isMainThread = { Looper.myLooper() == Looper.getMainLooper() },
        postToMain = { mainHandler.post(it) }
    )

    // Every option becomes an extra under a fixed key, and the reader must use the same key and
    // type: burstMaxCount and locationRequestTimeoutMs, for example, go in as Double, not Int or
    // Long.
    fun buildCameraIntent(
        activity: Activity, scale: Double, opacity: Double, position: String, address: String, weather: String,
        primaryColor: String, language: String, surfaceColor: String, onSurfaceColor: String, previewChromeColor: String,
        templatesJson: String, defaultTemplateId: String, showWatermark: Boolean, cameraFacing: String, zoomRatio: Double,
        flashMode: String, mode: String, allowModeSwitch: Boolean, useZooMediaPicker: Boolean, zooMediaPickerAvailable: Boolean,
        burstMaxCount: Double, locationProvider: String, locationAutoRequest: Boolean, locationAllowSystemFallback: Boolean,
        locationBlockCaptureWhileLoading: Boolean, locationRequireBeforeCapture: Boolean, locationRequestTimeoutMs: Double,
        locationLoadingText: String
    ): Intent = Intent(activity, ZooWatermarkCameraActivity::class.java)
        .putExtra("zoo_wm_scale", scale)
        .putExtra("zoo_wm_opacity", opacity)
        .putExtra("zoo_wm_position", position)
        .putExtra("zoo_wm_address", address)
        .putExtra("zoo_wm_weather", weather)
        .putExtra("zoo_wm_theme_color", primaryColor)
        .putExtra("zoo_wm_language", language)
        .putExtra("zoo_wm_surface_color", surfaceColor)
        .putExtra("zoo_wm_on_surface_color", onSurfaceColor)
        .putExtra("zoo_wm_preview_chrome_color", previewChromeColor)
        .putExtra("zoo_wm_templates_json", templatesJson)
        .putExtra("zoo_wm_default_template_id", defaultTemplateId)
        .putExtra("zoo_show_watermark", showWatermark)
        .putExtra("zoo_camera_facing", cameraFacing)
        .putExtra("zoo_zoom_ratio", zoomRatio)
        .putExtra("zoo_flash_mode", flashMode)
        .putExtra("zoo_capture_mode", mode)
        .putExtra("zoo_allow_mode_switch", allowModeSwitch)
        .putExtra("zoo_use_media_picker", useZooMediaPicker)
        .putExtra("zoo_media_picker_available", zooMediaPickerAvailable)
        .putExtra("zoo_burst_max_count", burstMaxCount)
        .putExtra("zoo_location_provider", locationProvider)
        .putExtra("zoo_location_auto_request", locationAutoRequest)
        .putExtra("zoo_location_allow_fallback", locationAllowSystemFallback)
        .putExtra("zoo_location_block_while_loading", locationBlockCaptureWhileLoading)
        .putExtra("zoo_location_require", locationRequireBeforeCapture)
        .putExtra("zoo_location_timeout_ms", locationRequestTimeoutMs)
        .putExtra("zoo_location_loading_text", locationLoadingText)

    /** With [openEditor] the user edits the photo; without it the editor saves at once. */
    fun buildEditorIntent(
        activity: Activity, sourcePath: String, scale: Double, opacity: Double, position: String, address: String,
        weather: String, themeColor: String, templatesJson: String, defaultTemplateId: String, openEditor: Boolean,
        showWatermark: Boolean
    ): Intent = Intent(activity, ZooWatermarkEditorActivity::class.java)
        .putExtra(ZooWatermarkEditorActivity.EXTRA_SOURCE_PATH, sourcePath)
        .putExtra(ZooWatermarkEditorActivity.EXTRA_AUTO_SAVE, !openEditor)
        .putExtra("zoo_wm_scale", scale)
        .putExtra("zoo_wm_opacity", opacity)
        .putExtra("zoo_wm_position", position)
        .putExtra("zoo_wm_address", address)
        .putExtra("zoo_wm_weather", weather)
        .putExtra("zoo_wm_theme_color", themeColor)
        .putExtra("zoo_wm_templates_json", templatesJson)
        .putExtra("zoo_wm_default_template_id", defaultTemplateId)
        .putExtra("zoo_show_watermark", showWatermark)

    // Writes the bitmap as a JPEG into the capture folder, creating the folder first. The name
    // joins the current millis with eight UUID characters, so two saves in one millisecond are
    // unlikely to clash. IO failures propagate to the caller.
    fun saveBitmapToTemp(context: Context, bitmap: Bitmap): File {
        val dir = zooCaptureDir(context)
        dir.mkdirs()
        val file = File(dir, "zoo_wm_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}.jpg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        return file
    }

    /** A JPEG of [bitmap] at most THUMB_MAX_EDGE px on its long edge, or "" without a bitmap. */
    private fun saveThumbnail(context: Context, bitmap: Bitmap?): String {
        if (bitmap == null || bitmap.width <= 0 || bitmap.height <= 0) return ""
        // The ratio is capped at 1, so small images are never enlarged: 4000x3000 gives 400/4000 =
        // 0.1 and a 400x300 thumb, while 300x200 keeps a ratio of 1.
        val ratio = minOf(1f, THUMB_MAX_EDGE.toFloat() / maxOf(bitmap.width, bitmap.height))
        // maxOf(1, ...) keeps each side at least 1 px: 4000x5 scales to 400x0.5, which becomes
        // 400x1.
        val thumb = Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * ratio).toInt()), maxOf(1, (bitmap.height * ratio).toInt()), true)
        // The capture folder must already exist, since this method does not create it.
        val file = File(zooCaptureDir(context), "zoo_thumb_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}.jpg")
        FileOutputStream(file).use { thumb.compress(Bitmap.CompressFormat.JPEG, THUMB_QUALITY, it) }
        return file.absolutePath
    }

    // Builds the map handed to the host for one file. previewUrl falls back to "" when the
    // provider throws, and thumbTempFilePath is "" without a usable bitmap. A null snapshot gives
    // false, "", 0.0 and "" for the four camera fields.
    private fun resultItem(
        context: Context, file: File, mediaType: String, width: Int, height: Int, duration: Long, resultType: String,
        templateId: String, fields: UTSJSONObject, thumbnail: Bitmap?, snapshot: CaptureSnapshot?
    ): UTSJSONObject {
        val item = UTSJSONObject()
        item["tempFilePath"] = file.absolutePath
        item["previewUrl"] = try { ZooWatermarkPreviewProvider.uriFor(context, file) } catch (_: Exception) { "" }
        item["thumbTempFilePath"] = saveThumbnail(context, thumbnail)
        // fileName and size come from the file here; both stash callers then overwrite them with
        // the values they were given.
        item["fileName"] = file.name
        item["fileExtension"] = file.extension.lowercase(Locale.ROOT)
        item["size"] = file.length()
        item["mediaType"] = mediaType
        item["width"] = width
        item["height"] = height
        item["duration"] = duration
        item["resultType"] = resultType
        item["usedTemplateId"] = templateId
        item["usedFields"] = fields
        item["showWatermark"] = snapshot?.showWatermark ?: false
        item["cameraFacing"] = snapshot?.cameraFacing ?: ""
        item["zoomRatio"] = snapshot?.zoomRatio ?: 0.0
        item["flashMode"] = snapshot?.flashMode ?: ""
        return item
    }

    // Replaces the item and its original together, so markPendingResult never pairs an item with
    // another capture's original.
    private fun stash(item: UTSJSONObject, original: UTSJSONObject?) {
        synchronized(lock) {
            stashedItem = item
            stashedOriginal = original
        }
    }

    /** Stashes a photo result; [imageUrl] is the unwatermarked capture, null when there is none. */
    fun stashResult(
        activity: Context, outputPath: String, outputFileName: String, width: Int, height: Int, fileSize: Long,
        templateId: String, watermarkData: UTSJSONObject, imageUrl: String?, sourceType: String, snapshot: CaptureSnapshot
    ) {
        val output = File(outputPath)
        // The output is decoded at full size only to make its thumbnail; its width and height come
        // from the caller.
        val item = resultItem(activity, output, "image", width, height, 0L, sourceType, templateId, watermarkData, BitmapFactory.decodeFile(outputPath), snapshot)
        item["fileName"] = outputFileName
        item["size"] = fileSize
        // An imageUrl that is null or does not name an existing file gives no original, without
        // error.
        val source = imageUrl?.let { File(it) }?.takeIf { it.isFile }
        val original = source?.let {
            val bitmap = BitmapFactory.decodeFile(it.absolutePath)
            // The original's size comes from decoding it, so a file that cannot be decoded gets
            // 0x0 and no thumbnail.
            resultItem(activity, it, "image", bitmap?.width ?: 0, bitmap?.height ?: 0, 0L, "original", templateId, watermarkData, bitmap, snapshot)
        }
        stash(item, original)
    }

    private fun videoItem(context: Context, file: File, duration: Long, resultType: String, templateId: String, fields: UTSJSONObject, snapshot: CaptureSnapshot?): UTSJSONObject {
        val retriever = MediaMetadataRetriever()
        var width = 0
        var height = 0
        var frame: Bitmap? = null
        // A clip whose metadata can't be read still gives a result, with no size and no thumbnail.
        try {
            retriever.setDataSource(file.absolutePath)
            width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
            height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
            frame = retriever.frameAtTime
        } catch (_: Exception) {
        } finally {
            // Released in finally, so the retriever is freed whether or not reading the metadata
            // succeeded.
            retriever.release()
        }
        return resultItem(context, file, "video", width, height, duration, resultType, templateId, fields, frame, snapshot)
    }

    /** Stashes a video result; [originalPath] is the clip before the watermark export. */
    fun stashVideoResult(
        context: Context, path: String, name: String, size: Long, duration: Long, templateId: String,
        fields: UTSJSONObject, originalPath: String?, sourceType: String, snapshot: CaptureSnapshot?
    ) {
        // The name and size passed in replace the ones read from the file.
        val item = videoItem(context, File(path), duration, sourceType, templateId, fields, snapshot)
        item["fileName"] = name
        item["size"] = size
        // There is no original when the path is null, is not a file, or is the same file as the
        // result, so the result is never listed as its own original; both items share the one
        // duration.
        val original = originalPath?.let { File(it) }?.takeIf { it.isFile && it.absolutePath != File(path).absolutePath }
            ?.let { videoItem(context, it, duration, "original", templateId, fields, snapshot) }
        stash(item, original)
    }

    /**
     * Makes the stashed item the pending result (in "burst", one more burst result), with the
     * original attached where that kind is kept. [processLocalPhoto] has no behaviour of its own.
     */
    fun markPendingResult(
        captureMode: String,
        keepOriginalPhoto: Boolean = false,
        keepOriginalVideo: Boolean = false,
        finishActivityOnReady: Boolean = true,
        processLocalPhoto: Boolean = false
    ) {
        synchronized(lock) {
            // Without a stashed item nothing is marked, and this return also skips the
            // finishCamera post further down.
            val item = stashedItem ?: return
            item["captureMode"] = captureMode
            item["keepOriginalPhoto"] = keepOriginalPhoto
            item["keepOriginalVideo"] = keepOriginalVideo
            // The keep flag that applies follows the item's mediaType: a video checks
            // keepOriginalVideo, anything else checks keepOriginalPhoto.
            val keep = if (item.getString("mediaType") == "video") keepOriginalVideo else keepOriginalPhoto
            val original = stashedOriginal
            if (keep && original != null) item["originalFile"] = original
            // A burst capture is appended and leaves pendingResult alone; any other mode replaces
            // the pending result, and one not yet taken is lost.
            if (captureMode == "burst") burstResults.add(item) else pendingResult = item
            // The stash is cleared, so a second call without a new stash does nothing.
            stashedItem = null
            stashedOriginal = null
        }
        if (finishActivityOnReady) {
            // Posted outside the lock to the main thread; if no camera is attached by then, the
            // post does nothing.
            mainHandler.post { cameraActivity?.finishCamera(Activity.RESULT_OK) }
        }
    }

    // Take-once: the pending result is returned and cleared in one locked step, so a second call
    // gives null until another capture is marked.
    fun takeResult(): UTSJSONObject? = synchronized(lock) {
        val result = pendingResult
        pendingResult = null
        result
    }

    // Only reads the size; entries stay until clearBurstResults.
    fun takeBurstResultCount(): Int = synchronized(lock) { burstResults.size }

    // The Double index is truncated toward zero, so 1.9 reads entry 1; an index out of range gives
    // null rather than throwing.
    fun takeBurstResultAt(index: Double): UTSJSONObject? = synchronized(lock) { burstResults.getOrNull(index.toInt()) }

    fun clearBurstResults() {
        synchronized(lock) { burstResults.clear() }
    }

    fun attachCameraActivity(activity: ZooWatermarkCameraActivity) {
        cameraActivity = activity
    }

    // Detaches only if the given activity is still the attached one, so a late detach from an
    // older instance cannot clear a newer camera.
    fun detachCameraActivity(activity: ZooWatermarkCameraActivity) {
        if (cameraActivity === activity) cameraActivity = null
    }

    fun attachEditorActivity(activity: Activity) {
        editorActivity = activity
    }

    fun detachEditorActivity(activity: Activity) {
        if (editorActivity === activity) editorActivity = null
    }

    // True when either tracked activity is attached and not finishing; a null reference counts as
    // inactive.
    fun isCameraOrEditorActive(): Boolean =
        cameraActivity?.isFinishing == false || editorActivity?.isFinishing == false

    fun setCameraClosedWithoutResultCallback(callback: () -> Unit) {
        cameraClosedWithoutResultCallback = callback
    }

    /** Run by the camera when it is destroyed without having finished with a result. */
    fun cameraClosedWithoutResult() {
        cameraClosedWithoutResultCallback?.invoke()
    }

    // Describes the attached camera to the host as a JSON string. With no camera, or one that is
    // finishing, it reports a closed state with an idle location, no capture and the showWatermark
    // passed in. Otherwise every field comes from the live camera, including its own
    // showWatermark.
    fun cameraStateJson(showWatermark: Boolean): String {
        val camera = cameraActivity
        val state = JSONObject()
        if (camera == null || camera.isFinishing) {
            return state.put("isOpen", false).put("sessionId", "").put("captureMode", "").put("showWatermark", showWatermark)
                .put("selectedTemplateId", "").put("requiresLocation", false).put("locationStatus", "idle").put("canCapture", false)
                .toString()
        }
        return state.put("isOpen", true).put("sessionId", camera.sessionId).put("captureMode", camera.captureMode)
            .put("showWatermark", camera.showWatermark).put("selectedTemplateId", camera.selectedTemplate?.id ?: "")
            .put("requiresLocation", camera.requiresLocation()).put("locationStatus", camera.locationStatus)
            .put("canCapture", camera.canCaptureNow()).toString()
    }

    // Checks whether the host app's manifest requests CAMERA; with no uni activity, or a failed
    // package lookup, the answer is false.
    fun hostDeclaredCameraPermission(): Boolean {
        val activity = UTSAndroid.getUniActivity() ?: return false
        return try {
            val info = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
            info.requestedPermissions?.contains(Manifest.permission.CAMERA) == true
        } catch (_: Exception) {
            false
        }
    }

    /** Copies the picked image into the capture folder; null when it can't be read as an image. */
    fun importPickedImage(activity: Activity, uri: Uri): UTSJSONObject? {
        return try {
            val dir = zooCaptureDir(activity)
            dir.mkdirs()
            val file = File(dir, "zoo_picked_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}.jpg")
            // A provider that gives no stream yields null, and at that point no file has been
            // written yet.
            val input = activity.contentResolver.openInputStream(uri) ?: return null
            input.use { source -> FileOutputStream(file).use { source.copyTo(it) } }
            // Only the bounds are decoded, so the copy is checked as an image without loading its
            // pixels. A copy that does not decode is deleted and null is returned.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                file.delete()
                return null
            }
            val result = UTSJSONObject()
            result["tempFilePath"] = file.absolutePath
            result["size"] = file.length()
            result["width"] = bounds.outWidth
            result["height"] = bounds.outHeight
            result
        } catch (_: Exception) {
            null
        }
    }

    // The dialog can only be closed with its single button, which opens the system document picker
    // for images; the pick comes back to the activity's onActivityResult under
    // NATIVE_ALBUM_REQUEST_CODE.
    fun showZooMediaPickerMissingDialogThenOpenNativeAlbum(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("未注册媒体选择器")
            .setMessage("宿主未注册 zoo 媒体选择器，将打开系统相册")
            .setCancelable(false)
            .setPositiveButton("打开系统相册") { _, _ ->
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "image/*"
                activity.startActivityForResult(intent, NATIVE_ALBUM_REQUEST_CODE)
            }
            .show()
    }

    /** Saved by the camera when it hands over to the local photo: {templateId, fields, xRatio, yRatio}. */
    fun saveLocalPhotoSessionSnapshot(snapshot: JSONObject) {
        localPhotoSessionSnapshot = snapshot
    }

    fun consumeLocalPhotoSessionSnapshot(context: Context): JSONObject? {
        // Take-once: the snapshot is returned and cleared, so only the first reader gets it.
        val snapshot = localPhotoSessionSnapshot
        localPhotoSessionSnapshot = null
        return snapshot
    }

    // A String passes through unchanged; anything else goes through JSON.stringify, and a null
    // result or a throw gives an empty string.
    fun serializeWatermarkData(data: Any): String {
        if (data is String) return data
        return try { JSON.stringify(data) ?: "" } catch (_: Exception) { "" }
    }

    // Follows the same rules as serializeWatermarkData, so a failed serialisation yields empty
    // text.
    fun serializeTemplates(templates: UTSArray<Any>): String = serializeWatermarkData(templates)

    fun setLocationRequestCallback(callback: (reason: String, requestId: String, sessionId: String) -> Unit) {
        locationRequestCallback = callback
    }

    /** The camera asks the host for a location; without a bridge the request is rejected at once. */
    fun requestHostLocation(reason: String, requestId: String, sessionId: String) {
        // Read once into a local, so the null check and the call use the same callback.
        val callback = locationRequestCallback
        if (callback == null) {
            // With no bridge, the request is rejected through rejectLocationRequest, the same path
            // a host rejection takes to reach the camera.
            rejectLocationRequest(requestId, "no location bridge")
            return
        }
        callback(reason, requestId, sessionId)
    }

    // These three location calls run the camera's handler through mainDispatcher and give false
    // when no camera is attached; otherwise they return whatever the camera returns.
    fun resolveLocationRequest(requestId: String, payload: String): Boolean =
        mainDispatcher.execute { cameraActivity?.resolveHostLocation(requestId, payload) ?: false }

    fun rejectLocationRequest(requestId: String, message: String): Boolean =
        mainDispatcher.execute { cameraActivity?.rejectHostLocation(requestId, message) ?: false }

    fun updateLocation(sessionId: String, payload: String): Boolean =
        mainDispatcher.execute { cameraActivity?.updateHostLocation(sessionId, payload) ?: false }
}
