package uts.example

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.dcloud.uts.JSON
import java.io.ByteArrayInputStream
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
import uts.sdk.modules.zooWatermarkCamera.ZooWatermarkCameraLocation
import uts.sdk.modules.zooWatermarkCamera.ZooWatermarkCameraLocationConfig
import uts.sdk.modules.zooWatermarkCamera.ZooWatermarkCameraOptions
import uts.sdk.modules.zooWatermarkCamera.ZooWatermarkCameraRuntimeConfig
import uts.sdk.modules.zooWatermarkCamera.ZooWatermarkEditorActivity
import uts.sdk.modules.zooWatermarkCamera.configureWatermarkCamera
import uts.sdk.modules.zooWatermarkCamera.getWatermarkCameraConfig
import uts.sdk.modules.zooWatermarkCamera.getWatermarkCameraState
import uts.sdk.modules.zooWatermarkCamera.openWatermarkCamera
import uts.sdk.modules.zooWatermarkCamera.resolveWatermarkCameraLocation
import uts.sdk.modules.zooWatermarkCamera.setWatermarkCameraLocationProvider

/**
 * The example host page under Robolectric: runs the modules' calls from the page and prints what
 * each gives back. Started on its own (README), not with the tests.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostRun {
	private val app = RuntimeEnvironment.getApplication()

	@After
	fun tearDown() = DeviceStandIn.shutDownCamera(app)

	private fun report(job: String) = ZooWatermarkCameraOptions(
		success = { result ->
			println("$job: success captureMode=${result.captureMode} files=" + result.files.joinToString { file ->
				"[${file.resultType} ${file.mediaType} ${file.width}x${file.height} template=${file.usedTemplateId} " +
					"fields=${JSON.stringify(file.usedFields)} flash=${file.flashMode} preview=${file.previewUrl}]"
			})
		},
		fail = { println("$job: fail ${it.errCode} ${it.errMsg}") },
		complete = { println("$job: complete") }
	)

	private fun openedCamera(device: DeviceStandIn): ZooWatermarkCameraActivity {
		val camera = device.launchNext(ZooWatermarkCameraActivity::class.java)!!.get()
		device.waitUntil { camera.imageCapture != null || camera.isFinishing }
		return camera
	}

	/** The shutter, then the JPEG that the camera would deliver. */
	private fun shoot(device: DeviceStandIn, camera: ZooWatermarkCameraActivity) {
		DeviceStandIn.tap(camera, "拍摄")
		camera.onPhotoCaptured(DeviceStandIn.jpeg(), 0)
		device.waitUntil { camera.isFinishing || camera.canCaptureNow() }
	}

	private fun finish(device: DeviceStandIn, activity: Activity) {
		device.waitUntil { activity.isFinishing }
		device.deliverResult(activity)
	}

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

		println("== photo")
		openWatermarkCamera(report("photo"))
		var camera = openedCamera(device)
		println("getWatermarkCameraState -> ${getWatermarkCameraState()}")
		shoot(device, camera)
		device.deliverResult(camera)

		println("== video")
		openWatermarkCamera(report("video").apply { mode = "video" })
		camera = openedCamera(device)
		DeviceStandIn.tap(camera, "拍摄")
		println("recording=${camera.isRecording()}")
		DeviceStandIn.tap(camera, "拍摄")
		println("recording=${camera.isRecording()}")
		// No codec records here: the stand-in hands in a clip, which no decoder here can read either.
		camera.onVideoRecorded(File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64)) }, 1000L)
		println("exportingVideo=${camera.exportingVideo}")
		finish(device, camera)

		println("== burst")
		openWatermarkCamera(report("burst"))
		camera = openedCamera(device)
		DeviceStandIn.tap(camera, "连拍")
		repeat(3) {
			shoot(device, camera)
			device.waitUntil { camera.canCaptureNow() }
		}
		DeviceStandIn.tap(camera, "完成连拍")
		finish(device, camera)

		println("== local photo and editor")
		openWatermarkCamera(report("local photo"))
		camera = openedCamera(device)
		DeviceStandIn.tap(camera, "相册")
		finish(device, camera)
		val picked = Uri.parse("content://media/external/images/media/7")
		shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(DeviceStandIn.jpeg(800, 600)))
		println("album -> ${device.answerNext(Activity.RESULT_OK, Intent().setData(picked))?.action}")
		val editor = device.launchNext(ZooWatermarkEditorActivity::class.java)!!.get()
		DeviceStandIn.tap(editor, "切换位置")
		DeviceStandIn.tap(editor, "完成")
		finish(device, editor)

		println("== location from the host provider")
		configureWatermarkCamera(ZooWatermarkCameraRuntimeConfig(location = ZooWatermarkCameraLocationConfig(provider = "external", autoRequest = true)))
		setWatermarkCameraLocationProvider { reason, requestId, sessionId ->
			println("provider asked: reason=$reason requestId=$requestId sessionId=$sessionId")
			println("resolve -> " + resolveWatermarkCameraLocation(requestId, ZooWatermarkCameraLocation(province = "浙江省", city = "杭州市", detail = "文三路 1 号", weather = "晴 20℃")))
		}
		openWatermarkCamera(report("location"))
		camera = openedCamera(device)
		println("getWatermarkCameraState -> ${getWatermarkCameraState()}")
		shoot(device, camera)
		device.deliverResult(camera)
	}
}
