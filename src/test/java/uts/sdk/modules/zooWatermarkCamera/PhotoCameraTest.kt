package uts.sdk.modules.zooWatermarkCamera

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import uts.example.DeviceStandIn

class PhotoCameraTest : HostPageTestBase() {
	private val background = Color.rgb(40, 120, 200)

	private fun near(a: Int, b: Int) = Math.abs(Color.red(a) - Color.red(b)) < 12 && Math.abs(Color.blue(a) - Color.blue(b)) < 12

	@Test
	fun photoIsTakenWithTheWatermarkBurnedIn() {
		val camera = openCamera()
		val state = getWatermarkCameraState()
		assertTrue(state.isOpen)
		assertEquals("photo", state.captureMode)
		assertEquals("builtin-04", state.selectedTemplateId)
		assertTrue(state.canCapture)

		shoot(camera)
		deliver(camera)

		assertEquals(listOf("success", "complete"), events)
		val file = success!!.file
		assertEquals("builtin-04", file.usedTemplateId)
		assertEquals("张三", file.usedFields!!.getString("photographer"))
		assertEquals("back", file.cameraFacing)
		assertEquals("off", file.flashMode)
		assertTrue(file.showWatermark)
		assertTrue(file.previewUrl!!.startsWith("content://uts.sdk.modules.zooWatermarkCamera.zoo_watermark_camera.preview/capture/"))
		assertTrue(File(file.thumbTempFilePath).isFile)
		assertEquals(640, file.width.toInt())
		// The watermark sits at the bottom left (lb), so that corner is no longer the plain frame.
		assertFalse(near(pixel(file.tempFilePath, 30, 440), background))
		assertTrue(near(pixel(file.tempFilePath, 600, 30), background))
		assertFalse(getWatermarkCameraState().isOpen)
	}

	@Test
	fun flashAndPositionReachTheResult() {
		val camera = openCamera()
		DeviceStandIn.tap(camera, "闪光灯")
		DeviceStandIn.tap(camera, "闪光灯")
		DeviceStandIn.tap(camera, "水印设置")
		DeviceStandIn.tap(camera, "rt")
		shoot(camera)
		deliver(camera)

		val file = success!!.file
		assertEquals("auto", file.flashMode)
		assertFalse(near(pixel(file.tempFilePath, 610, 30), background))
		assertTrue(near(pixel(file.tempFilePath, 30, 440), background))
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
		assertEquals("", file.usedTemplateId)
		assertTrue(near(pixel(file.tempFilePath, 30, 440), background))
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
		openWatermarkCamera(ZooWatermarkCameraOptions(fail = { busy = it.errCode }))
		assertEquals(9013002, busy)
	}

	@Test
	fun noCameraEndsInInitFailure() {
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
		camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
		deliver(camera)
		assertEquals(9013005, failure!!.errCode)
	}
}
