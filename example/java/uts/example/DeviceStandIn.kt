/*
 * Stand-in for the device and the system around the host page under Robolectric: a back camera
 * registered through Robolectric's camera shadows (so CameraX binds), an AVC encoder, a JPEG where
 * the camera would deliver a frame, and the system's part of starting the next activity and handing
 * its result back to the page. No frame or codec exists here, so the camera's JPEG and clip are
 * handed in by the caller.
 */
package uts.example

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics.*
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.util.Range
import android.util.Rational
import android.util.Size
import android.util.SizeF
import android.view.View
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.StreamConfigurationMapBuilder

class DeviceStandIn(val page: HostPageActivity) {
	private var started: Intent? = null

	/** The activity that the page (or the modules through it) started last, created and resumed. */
	fun <T : Activity> launchNext(type: Class<T>): ActivityController<T>? {
		val next = shadowOf(page).nextStartedActivityForResult ?: return null
		started = next.intent
		return Robolectric.buildActivity(type, next.intent).setup()
	}

	/** Hands the finished activity's result back to the page, as the system does. */
	fun deliverResult(activity: Activity) {
		val result = shadowOf(activity)
		shadowOf(page).receiveResult(started ?: Intent(), result.resultCode, result.resultIntent)
	}

	/** Answers the activity that the page started last (the system album, say) with [resultCode] and [data]. */
	fun answerNext(resultCode: Int, data: Intent?): Intent? {
		val next = shadowOf(page).nextStartedActivityForResult ?: return null
		shadowOf(page).receiveResult(next.intent, resultCode, data)
		return next.intent
	}

	/** Runs the main looper for [ms] of clock time, letting background threads post back. */
	fun idle(ms: Long = 50) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
	}

	fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
		val end = System.currentTimeMillis() + timeoutMs
		while (System.currentTimeMillis() < end) {
			idle()
			if (condition()) return true
			Thread.sleep(20)
		}
		return condition()
	}

	companion object {
		/** Clicks the control labelled [label] (its text or content description), as a finger would. */
		fun tap(activity: Activity, label: String) {
			val found = ArrayList<View>()
			activity.window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
			var view: View = found.first { it.contentDescription?.toString() == label || (it as? TextView)?.text?.toString() == label }
			while (!view.hasOnClickListeners() && view.parent is View) view = view.parent as View
			view.performClick()
		}

		fun jpeg(width: Int = 640, height: Int = 480, color: Int = Color.rgb(40, 120, 200)): ByteArray {
			val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
			Canvas(bitmap).drawColor(color)
			val out = ByteArrayOutputStream()
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
			return out.toByteArray()
		}

		fun shutDownCamera(context: Context) {
			ProcessCameraProvider.getInstance(context).get().shutdownAsync().get()
		}

		fun addBackCamera(context: Context) {
			val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
			if (manager.cameraIdList.contains("0")) return
			val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
			val shadow = shadowOf(chars)
			val sizes = listOf(Size(4032, 3024), Size(1920, 1080), Size(1280, 720), Size(640, 480), Size(320, 240))
			val map = StreamConfigurationMapBuilder.newBuilder().apply {
				for (size in sizes) {
					addOutputSize(0x22, size)
					addOutputSize(android.graphics.ImageFormat.YUV_420_888, size)
					addOutputSize(0x21, size)
				}
			}.build()
			shadow.set(SCALER_STREAM_CONFIGURATION_MAP, map)
			shadow.set(LENS_FACING, CameraMetadata.LENS_FACING_BACK)
			shadow.set(SENSOR_ORIENTATION, 90)
			shadow.set(INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
			shadow.set(REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
			shadow.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4032, 3024))
			shadow.set(SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(4032, 3024))
			shadow.set(SENSOR_INFO_PHYSICAL_SIZE, SizeF(5.6f, 4.2f))
			shadow.set(LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4.2f))
			shadow.set(LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
			shadow.set(FLASH_INFO_AVAILABLE, true)
			shadow.set(CONTROL_AF_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
				CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO))
			shadow.set(CONTROL_AE_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AE_MODE_ON, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH,
				CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH))
			shadow.set(CONTROL_AWB_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AWB_MODE_AUTO))
			shadow.set(CONTROL_MAX_REGIONS_AF, 1)
			shadow.set(CONTROL_MAX_REGIONS_AE, 1)
			shadow.set(CONTROL_MAX_REGIONS_AWB, 1)
			shadow.set(SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
			shadow.set(CONTROL_ZOOM_RATIO_RANGE, Range(1f, 4f))
			shadow.set(CONTROL_AE_COMPENSATION_RANGE, Range(-6, 6))
			shadow.set(CONTROL_AE_COMPENSATION_STEP, Rational(1, 3))
			shadow.set(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
			shadow.set(CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, intArrayOf(CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF))
			shadow.set(LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, intArrayOf(CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF))
			shadow.set(JPEG_AVAILABLE_THUMBNAIL_SIZES, arrayOf(Size(0, 0), Size(320, 240)))
			shadow.set(SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
			shadowOf(manager).addCamera("0", chars)
		}

		fun addAvcEncoder() {
			val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) }
			val level = CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; this.level = CodecProfileLevel.AVCLevel51 }
			val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
				.setMediaFormat(format).setIsEncoder(true).setProfileLevels(arrayOf(level))
				.setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface, CodecCapabilities.COLOR_FormatYUV420Flexible))
				.build()
			val info: MediaCodecInfo = MediaCodecInfoBuilder.newBuilder()
				.setName("standin.avc.encoder").setIsEncoder(true).setIsHardwareAccelerated(true).setCapabilities(caps).build()
			ShadowMediaCodecList.addCodec(info)
		}
	}
}
