package uts.sdk.modules.zooWatermarkCamera

import android.Manifest
import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import uts.example.DeviceStandIn
import uts.example.HostPageActivity

/** The example host page, the device stand-in and a fresh module state for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class HostPageTestBase {
	val app = RuntimeEnvironment.getApplication()
	lateinit var page: HostPageActivity
	lateinit var device: DeviceStandIn
	var success: ZooWatermarkCameraSuccess? = null
	var failure: ZooWatermarkCameraFail? = null
	val events = mutableListOf<String>()
	val opened = mutableListOf<ActivityController<out Activity>>()

	@Before
	fun setUpHost() {
		configureWatermarkCamera(ZooWatermarkCameraRuntimeConfig())
		runtimeConfig = initialConfig
		resetCurrentTask()
		setWatermarkCameraLocationProvider(null)
		ZooWatermarkCameraNative.takeResult()
		ZooWatermarkCameraNative.clearBurstResults()
		page = Robolectric.buildActivity(HostPageActivity::class.java).setup().get()
		device = DeviceStandIn(page)
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
		DeviceStandIn.addAvcEncoder()
	}

	@After
	fun tearDownHost() {
		opened.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
		DeviceStandIn.shutDownCamera(app)
	}

	fun options(mode: String? = null, location: ZooWatermarkLocation? = null, picker: ZooExternalPickerOptions? = null) =
		ZooWatermarkCameraOptions(
			mode = mode, location = location, externalPicker = picker,
			success = { success = it; events.add("success") },
			fail = { failure = it; events.add("fail") },
			complete = { events.add("complete") }
		)

	fun <T : Activity> launchNext(type: Class<T>): T? {
		val controller = device.launchNext(type) ?: return null
		opened.add(controller)
		return controller.get()
	}

	/** Opens the camera from the page with a back camera registered, and waits for CameraX to bind. */
	fun openCamera(options: ZooWatermarkCameraOptions = options()): ZooWatermarkCameraActivity {
		DeviceStandIn.addBackCamera(app)
		openWatermarkCamera(options)
		val camera = launchNext(ZooWatermarkCameraActivity::class.java)!!
		device.waitUntil { camera.imageCapture != null || camera.isFinishing }
		return camera
	}

	/** Waits for [activity] to finish and hands its result back to the page. */
	fun deliver(activity: Activity) {
		device.waitUntil { activity.isFinishing }
		device.deliverResult(activity)
	}

	/** Presses the shutter and hands in the JPEG that the camera would deliver. */
	fun shoot(camera: ZooWatermarkCameraActivity) {
		DeviceStandIn.tap(camera, "拍摄")
		camera.onPhotoCaptured(DeviceStandIn.jpeg(), 0)
	}

	/** Turns on the settings sheet's keep-original switch labelled [label]. */
	fun keepOriginal(camera: ZooWatermarkCameraActivity, label: String) {
		DeviceStandIn.tap(camera, "水印设置")
		val found = ArrayList<View>()
		camera.window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
		(found.first() as Switch).performClick()
	}

	fun <T : View> find(view: View, type: Class<T>): T? =
		if (type.isInstance(view)) type.cast(view) else (0 until ((view as? ViewGroup)?.childCount ?: 0)).firstNotNullOfOrNull { find((view as ViewGroup).getChildAt(it), type) }

	fun pixel(path: String, x: Int, y: Int): Int = BitmapFactory.decodeFile(path).getPixel(x, y)

	/** Whether [a] is close to the plain frame colour that the device stand-in shoots. */
	fun plain(a: Int) = Math.abs(Color.red(a) - 40) < 12 && Math.abs(Color.blue(a) - 200) < 12

	companion object {
		private val initialConfig = runtimeConfig
	}
}
