/*
 * Works the ZooWatermarkCameraNative result store directly, without opening the camera. stashPhoto
 * saves a 1200x800 bitmap to a temp file, stashes it with template builtin-04 and a fixed
 * snapshot, and marks it pending in photo mode without finishing an activity. The tests check that
 * takeResult hands the result out once, that its previewUrl is a read-only content URI with a
 * small thumbnail, and that getWatermarkCameraState reports an idle session with the configured
 * watermark flag.
 */
package uts.sdk.modules.zooWatermarkCamera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import io.dcloud.uts.UTSJSONObject
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class CameraNativeTest : HostPageTestBase() {
	private val snapshot = ZooWatermarkCameraNative.CaptureSnapshot(true, "back", 1.0, "off")

	/** Stashes a photo as the editor does. */
	private fun stashPhoto(mode: String) {
		val output = ZooWatermarkCameraNative.saveBitmapToTemp(app, Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888))
		ZooWatermarkCameraNative.stashResult(app, output.absolutePath, output.name, 1200, 800, output.length(), "builtin-04",
			UTSJSONObject(), null, "watermarked", snapshot)
		ZooWatermarkCameraNative.markPendingResult(mode, finishActivityOnReady = false)
	}

	@Test
	fun resultIsTakenOnce() {
		stashPhoto("photo")
		assertNotNull(ZooWatermarkCameraNative.takeResult())
		// The first take clears the result, so the second take returns null.
		assertNull(ZooWatermarkCameraNative.takeResult())
	}

	@Test
	fun previewUrlIsReadOnlyAndTheThumbnailIsSmall() {
		stashPhoto("photo")
		val result = ZooWatermarkCameraNative.takeResult()!!
		val uri = Uri.parse(result.getString("previewUrl"))
		assertEquals("content", uri.scheme)
		assertNotNull(app.contentResolver.openFileDescriptor(uri, "r"))
		// Opening the URI for writing must throw FileNotFoundException, while opening it read-only
		// succeeds.
		val refused = try { app.contentResolver.openFileDescriptor(uri, "rw"); false } catch (_: FileNotFoundException) { true }
		assertEquals(true, refused)
		// A 1200-wide source gives a 400-wide thumbnail, so the thumbnail is scaled down rather
		// than copied at full size.
		assertEquals(400, BitmapFactory.decodeFile(result.getString("thumbTempFilePath")).width)
	}

	@Test
	fun idleStateParsesWithTheConfiguredWatermark() {
		configureWatermarkCamera(ZooWatermarkCameraRuntimeConfig(defaults = ZooWatermarkCameraDefaultsConfig(showWatermark = false)))
		val state = getWatermarkCameraState()
		assertFalse(state.isOpen)
		assertFalse(state.showWatermark)
		assertEquals("idle", state.locationStatus)
		// With no open session, the session id is the empty string.
		assertEquals("", state.sessionId)
	}
}
