/*
 * Tests the route from the camera's 相册 control to ZooWatermarkEditorActivity. cameraToGallery
 * opens the camera, types 李四 into the watermark settings and leaves for the gallery. The photo
 * then comes from the system document picker or, with useZooMediaPicker, from a host adapter
 * answered by request id through resolveLocalPhotoResult or rejectLocalPhotoResult. editAndSave
 * taps the given tools and then 完成. The checks on the delivered file show that fields typed on the
 * camera carry over and that the watermark lands where the camera or editor placed it. Cancelling,
 * a missing adapter and an unreadable photo each take their own route.
 */
package uts.sdk.modules.zooWatermarkCamera

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import uts.example.DeviceStandIn

class LocalPhotoEditorTest : HostPageTestBase() {
	/**
	 * Request ids that the adapter callback received, in order; the tests answer requests[0].
	 */
	private val requests = mutableListOf<String>()

	/**
	 * Uses a uniquely named cache file so two picks in one test cannot overwrite each other.
	 */
	private fun pickedPhoto(bytes: ByteArray = DeviceStandIn.jpeg()): String =
		File(app.cacheDir, "picked-${System.nanoTime()}.jpg").apply { writeBytes(bytes) }.absolutePath

	/** Opens the camera, types a photographer into the watermark and hands over to the local photo. */
	private fun cameraToGallery(cameraOptions: ZooWatermarkCameraOptions = options()) {
		val camera = openCamera(cameraOptions)
		DeviceStandIn.tap(camera, "水印设置")
		(camera.window.decorView.rootView.touchables.first { it is EditText } as EditText).setText("李四")
		DeviceStandIn.tap(camera, "相册")
		deliver(camera)
	}

	private fun editAndSave(vararg tools: String) {
		val editor = launchNext(ZooWatermarkEditorActivity::class.java)!!
		device.idle()
		tools.forEach { DeviceStandIn.tap(editor, it) }
		DeviceStandIn.tap(editor, "完成")
		deliver(editor)
	}

	private fun useAdapter() {
		// The adapter only records the request id. Tests answer it later, which lets them try
		// unknown ids first.
		configureWatermarkCamera(ZooWatermarkCameraRuntimeConfig(useZooMediaPicker = true)) { _, requestId -> requests.add(requestId) }
	}

	@Test
	fun systemAlbumPhotoIsEditedAndReturnedWatermarked() {
		cameraToGallery()
		val album = Uri.parse("content://media/external/images/media/42")
		shadowOf(app.contentResolver).registerInputStream(album, ByteArrayInputStream(DeviceStandIn.jpeg()))
		// answerNext returns the intent the page launched, which confirms the system picker was
		// used, and answers it with the registered album URI.
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, device.answerNext(Activity.RESULT_OK, Intent().setData(album))!!.action)
		// Removing the watermark and adding it back must keep the template and the 李四 typed on the
		// camera.
		editAndSave("移除水印", "添加水印", "切换位置")

		val file = success!!.file
		assertEquals("builtin-04", file.usedTemplateId)
		assertEquals("李四", file.usedFields!!.getString("photographer"))
		// The album photo comes out 640 wide, the same as a camera shot in PhotoCameraTest.
		assertEquals(640, file.width.toInt())
		// 切换位置 moved it from the camera's bottom left (lb) to the top left.
		assertFalse(plain(pixel(file.tempFilePath, 30, 30)))
		assertTrue(plain(pixel(file.tempFilePath, 30, 440)))
	}

	@Test
	fun adapterPhotoIsEdited() {
		useAdapter()
		cameraToGallery()
		assertEquals(1, requests.size)
		// Neither answer for local-photo-0 starts an activity. Only the id the adapter was given
		// opens the editor.
		rejectLocalPhotoResult("local-photo-0", "stale")
		resolveLocalPhotoResult("local-photo-0", ZooLocalPhotoPickedFile(pickedPhoto()))
		assertNull(shadowOf(page).nextStartedActivityForResult)
		resolveLocalPhotoResult(requests[0], ZooLocalPhotoPickedFile(pickedPhoto()))
		editAndSave()
		assertEquals("李四", success!!.file.usedFields!!.getString("photographer"))
	}

	@Test
	fun withoutEditingThePickedPhotoIsWatermarkedAtOnce() {
		useAdapter()
		// With enableEdit false, the editor finishes by itself once launched and burns the
		// watermark without any taps.
		cameraToGallery(options().apply { enableEdit = false })
		resolveLocalPhotoResult(requests[0], ZooLocalPhotoPickedFile(pickedPhoto()))
		val editor = launchNext(ZooWatermarkEditorActivity::class.java)!!
		assertTrue(editor.isFinishing)
		deliver(editor)
		assertEquals("李四", success!!.file.usedFields!!.getString("photographer"))
		// The bottom-left corner is no longer plain, so the watermark went in at the default
		// position.
		assertFalse(plain(pixel(success!!.file.tempFilePath, 30, 440)))
	}

	@Test
	fun topCentreFromTheCameraIsPreviewedAndSavedThere() {
		// A tc default position must reach both the editor preview and the saved file.
		configureWatermarkCamera(ZooWatermarkCameraRuntimeConfig(defaults = ZooWatermarkCameraDefaultsConfig(watermarkPosition = "tc")))
		useAdapter()
		cameraToGallery()
		resolveLocalPhotoResult(requests[0], ZooLocalPhotoPickedFile(pickedPhoto()))
		val editor = launchNext(ZooWatermarkEditorActivity::class.java)!!
		device.idle()
		val canvasHost = find(editor.window.decorView, ImageView::class.java)!!.parent as ViewGroup
		// Child 1 of the image's parent is taken as the watermark preview. Its centre must lie
		// within 2 px of the canvas's vertical centre line, and its top must be in the upper half.
		val preview = canvasHost.getChildAt(1)
		assertEquals(canvasHost.width / 2f, preview.left + preview.width / 2f, 2f)
		assertTrue(preview.top < canvasHost.height / 2)
		DeviceStandIn.tap(editor, "完成")
		deliver(editor)

		// At x 320 on the 640-wide photo, the top centre is marked and the bottom centre is plain.
		assertFalse(plain(pixel(success!!.file.tempFilePath, 320, 30)))
		assertTrue(plain(pixel(success!!.file.tempFilePath, 320, 450)))
	}

	@Test
	fun adapterCancelReopensTheCamera() {
		useAdapter()
		cameraToGallery()
		rejectLocalPhotoResult(requests[0], "user cancel")
		// Rejecting the adapter's request reopens the camera instead of failing the task, so
		// failure stays null.
		assertEquals(ZooWatermarkCameraActivity::class.java.name, shadowOf(page).nextStartedActivityForResult.intent.component!!.className)
		assertNull(failure)
	}

	@Test
	fun missingAdapterShowsTheDialogThenTheAlbum() {
		// useZooMediaPicker is set but no adapter callback is given. A dialog appears, and its
		// positive button leads to the system document picker.
		configureWatermarkCamera(ZooWatermarkCameraRuntimeConfig(useZooMediaPicker = true))
		cameraToGallery()
		val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
		device.idle()
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(page).nextStartedActivityForResult.intent.action)
	}

	@Test
	fun editorBackCancels() {
		useAdapter()
		cameraToGallery()
		resolveLocalPhotoResult(requests[0], ZooLocalPhotoPickedFile(pickedPhoto()))
		val editor = launchNext(ZooWatermarkEditorActivity::class.java)!!
		DeviceStandIn.tap(editor, "取消编辑")
		deliver(editor)
		// 取消编辑 in the editor ends with the same 9013003 as closing the camera.
		assertEquals(9013003, failure!!.errCode)
	}

	@Test
	fun unreadablePhotoFails() {
		useAdapter()
		cameraToGallery()
		resolveLocalPhotoResult(requests[0], ZooLocalPhotoPickedFile(pickedPhoto("not an image".toByteArray())))
		deliver(launchNext(ZooWatermarkEditorActivity::class.java)!!)
		// Bytes that are not an image are accepted on resolve, but the editor fails with 9013009.
		assertEquals(9013009, failure!!.errCode)
	}
}
