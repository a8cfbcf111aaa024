/*
 * Tests the single-photo path and the camera screen's controls. Each test opens the camera through
 * HostPageTestBase, changes a setting, shoots and delivers, then checks the result or failure
 * code. Pixels of the saved file are also checked: a corner that still matches the plain frame
 * colour has no watermark, and one that does not match has it. Other tests cover the state on
 * open, rotation, focus ring placement, which watermark fields stay editable, and the busy, init
 * and permission failure codes.
 */
package uts.sdk.modules.zooWatermarkCamera

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import io.dcloud.uts.UTSJSONObject
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import uts.example.DeviceStandIn

class PhotoCameraTest : HostPageTestBase() {
	@Test
	fun photoIsTakenWithTheWatermarkBurnedIn() {
		val camera = openCamera()
		val state = getWatermarkCameraState()
		assertTrue(state.isOpen)
		assertEquals("photo", state.captureMode)
		assertEquals("builtin-04", state.selectedTemplateId)
		// On open with default settings, the mode is photo, the template is builtin-04 and capture
		// is allowed.
		assertTrue(state.canCapture)

		shoot(camera)
		deliver(camera)

		assertEquals(listOf("success", "complete"), events)
		val file = success!!.file
		assertEquals("builtin-04", file.usedTemplateId)
		// 张三 appears as photographer even though nothing was typed in this test.
		assertEquals("张三", file.usedFields!!.getString("photographer"))
		assertEquals("back", file.cameraFacing)
		assertEquals("off", file.flashMode)
		assertTrue(file.showWatermark)
		// The preview URL uses the module's content provider authority under capture/.
		assertTrue(file.previewUrl!!.startsWith("content://uts.sdk.modules.zooWatermarkCamera.zoo_watermark_camera.preview/capture/"))
		assertTrue(File(file.thumbTempFilePath).isFile)
		assertEquals(640, file.width.toInt())
		// The watermark sits at the bottom left (lb), so that corner is no longer the plain frame.
		assertFalse(plain(pixel(file.tempFilePath, 30, 440)))
		// The opposite corner, top right, stays plain.
		assertTrue(plain(pixel(file.tempFilePath, 600, 30)))
		// The session closes once the result is delivered.
		assertFalse(getWatermarkCameraState().isOpen)
	}

	@Test
	fun flashAndPositionReachTheResult() {
		val camera = openCamera()
		DeviceStandIn.tap(camera, "闪光灯")
		// Starting from off, two taps on 闪光灯 end on auto.
		DeviceStandIn.tap(camera, "闪光灯")
		DeviceStandIn.tap(camera, "水印设置")
		// rt moves the watermark to the top right, so that corner is marked and the bottom left is
		// plain.
		DeviceStandIn.tap(camera, "rt")
		shoot(camera)
		deliver(camera)

		val file = success!!.file
		assertEquals("auto", file.flashMode)
		assertFalse(plain(pixel(file.tempFilePath, 610, 30)))
		assertTrue(plain(pixel(file.tempFilePath, 30, 440)))
	}

	@Test
	fun topCentreIsMarkedAndBurnedAtTheTop() {
		// A 100x100 tc icon must be drawn in its tint colour near the top centre, at (50, 32).
		val icon = ZooPositionIconView(app, "tc").apply { layout(0, 0, 100, 100) }
		val drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).also { icon.draw(Canvas(it)) }
		assertEquals(icon.tintColor, drawn.getPixel(50, 32))
		val camera = openCamera()
		DeviceStandIn.tap(camera, "水印设置")
		DeviceStandIn.tap(camera, "tc")
		shoot(camera)
		deliver(camera)

		assertFalse(plain(pixel(success!!.file.tempFilePath, 320, 30)))
		assertTrue(plain(pixel(success!!.file.tempFilePath, 320, 450)))
	}

	@Test
	fun hostDataWithoutTimeEditingLocksTheTimestamp() {
		val camera = openCamera(options().apply { watermarkData = UTSJSONObject().apply { this["title"] = "巡检" } })
		DeviceStandIn.tap(camera, "水印设置")
		// Only the photographer stays editable; 拍摄时间 is shown as locked text.
		assertEquals(1, camera.window.decorView.rootView.touchables.count { it is EditText })
	}

	@Test
	fun hiddenWatermarkLeavesThePhotoUnburned() {
		val camera = openCamera()
		DeviceStandIn.tap(camera, "水印开关")
		assertFalse(getWatermarkCameraState().showWatermark)
		shoot(camera)
		deliver(camera)

		val file = success!!.file
		assertFalse(file.showWatermark)
		// A hidden watermark reports an empty template id and leaves the default corner plain.
		assertEquals("", file.usedTemplateId)
		assertTrue(plain(pixel(file.tempFilePath, 30, 440)))
	}

	@Test
	fun turningThePhoneKeepsTheTask() {
		val camera = openCamera()
		// configurationChange keeps the same activity instance, so the task gets no events before
		// the shot.
		opened.last().configurationChange(Configuration(camera.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
		assertFalse(camera.isDestroyed)
		assertEquals(listOf<String>(), events)
		shoot(camera)
		deliver(camera)
		assertEquals(listOf("success", "complete"), events)
	}

	@Test
	fun focusFrameIsCentredOnTheTap() {
		val camera = openCamera()
		val ring = find(camera.window.decorView, ZooFocusRingView::class.java)!!
		val preview = ring.parent as View
		// A tap at (100, 120) in the preview; the ring's centre, in preview coordinates, must land
		// within 1 px of it.
		preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 120f, 0))
		preview.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100f, 120f, 0))
		device.idle()
		assertEquals(View.VISIBLE, ring.visibility)
		assertEquals(100f, ring.left + ring.focusCenterX(), 1f)
		assertEquals(120f, ring.top + ring.focusCenterY(), 1f)
	}

	@Test
	fun turnedPhoneShowsTheWatermarkWhereThePhotoGetsIt() {
		val camera = openCamera()
		device.idle()
		// Turned clockwise: the photo's bottom left (lb) lies at the screen's bottom right.
		OrientationListener(camera).onOrientationChanged(90)
		device.idle()
		val overlay = find(camera.window.decorView, ZooPassthroughLinearLayout::class.java)!!
		val preview = overlay.parent as View
		// The overlay is rotated by -90 and centred in the preview's lower-right quarter.
		assertEquals(-90f, overlay.rotation)
		assertTrue(overlay.left + overlay.width / 2 > preview.width / 2)
		assertTrue(overlay.top + overlay.height / 2 > preview.height / 2)
	}

	@Test
	fun closeCancelsTheTask() {
		val camera = openCamera()
		DeviceStandIn.tap(camera, "关闭")
		deliver(camera)
		assertEquals(9013003, failure!!.errCode)
		assertEquals(listOf("fail", "complete"), events)
	}

	@Test
	fun secondOpenWhileTheCameraIsOpenIsBusy() {
		openCamera()
		var busy: Number? = null
		// The second open sets only fail, and it is rejected with 9013002 while the first session
		// is open.
		openWatermarkCamera(ZooWatermarkCameraOptions(fail = { busy = it.errCode }))
		assertEquals(9013002, busy)
	}

	@Test
	fun noCameraEndsInInitFailure() {
		// No back camera is added here, so the camera cannot bind and finishes with 9013008.
		openWatermarkCamera(options())
		val camera = launchNext(ZooWatermarkCameraActivity::class.java)!!
		deliver(camera)
		assertEquals(9013008, failure!!.errCode)
	}

	@Test
	fun deniedCameraPermissionFails() {
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
		openWatermarkCamera(options())
		val camera = launchNext(ZooWatermarkCameraActivity::class.java)!!
		val request = shadowOf(camera).lastRequestedPermission
		// Denying the camera permission request finishes the activity with 9013005.
		camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
		deliver(camera)
		assertEquals(9013005, failure!!.errCode)
	}
}
