/*
 * Drives the video path of the camera activity. A recording is started and stopped with two taps,
 * then the watermark export is finished through ExportTransformerListener.onCompleted with files
 * written to disk. Each test calls deliver before reading the outcome. The tests check the success
 * and complete events, or the failure code 9013009 for an unreadable clip, an empty output and a
 * thumbnail that can't be written.
 */
package uts.sdk.modules.zooWatermarkCamera

import android.graphics.Bitmap
import androidx.media3.common.MediaItem
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.ExportResult
import io.dcloud.uts.UTSJSONObject
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import uts.example.DeviceStandIn

class VideoCameraTest : HostPageTestBase() {
	/**
	 * A one-clip composition that serves only as the argument onCompleted takes.
	 */
	private val composition = Composition.Builder(
		EditedMediaItemSequence.withAudioAndVideoFrom(listOf(EditedMediaItem.Builder(MediaItem.fromUri("file:///clip.mp4")).build()))
	).build()

	/**
	 * Creates the folder when needed and writes a file of the given length, filled with the byte
	 * 7. The tests read only its length, e.g. 0 for empty output and 256 for the reported size.
	 */
	private fun clip(dir: File, name: String, bytes: Int): File = File(dir.apply { mkdirs() }, name).apply { writeBytes(ByteArray(bytes) { 7 }) }

	private fun openRecorded(): ZooWatermarkCameraActivity {
		val camera = openCamera(options(mode = "video"))
		// The first tap on the capture button starts recording and the second stops it, as the two
		// assertions check.
		DeviceStandIn.tap(camera, "拍摄")
		assertTrue(camera.isRecording())
		DeviceStandIn.tap(camera, "拍摄")
		assertFalse(camera.isRecording())
		return camera
	}

	@Test
	fun recordedClipGoesToTheWatermarkExport() {
		val camera = openRecorded()
		assertEquals("video", getWatermarkCameraState().captureMode)
		// No clip is recorded here: the device stand-in hands in one that no decoder can read.
		camera.onVideoRecorded(clip(zooCaptureDir(app), "zoo_video_raw.mp4", 64), 1000L)
		// exportingVideo is true right after the hand-off and false once deliver has run and the
		// failure has arrived.
		assertTrue(camera.exportingVideo)
		deliver(camera)

		assertEquals(9013009, failure!!.errCode)
		assertFalse(camera.exportingVideo)
		// A failed export leaves no zoo_video_wm_ file behind in the capture folder.
		assertTrue(zooCaptureDir(app).listFiles()!!.none { it.name.startsWith("zoo_video_wm_") })
	}

	@Test
	fun completedExportReturnsTheVideoAndTheKeptOriginal() {
		val camera = openRecorded()
		keepOriginal(camera, "保留原始视频")
		val original = clip(zooCaptureDir(app), "zoo_video_raw.mp4", 128)
		val output = clip(zooCaptureDir(app), "zoo_video_wm_1.mp4", 256)
		// The original goes in as the last argument and 1500 as the duration. The result reports
		// that duration and the 256-byte output size, with the original listed first.
		ExportTransformerListener(output, camera, 1500L, UTSJSONObject(), original).onCompleted(composition, ExportResult.Builder().build())
		deliver(camera)

		assertEquals(listOf("success", "complete"), events)
		val result = success!!
		assertTrue(result.keepOriginalVideo)
		assertEquals(listOf("original", "watermarked"), result.files.map { it.resultType })
		assertEquals("video", result.file.mediaType)
		assertEquals("mp4", result.file.fileExtension)
		assertEquals(1500L, result.file.duration.toLong())
		assertEquals(256L, result.file.size.toLong())
		assertEquals(original.absolutePath, result.files[0].tempFilePath)
	}

	@Test
	fun emptyExportOutputFails() {
		val camera = openRecorded()
		val output = clip(zooCaptureDir(app), "zoo_video_wm_1.mp4", 0)
		// One zero-byte file stands as both the output and the original.
		ExportTransformerListener(output, camera, 1500L, UTSJSONObject(), output).onCompleted(composition, ExportResult.Builder().build())
		deliver(camera)
		assertEquals(9013009, failure!!.errCode)
	}

	@Test
	fun stashFailureFails() {
		val camera = openRecorded()
		val output = clip(app.cacheDir, "zoo_video_wm_1.mp4", 256)
		// The clip has a frame, but its thumbnail can't be written: the capture folder is a file.
		ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(output.absolutePath), 1L, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
		zooCaptureDir(app).deleteRecursively()
		zooCaptureDir(app).writeText("not a folder")
		ExportTransformerListener(output, camera, 1500L, UTSJSONObject(), output).onCompleted(composition, ExportResult.Builder().build())
		deliver(camera)
		// Removed before the assertion, so the capture folder path is cleared even when the
		// assertion fails.
		zooCaptureDir(app).delete()
		assertEquals(9013009, failure!!.errCode)
	}
}
