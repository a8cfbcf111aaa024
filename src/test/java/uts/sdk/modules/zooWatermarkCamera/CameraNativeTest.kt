package uts.sdk.modules.zooWatermarkCamera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class CameraNativeTest : HostPageTestBase() {
	private val snapshot = ZooWatermarkCameraNative.CaptureSnapshot(true, "back", 1.0, "off")

	/** Stashes a photo as the editor does, with an original where [withOriginal]. */
	private fun stashPhoto(mode: String, withOriginal: Boolean = false, keep: Boolean = false): String {
		val output = ZooWatermarkCameraNative.saveBitmapToTemp(app, Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888))
		val original = if (withOriginal) ZooWatermarkCameraNative.saveBitmapToTemp(app, Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)) else null
		ZooWatermarkCameraNative.stashResult(app, output.absolutePath, output.name, 1200, 800, output.length(), "builtin-04",
			UTSJSONObject(), original?.absolutePath, "watermarked", snapshot)
		ZooWatermarkCameraNative.markPendingResult(mode, keepOriginalPhoto = keep, finishActivityOnReady = false)
		return output.absolutePath
	}

	@Test
	fun resultIsTakenOnce() {
		stashPhoto("photo")
		assertNotNull(ZooWatermarkCameraNative.takeResult())
		assertNull(ZooWatermarkCameraNative.takeResult())
	}

	@Test
	fun burstComesBackInOrderWithKeptOriginalsFirst() {
		currentOptions = options()
		val first = stashPhoto("burst", withOriginal = true, keep = true)
		val second = stashPhoto("burst", withOriginal = true, keep = true)
		takeNativeResult()
		val files = success!!.files
		assertEquals(listOf("original", "watermarked", "original", "watermarked"), files.map { it.resultType })
		assertEquals(listOf(first, second), files.filter { it.resultType == "watermarked" }.map { it.tempFilePath })
		assertEquals(first, success!!.file.tempFilePath)
		assertEquals(0, ZooWatermarkCameraNative.takeBurstResultCount())
	}

	@Test
	fun previewUrlIsReadOnlyAndTheThumbnailIsSmall() {
		stashPhoto("photo")
		val result = ZooWatermarkCameraNative.takeResult()!!
		val uri = Uri.parse(result.getString("previewUrl"))
		assertEquals("content", uri.scheme)
		assertNotNull(app.contentResolver.openFileDescriptor(uri, "r"))
		val refused = try { app.contentResolver.openFileDescriptor(uri, "rw"); false } catch (_: FileNotFoundException) { true }
		assertEquals(true, refused)
		assertEquals(400, BitmapFactory.decodeFile(result.getString("thumbTempFilePath")).width)
	}

	@Test
	fun idleStateParsesWithTheConfiguredWatermark() {
		configureWatermarkCamera(ZooWatermarkCameraRuntimeConfig(defaults = ZooWatermarkCameraDefaultsConfig(showWatermark = false)))
		val state = getWatermarkCameraState()
		assertFalse(state.isOpen)
		assertFalse(state.showWatermark)
		assertEquals("idle", state.locationStatus)
		assertEquals("", state.sessionId)
	}

	@Test
	fun hostDataIsSerialized() {
		val data = UTSJSONObject(mapOf("title" to "巡检", "watermarkId" to 8))
		assertEquals("{\"title\":\"巡检\",\"watermarkId\":8}", ZooWatermarkCameraNative.serializeWatermarkData(data))
		assertEquals("{\"title\":1}", ZooWatermarkCameraNative.serializeWatermarkData("{\"title\":1}"))
		assertEquals("[{\"id\":\"t1\"}]", ZooWatermarkCameraNative.serializeTemplates(_uA<Any>(UTSJSONObject(mapOf("id" to "t1")))))
	}
}
