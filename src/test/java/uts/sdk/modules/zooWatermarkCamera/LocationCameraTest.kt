/*
 * Tests how the camera gets the address it burns into photos. hostProvider configures an external
 * provider that requests automatically on open, with no system fallback, and registers a callback
 * that records the reason, request id and session id. Tests then resolve, reject, time out or
 * update that request and check the state and the photo's addressFull. Other tests cover the
 * system LocationManager with geocoding, the order of permission prompts on first open, a location
 * inside the host's watermarkData, and a location picker that reopens the camera.
 */
package uts.sdk.modules.zooWatermarkCamera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Location
import android.location.LocationManager
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import uts.example.DeviceStandIn

class LocationCameraTest : HostPageTestBase() {
	/**
	 * Each entry is reason, requestId and sessionId as the provider callback received them.
	 */
	private val calls = mutableListOf<List<String>>()

	private fun hostProvider(register: Boolean = true, require: Boolean = false, timeoutMs: Number = 15000) {
		configureWatermarkCamera(ZooWatermarkCameraRuntimeConfig(location = ZooWatermarkCameraLocationConfig(
			provider = "external", autoRequest = true, allowSystemFallback = false,
			requireLocationBeforeCapture = require, requestTimeoutMs = timeoutMs
		)))
		// With register false the provider stays unset, because setUpHost cleared it, so the
		// request has nowhere to go.
		if (register) setWatermarkCameraLocationProvider { reason, requestId, sessionId -> calls.add(listOf(reason, requestId, sessionId)) }
	}

	private fun photoAddress(camera: ZooWatermarkCameraActivity): String? {
		shoot(camera)
		deliver(camera)
		return success!!.file.usedFields!!.getString("addressFull")
	}

	@Test
	fun hostProviderResolvesTheRequest() {
		hostProvider()
		val camera = openCamera()
		// Opening makes exactly one request. While it is unanswered the status is loading and
		// capture is blocked, even though requireLocationBeforeCapture is false here.
		val (reason, requestId, sessionId) = calls.single()
		assertEquals("auto", reason)
		assertEquals(getWatermarkCameraState().sessionId, sessionId)
		assertEquals("loading", getWatermarkCameraState().locationStatus)
		assertFalse(getWatermarkCameraState().canCapture)

		val location = ZooWatermarkCameraLocation(province = "浙江省", city = "杭州市", district = "西湖区", detail = "文三路 1 号", weather = "晴 20℃")
		assertTrue(resolveWatermarkCameraLocation(requestId, location))
		// A request id resolves only once; the second call returns false.
		assertFalse(resolveWatermarkCameraLocation(requestId, location))
		assertEquals("ready", getWatermarkCameraState().locationStatus)
		// addressFull joins province, city, district and detail with no separator, and weather is
		// not part of it.
		assertEquals("浙江省杭州市西湖区文三路 1 号", photoAddress(camera))
		// The session ends once the photo is delivered, so updating it is refused.
		assertFalse(updateWatermarkCameraLocation(sessionId, location))
	}

	@Test
	fun hostUpdatesOnlyItsOwnSession() {
		hostProvider()
		val camera = openCamera()
		val sessionId = calls.single()[2]
		// An update for any session id other than the open one returns false.
		assertFalse(updateWatermarkCameraLocation("zoo-wm-session-other", ZooWatermarkCameraLocation(city = "温州市")))
		assertTrue(updateWatermarkCameraLocationByJs(sessionId, ZooWatermarkCameraLocationJSONObject().apply { city = "宁波市"; detail = "中山路 2 号" }))
		// With only city and detail set, addressFull is those two joined. The refused 温州市 update
		// left no trace.
		assertEquals("宁波市中山路 2 号", photoAddress(camera))
	}

	@Test
	fun rejectionWithoutFallbackKeepsARequiredLocationBlocking() {
		hostProvider(require = true)
		openCamera()
		// Rejecting a live request returns true. With no fallback the status stays failed, and
		// because location is required, capture stays blocked.
		assertTrue(rejectWatermarkCameraLocation(calls.single()[1], "denied"))
		val state = getWatermarkCameraState()
		assertEquals("failed", state.locationStatus)
		assertTrue(state.requiresLocation)
		assertFalse(state.canCapture)
	}

	@Test
	fun withoutAProviderTheRequestIsRejectedAtOnce() {
		hostProvider(register = false)
		openCamera()
		// With no provider registered, the request fails straight away, so the status is failed
		// right after opening.
		assertEquals("failed", getWatermarkCameraState().locationStatus)
	}

	@Test
	fun unansweredRequestTimesOut() {
		hostProvider(timeoutMs = 3000)
		openCamera()
		// 3100 ms passes the 3000 ms timeout, and a timed-out request can no longer be resolved.
		device.idle(3100)
		assertEquals("failed", getWatermarkCameraState().locationStatus)
		assertFalse(resolveWatermarkCameraLocation(calls.single()[1], ZooWatermarkCameraLocation(city = "杭州市")))
	}

	private fun systemProvider() =
		configureWatermarkCamera(ZooWatermarkCameraRuntimeConfig(location = ZooWatermarkCameraLocationConfig(provider = "system", autoRequest = true)))

	@Test
	fun systemProviderPutsTheGeocodedAddressOnThePhotoAfterAPause() {
		systemProvider()
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
		val camera = openCamera()
		assertEquals("loading", getWatermarkCameraState().locationStatus)
		// Leaving the screen (a permission prompt, say) stops locating until it is back.
		opened.last().pause().resume()
		// The geocoder is primed after resume, and the fix is injected through the LocationManager
		// shadow. The geocoder's address line becomes addressFull unchanged.
		shadowOf(camera.geocoder).setFromLocation(listOf(Address(Locale.CHINA).apply { setAddressLine(0, "上海市黄浦区南京东路 100 号") }))
		val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
		shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.23; longitude = 121.47 })
		// The status is awaited rather than asserted at once.
		device.waitUntil { getWatermarkCameraState().locationStatus == "ready" }
		assertEquals("上海市黄浦区南京东路 100 号", photoAddress(camera))
	}

	@Test
	fun firstOpenAsksForLocationOnceTheCameraIsAnswered() {
		systemProvider()
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
		DeviceStandIn.addBackCamera(app)
		openWatermarkCamera(options())
		val camera = launchNext(ZooWatermarkCameraActivity::class.java)!!
		val cameraRequest = shadowOf(camera).lastRequestedPermission
		// Only CAMERA is asked for first. Location is requested only after the camera answer comes
		// back.
		assertEquals(listOf(Manifest.permission.CAMERA), cameraRequest.requestedPermissions.toList())
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
		camera.onRequestPermissionsResult(cameraRequest.requestCode, cameraRequest.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
		val locationRequest = shadowOf(camera).lastRequestedPermission
		assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in locationRequest.requestedPermissions)
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
		// The activity gets one granted and one denied result while the app holds
		// ACCESS_FINE_LOCATION, and locating still starts.
		camera.onRequestPermissionsResult(locationRequest.requestCode, locationRequest.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
		assertEquals("loading", getWatermarkCameraState().locationStatus)
	}

	@Test
	fun locationObjectInTheWatermarkDataReachesThePhoto() {
		// district is null in the JSON and is left out of the joined address rather than written
		// as text.
		val data = """{"location":{"province":"浙江省","city":"杭州市","district":null,"detail":"文三路 1 号"}}"""
		val camera = openCamera(options().apply { watermarkData = data })
		// A location given in watermarkData makes the status ready as soon as the camera opens.
		assertEquals("ready", getWatermarkCameraState().locationStatus)
		assertEquals("浙江省杭州市文三路 1 号", photoAddress(camera))
	}

	@Test
	fun hostAddressFillsTheLocationRowWithoutADeviceAddress() {
		// usedFields is called with empty strings for its other two arguments and still builds
		// addressFull from the host template's location.
		val template = ZooWatermarkTemplates.mergeHostTemplates("""{"location":{"city":"杭州市","detail":"文三路 1 号"}}""", 0).first()
		assertEquals("杭州市文三路 1 号", ZooWatermarkTemplates.usedFields(template, "", "").getString("addressFull"))
	}

	@Test
	fun locationControlReopensTheCameraWithThePickedAddress() {
		// The picker answers synchronously with an address and weather. The camera finishes and is
		// started again with them as the zoo_wm_address and zoo_wm_weather extras.
		val picker = ZooExternalPickerOptions(locationPicker = { success, _ -> success(ZooLocationPickerResult("北京市朝阳区", weather = "多云")) })
		val camera = openCamera(options(picker = picker))
		DeviceStandIn.tap(camera, "选择位置")
		deliver(camera)
		val reopened = shadowOf(page).nextStartedActivityForResult.intent
		assertEquals(ZooWatermarkCameraActivity::class.java.name, reopened.component!!.className)
		assertEquals("北京市朝阳区", reopened.getStringExtra("zoo_wm_address"))
		assertEquals("多云", reopened.getStringExtra("zoo_wm_weather"))
	}
}
