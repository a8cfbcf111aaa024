package uts.sdk.modules.zooWatermarkCamera

import android.content.Context
import java.io.File

private const val JPEG_QUALITY = 92
private const val THUMB_MAX_EDGE = 400
private const val THUMB_QUALITY = 75
const val ZOO_WM_CAPTURE_DIR = "zoo-watermark-camera-capture"
private const val ZOO_WM_NATIVE_ALBUM_REQUEST_CODE = 28942

/**
 * getExternalFilesDir returns null when external storage is unavailable. The capture directory
 * then falls back to cacheDir.
 */
internal fun zooCaptureDir(context: Context) = File(
    context.getExternalFilesDir(null) ?: context.cacheDir,
    ZOO_WM_CAPTURE_DIR
)
