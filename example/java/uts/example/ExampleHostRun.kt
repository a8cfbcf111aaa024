package uts.example

import android.Manifest
import android.content.Intent
import io.dcloud.uts.JSON
import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.jaggerShare.ShareOption
import uts.sdk.modules.jaggerShare.shareWithSystem
import uts.sdk.modules.zooWatermarkCamera.ZooWatermarkCameraActivity
import uts.sdk.modules.zooWatermarkCamera.ZooWatermarkCameraDefaultsConfig
import uts.sdk.modules.zooWatermarkCamera.ZooWatermarkCameraOptions
import uts.sdk.modules.zooWatermarkCamera.ZooWatermarkCameraRuntimeConfig
import uts.sdk.modules.zooWatermarkCamera.configureWatermarkCamera
import uts.sdk.modules.zooWatermarkCamera.getWatermarkCameraConfig
import uts.sdk.modules.zooWatermarkCamera.getWatermarkCameraState
import uts.sdk.modules.zooWatermarkCamera.openWatermarkCamera

/**
 * The example host page under Robolectric: runs the modules' calls from the page and prints what
 * each gives back. Started on its own (README), not with the tests.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostRun {
	private val app = RuntimeEnvironment.getApplication()

	@After
	fun tearDown() = DeviceStandIn.shutDownCamera(app)

	private fun show(label: String, intent: Intent?) {
		val inner = intent?.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
		println("$label -> chooser=${intent?.action} title=${intent?.getCharSequenceExtra(Intent.EXTRA_TITLE)} " +
			"send=${inner?.action} type=${inner?.type} text=${inner?.getStringExtra(Intent.EXTRA_TEXT)} " +
			"stream=${inner?.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)} flags=${inner?.flags}")
	}

	@Test
	fun run() {
		val page = Robolectric.buildActivity(HostPageActivity::class.java).setup().get()
		val device = DeviceStandIn(page)

		shareWithSystem(ShareOption(type = "text", title = "Share note", summary = "Hello from the host page",
			success = { println("share text: success") }, fail = { println("share text: fail ${it.errCode} ${it.errMsg}") }))
		show("share text", shadowOf(page).nextStartedActivity)
		val file = File(app.filesDir, "report.pdf").apply { writeText("%PDF-1.4 example") }
		shareWithSystem(ShareOption(type = "pdf", path = file.absolutePath, success = { println("share pdf: success") }))
		show("share pdf", shadowOf(page).nextStartedActivity)
		shareWithSystem(ShareOption(type = "text", summary = "", fail = { println("share empty text: fail ${it.errCode} ${it.errMsg}") }))

		val resolved = configureWatermarkCamera(ZooWatermarkCameraRuntimeConfig(
			defaults = ZooWatermarkCameraDefaultsConfig(watermarkScale = 3, burstMaxCount = 50, flashMode = "auto")
		))
		println("configureWatermarkCamera -> $resolved")
		println("getWatermarkCameraConfig -> ${getWatermarkCameraConfig()}")

		DeviceStandIn.addBackCamera(app)
		DeviceStandIn.addAvcEncoder()
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
		openWatermarkCamera(ZooWatermarkCameraOptions(
			success = { println("photo: success ${JSON.stringify(it)}") },
			fail = { println("photo: fail ${it.errCode} ${it.errMsg}") },
			complete = { println("photo: complete") }
		))
		val camera = device.launchNext(ZooWatermarkCameraActivity::class.java)!!.get()
		device.waitUntil { camera.imageCapture != null }
		println("getWatermarkCameraState -> ${getWatermarkCameraState()}")
		DeviceStandIn.tap(camera, "拍摄")
		camera.onPhotoCaptured(DeviceStandIn.jpeg(), 0)
		device.waitUntil { camera.isFinishing }
		device.deliverResult(camera)
	}
}
