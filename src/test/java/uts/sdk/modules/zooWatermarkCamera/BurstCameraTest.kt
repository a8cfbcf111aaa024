/*
 * Tests burst capture in the camera opened by HostPageTestBase. burstShots taps 连拍 and shoots
 * count times. After each shot it waits until the native burst store holds that many results and
 * the camera can shoot again, or until the max is reached. The tests then finish or close the
 * burst and check the delivered files, the block at the max count, that the mode stays burst, and
 * that cancelling empties the store for the next session.
 */
package uts.sdk.modules.zooWatermarkCamera

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import uts.example.DeviceStandIn

class BurstCameraTest : HostPageTestBase() {
	private fun burstShots(camera: ZooWatermarkCameraActivity, count: Int, max: Int = 10) {
		DeviceStandIn.tap(camera, "连拍")
		for (shot in 1..count) {
			shoot(camera)
			// Waiting for canCaptureNow keeps the next shutter press from landing while the camera
			// is busy. At the max count capture stays disallowed, so only the count is awaited
			// there.
			device.waitUntil { ZooWatermarkCameraNative.takeBurstResultCount() == shot && (camera.canCaptureNow() || shot == max) }
		}
		device.idle(200)
	}

	@Test
	fun burstReturnsEveryShotInOrderWithKeptOriginalsFirst() {
		val camera = openCamera()
		keepOriginal(camera, "保留原始照片")
		burstShots(camera, 3)
		assertFalse(camera.isFinishing)
		// Paths are read before 完成连拍 so they can be matched against the watermarked files of the
		// final result.
		val paths = (0 until 3).map { ZooWatermarkCameraNative.takeBurstResultAt(it.toDouble())!!.getString("tempFilePath") }
		DeviceStandIn.tap(camera, "完成连拍")
		deliver(camera)

		val result = success!!
		assertEquals("burst", result.captureMode)
		// With keep-original on, each of the three shots yields an original and then a watermarked
		// file, six files in all.
		assertEquals(listOf("original", "watermarked").let { it + it + it }, result.files.map { it.resultType })
		assertEquals(paths, result.files.filter { it.resultType == "watermarked" }.map { it.tempFilePath })
		// result.file is the first shot's watermarked copy.
		assertEquals(paths[0], result.file.tempFilePath)
		assertEquals(0, ZooWatermarkCameraNative.takeBurstResultCount())
	}

	@Test
	fun burstStopsAtTheMaxCount() {
		configureWatermarkCamera(ZooWatermarkCameraRuntimeConfig(defaults = ZooWatermarkCameraDefaultsConfig(burstMaxCount = 2)))
		val camera = openCamera()
		burstShots(camera, 2, max = 2)
		assertFalse(getWatermarkCameraState().canCapture)
	}

	@Test
	fun shotsTakenKeepTheCameraInBurst() {
		val camera = openCamera()
		burstShots(camera, 1)
		DeviceStandIn.tap(camera, "照片")
		assertEquals("burst", getWatermarkCameraState().captureMode)
	}

	@Test
	fun closingAfterShotsCancelsAndClearsTheBurst() {
		val camera = openCamera()
		burstShots(camera, 2)
		DeviceStandIn.tap(camera, "关闭")
		deliver(camera)
		// Closing after shots gives the same 9013003 that closeCancelsTheTask expects, not a
		// success carrying the shots.
		assertEquals(9013003, failure!!.errCode)
		assertEquals(0, ZooWatermarkCameraNative.takeBurstResultCount())

		// Reset so the check below sees only the new session. A single photo-mode file there shows
		// that no leftover burst files were added to it.
		success = null
		val next = openCamera()
		shoot(next)
		deliver(next)
		assertEquals(1, success!!.files.length.toInt())
		assertEquals("photo", success!!.captureMode)
	}
}
