/*
 * Checks how raw runtime settings become the resolved config. Out-of-range numbers are pulled into
 * range, unknown option strings fall back, and a later partial call merges over the earlier
 * settings. A JS adapter makes the media picker available, while the localPhoto section decides
 * whether it is used.
 */
package uts.sdk.modules.zooWatermarkCamera

import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RuntimeConfigTest : HostPageTestBase() {
	@Test
	fun configureClampsNormalisesAndMerges() {
		val resolved = configureWatermarkCamera(ZooWatermarkCameraRuntimeConfig(
			defaults = ZooWatermarkCameraDefaultsConfig(
				watermarkScale = 3, watermarkOpacity = 0.1, watermarkPosition = "middle", cameraFacing = "side",
				zoomRatio = 10, flashMode = "strobe", burstMaxCount = 50
			),
			location = ZooWatermarkCameraLocationConfig(provider = "gps", requestTimeoutMs = 1000, loadingText = "")
		))
		// Each input is out of range: scale 3 resolves to 2.0, opacity 0.1 to 0.25, zoom 10 to
		// 8.0, burst 50 to 30 and a 1000 ms timeout to 3000. The strings "middle", "side",
		// "strobe" and "gps" become "lb", "back", "off" and "system".
		assertEquals(2.0, resolved.watermarkScale.toDouble(), 0.0)
		assertEquals(0.25, resolved.watermarkOpacity.toDouble(), 0.0)
		assertEquals("lb", resolved.watermarkPosition)
		assertEquals("back", resolved.cameraFacing)
		assertEquals(8.0, resolved.zoomRatio.toDouble(), 0.0)
		assertEquals("off", resolved.flashMode)
		assertEquals(30, resolved.burstMaxCount.toInt())
		assertEquals("system", resolved.locationProvider)
		assertEquals(3000, resolved.locationRequestTimeoutMs.toInt())
		assertEquals("定位中...", resolved.locationLoadingText)

		// Only flashMode is given here, yet burstMaxCount still reads 30, so this call merges over
		// what the first call left.
		configureWatermarkCamera(ZooWatermarkCameraRuntimeConfig(defaults = ZooWatermarkCameraDefaultsConfig(flashMode = "torch")))
		val merged = getWatermarkCameraConfig()
		assertEquals("torch", merged.flashMode)
		assertEquals(30, merged.burstMaxCount.toInt())
	}

	@Test
	fun mediaPickerFollowsTheAdapterAndTheLocalPhotoSection() {
		val adapter = object : UTSCallback() {
			override fun invoke(vararg args: Any?): Any? = null
		}
		val resolved = configureWatermarkCameraByJs(ZooWatermarkCameraRuntimeConfigJSONObject().apply {
			useZooMediaPicker = true
			localPhoto = ZooWatermarkCameraLocalPhotoConfig(useZooMediaPicker = false, zooMediaPickerMode = "custom")
		}, adapter)
		assertTrue(resolved.zooMediaPickerAvailable)
		// The localPhoto section's false wins over the top-level true, while the adapter still
		// marks the picker available.
		assertFalse(resolved.useZooMediaPicker)
		assertEquals("custom", resolved.zooMediaPickerMode)
		// A call without an adapter reports the picker unavailable.
		assertFalse(configureWatermarkCamera(ZooWatermarkCameraRuntimeConfig()).zooMediaPickerAvailable)
	}
}
