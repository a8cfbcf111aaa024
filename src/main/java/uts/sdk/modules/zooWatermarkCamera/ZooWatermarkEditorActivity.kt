/*
 * Decodes a photo from a path passed in the intent and reads watermark settings and templates from
 * the other extras. It then either saves at once (auto-save) or shows an editor with the photo
 * fit-centred and a scaled watermark view laid over it. The toolbar buttons change shared fields
 * (template, position, scale, opacity, burn ratios), and each one calls refreshPreview, which
 * rebuilds the overlay from model(). saveResult draws the same model onto the full-size bitmap,
 * writes a temp file and stashes the result through ZooWatermarkCameraNative before finishing. The
 * activity is attached to that object in onCreate and detached in onDestroy.
 */
package uts.sdk.modules.zooWatermarkCamera

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import io.dcloud.uts.UTSJSONObject
import java.util.Date

/**
 * 独立水印编辑页。
 *
 * 原始照片作为底图，水印作为浮层预览；保存时才烧录进图片。
 */
internal class ZooWatermarkEditorActivity : Activity() {

	/**
	 * Stays null only when decoding fails, and in that case onCreate finishes before anything
	 * reads it.
	 */
	private var source: Bitmap? = null
	/**
	 * Null means no watermark: refreshPreview shows no overlay, and saveResult writes the source
	 * bitmap with an empty watermark data object.
	 */
	private var template: WmTemplateModel? = null
	private var templates: List<WmTemplateModel> = mutableListOf<WmTemplateModel>()

	/**
	 * Clamped to 0.5–2.0 from the intent. The size tool then cycles 0.9 → 1.3 → 0.7 → 1.0 → 1.3,
	 * because each value is tested against 0.85 and 1.15.
	 */
	private var scale: Float = 0.9f
	private var opacity: Float = 0.72f
	/**
	 * model() and refreshPreview read the codes as follows. Anything starting with "r" is
	 * right-aligned, and "tc"/"bc" are centred horizontally. "tc" or anything ending in "t" is
	 * top-aligned. Any other string falls to left-bottom.
	 */
	private var position: String = "lb"
	private var address: String = ""
	private var weather: String = ""
	private var themeColor: Int = 0xFF1677FF.toInt()
	/**
	 * Null lets model() derive the ratio from position. A value only comes from the session
	 * snapshot and is clamped to 0–1.
	 */
	private var burnXRatio: Float? = null
	private var burnYRatio: Float? = null

	private lateinit var canvasHost: FrameLayout
	private lateinit var imageView: ImageView
	/**
	 * The one overlay currently in canvasHost. refreshPreview removes it before adding another, so
	 * previews never stack.
	 */
	private var watermarkPreview: View? = null

	/**
	 * Adds 0.5 before truncating, so the result rounds to the nearest pixel; for example, 10dp at
	 * density 2.625 gives 26.75, which becomes 26.
	 */
	private fun dp(value: Float): Int =
		(value * resources.displayMetrics.density + 0.5f).toInt()

	private fun rounded(color: Int, radius: Float): GradientDrawable {
		val drawable = GradientDrawable()
		drawable.setColor(color)
		drawable.cornerRadius = dp(radius).toFloat()
		return drawable
	}

	/**
	 * The size is in sp, because the TextView textSize setter uses scaled pixels.
	 */
	private fun text(value: String, size: Float, color: Int = Color.WHITE, bold: Boolean = false): TextView {
		val view = TextView(this)
		view.text = value
		view.textSize = size
		view.setTextColor(color)
		view.gravity = Gravity.CENTER
		if (bold) view.typeface = Typeface.DEFAULT_BOLD
		return view
	}

	/**
	 * The order matters. Templates are merged before the default is picked, and the snapshot is
	 * applied after the default so it can override it. The show-watermark flag is checked after
	 * both, so it clears even a template the snapshot chose.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		ZooWatermarkCameraNative.attachEditorActivity(this)
		window.statusBarColor = 0xFF0F172A.toInt()
		window.navigationBarColor = 0xFF0F172A.toInt()

		// A missing extra becomes an empty path. Decoding then fails and the activity reports
		// RESULT_CODE_IMAGE_PROCESS_FAILED.
		val path = intent.getStringExtra(EXTRA_SOURCE_PATH) ?: ""
		source = BitmapFactory.decodeFile(path)
		if (source == null) {
			Log.e("zoo-watermark-camera", "[editor] decode_failed path=[local-file]")
			setResult(RESULT_CODE_IMAGE_PROCESS_FAILED)
			finish()
			return
		}

		scale = intent.getDoubleExtra("zoo_wm_scale", 0.9).toFloat().coerceIn(0.5f, 2.0f)
		opacity = intent.getDoubleExtra("zoo_wm_opacity", 0.72).toFloat().coerceIn(0.25f, 1.0f)
		position = intent.getStringExtra("zoo_wm_position") ?: "lb"
		address = intent.getStringExtra("zoo_wm_address") ?: ""
		weather = intent.getStringExtra("zoo_wm_weather") ?: ""
		// parseColor throws on an unknown colour string, and the fallback is the same blue as the
		// default.
		themeColor = try {
			Color.parseColor(intent.getStringExtra("zoo_wm_theme_color") ?: "#1677FF")
		} catch (_: Exception) {
			0xFF1677FF.toInt()
		}
		templates = ZooWatermarkTemplates.mergeHostTemplates(
			intent.getStringExtra("zoo_wm_templates_json") ?: "[]",
			themeColor
		)
		val defaultId = intent.getStringExtra("zoo_wm_default_template_id") ?: ""
		// If the default id is missing or matches no template, the first template is used. An
		// empty list leaves template null.
		template = templates.firstOrNull { it.id == defaultId } ?: templates.firstOrNull()
		applyLocalPhotoSessionSnapshot()
		if (!intent.getBooleanExtra("zoo_show_watermark", true)) {
			template = null
		}

		// Auto-save returns before buildUi, so canvasHost and imageView are never initialised.
		// saveResult and model() do not touch them.
		if (intent.getBooleanExtra(EXTRA_AUTO_SAVE, false)) {
			Log.i("zoo-watermark-camera", "[local-photo] process_without_editor")
			saveResult()
			return
		}

		buildUi()
		Log.i("zoo-watermark-camera", "[editor] opened source=${source?.width}x${source?.height}")
	}

	/**
	 * A vertical stack: a 64dp header, the image canvas taking all remaining height by weight, and
	 * an 88dp tool rail.
	 */
	private fun buildUi() {
		val root = LinearLayout(this)
		root.orientation = LinearLayout.VERTICAL
		root.setBackgroundColor(0xFF0F172A.toInt())

		val header = LinearLayout(this)
		header.orientation = LinearLayout.HORIZONTAL
		header.gravity = Gravity.CENTER_VERTICAL
		header.setPadding(dp(10f), 0, dp(10f), 0)
		val back = ZooCameraIconView(this, "close")
		back.tintColor = Color.WHITE
		back.contentDescription = "取消编辑"
		back.setOnClickListener {
			setResult(RESULT_CANCELED)
			finish()
		}
		header.addView(back, LinearLayout.LayoutParams(dp(48f), dp(48f)))
		header.addView(text("水印编辑", 18f, Color.WHITE, true), LinearLayout.LayoutParams(0, dp(56f), 1f))
		val save = text("完成", 15f, Color.WHITE, true)
		save.background = rounded(themeColor, 10f)
		save.setOnClickListener { saveResult() }
		header.addView(save, LinearLayout.LayoutParams(dp(72f), dp(40f)))
		root.addView(header, LinearLayout.LayoutParams(-1, dp(64f)))

		canvasHost = FrameLayout(this)
		canvasHost.setBackgroundColor(Color.BLACK)
		canvasHost.clipChildren = true
		imageView = ImageView(this)
		imageView.scaleType = ImageView.ScaleType.FIT_CENTER
		imageView.setImageBitmap(source)
		canvasHost.addView(imageView, FrameLayout.LayoutParams(-1, -1))
		root.addView(canvasHost, LinearLayout.LayoutParams(-1, 0, 1f))

		val rail = LinearLayout(this)
		rail.orientation = LinearLayout.HORIZONTAL
		rail.gravity = Gravity.CENTER
		rail.setPadding(dp(8f), dp(8f), dp(8f), dp(8f))

		// Each item reads themeColor when it is built, so later colour changes would not reach
		// existing icons.
		fun tool(iconName: String, label: String, click: () -> Unit): LinearLayout {
			val item = LinearLayout(this)
			item.orientation = LinearLayout.VERTICAL
			item.gravity = Gravity.CENTER
			val iconView = ZooCameraIconView(this, iconName)
			iconView.tintColor = Color.WHITE
			iconView.activeColor = themeColor
			item.addView(iconView, LinearLayout.LayoutParams(dp(42f), dp(42f)))
			item.addView(text(label, 11f, Color.WHITE, true), LinearLayout.LayoutParams(-1, dp(20f)))
			item.setOnClickListener { click() }
			return item
		}

		// Only fills an empty template slot. An existing template, with any snapshot field edits,
		// is kept.
		rail.addView(tool("add", "添加水印") {
			if (template == null) {
				template = templates.firstOrNull()
			}
			refreshPreview()
		}, LinearLayout.LayoutParams(0, dp(72f), 1f))
		rail.addView(tool("remove", "移除水印") {
			template = null
			refreshPreview()
		}, LinearLayout.LayoutParams(0, dp(72f), 1f))
		rail.addView(tool("location", "切换位置") {
			position = when (position) {
				"lt" -> "rt"
				"rt" -> "rb"
				"rb" -> "lb"
				else -> "lt"
			}
			// The camera's ratios gave the old corner; the corner chosen here is the one saved.
			burnXRatio = null
			burnYRatio = null
			refreshPreview()
		}, LinearLayout.LayoutParams(0, dp(72f), 1f))
		rail.addView(tool("watermark", "调整大小") {
			scale = when {
				scale < 0.85f -> 1.0f
				scale < 1.15f -> 1.3f
				else -> 0.7f
			}
			refreshPreview()
		}, LinearLayout.LayoutParams(0, dp(72f), 1f))
		// Cycles 0.72 → 1.0 → 0.4 → 0.72, with thresholds at 0.55 and 0.85.
		rail.addView(tool("settings", "透明度") {
			opacity = when {
				opacity < 0.55f -> 0.72f
				opacity < 0.85f -> 1.0f
				else -> 0.4f
			}
			refreshPreview()
		}, LinearLayout.LayoutParams(0, dp(72f), 1f))
		root.addView(rail, LinearLayout.LayoutParams(-1, dp(88f)))

		setContentView(root)
		// Posted because canvasHost has zero size until layout. refreshPreview returns early while
		// width or height is 0.
		canvasHost.post { refreshPreview() }
	}

	/**
	 * When no snapshot ratio is set, the ratios come from position: "rb" gives x 1.0 and y 1.0,
	 * "tc" gives 0.5 and 0.0, and "lt" gives 0.0 and 0.0. A new Date is taken on each call, so the
	 * preview and the saved image each use the time of their own call.
	 */
	private fun model(): WmRenderModel? {
		val current = template ?: return null
		return ZooWatermarkTemplates.renderModel(
			template = current,
			address = address,
			weather = weather,
			scale = scale,
			position = position,
			xRatio = burnXRatio ?: if (position.startsWith("r")) 1.0f else if (position == "tc" || position == "bc") 0.5f else 0.0f,
			yRatio = burnYRatio ?: if (position == "tc" || position.endsWith("t")) 0.0f else 1.0f,
			opacityOverride = opacity,
			now = Date()
		)
	}

	/** 消费宿主写入的本地照片会话快照，用于恢复当前模板、字段编辑和水印位置比例。 */
	private fun applyLocalPhotoSessionSnapshot() {
		// A null snapshot leaves everything unchanged.
		val snapshot = ZooWatermarkCameraNative.consumeLocalPhotoSessionSnapshot(this) ?: return
		val requestedTemplateId = snapshot.optString("templateId")
		if (requestedTemplateId.isNotBlank()) {
			// A template id that matches nothing keeps the template already chosen.
			template = templates.firstOrNull { it.id == requestedTemplateId } ?: template
		}
		// With no template, the field edits and the x/y ratios in the snapshot are all skipped.
		val currentTemplate = template ?: return
		val fields = snapshot.optJSONArray("fields")
		if (fields != null) {
			for (index in 0 until fields.length()) {
				// Field objects are changed in place inside the templates list. An entry whose key
				// is absent from the template is ignored. A missing "value" sets an empty string,
				// while a missing "visible" keeps the current flag.
				val item = fields.optJSONObject(index) ?: continue
				val key = item.optString("key")
				val field = currentTemplate.fields.firstOrNull { it.key == key } ?: continue
				field.value = item.optString("value")
				field.visible = item.optBoolean("visible", field.visible)
			}
		}
		if (snapshot.has("xRatio")) {
			burnXRatio = snapshot.optDouble("xRatio").toFloat().coerceIn(0.0f, 1.0f)
		}
		if (snapshot.has("yRatio")) {
			burnYRatio = snapshot.optDouble("yRatio").toFloat().coerceIn(0.0f, 1.0f)
		}
	}

	override fun onDestroy() {
		ZooWatermarkCameraNative.detachEditorActivity(this)
		super.onDestroy()
	}

	/**
	 * Example: a 1080x1500 canvas with a 4000x3000 bitmap gives scaleToViewport = min(0.27, 0.5) =
	 * 0.27. The photo then shows at 1080x810, starting at x 0 and y 345, with a 27px margin. The
	 * overlay is placed by the position code alone.
	 */
	private fun refreshPreview() {
		watermarkPreview?.let { canvasHost.removeView(it) }
		watermarkPreview = null
		val renderModel = model() ?: return
		val bitmap = source ?: return
		if (canvasHost.width <= 0 || canvasHost.height <= 0) return

		val scaleToViewport = minOf(
			canvasHost.width.toFloat() / bitmap.width.toFloat(),
			canvasHost.height.toFloat() / bitmap.height.toFloat()
		)
		val displayWidth = bitmap.width.toFloat() * scaleToViewport
		val displayHeight = bitmap.height.toFloat() * scaleToViewport
		val startX = (canvasHost.width.toFloat() - displayWidth) / 2.0f
		val startY = (canvasHost.height.toFloat() - displayHeight) / 2.0f
		val content = ZooWatermarkRenderer.buildMeasuredView(this, renderModel)
		val previewScale = ZooWatermarkRenderer.COVER_RATIO * displayWidth * scale / ZooWatermarkRenderer.BASE_WIDTH
		// A pivot at the top-left keeps the scaled content anchored at the wrapper's origin. The
		// wrapper is sized to the scaled width and height, so the visible drawing fits inside it.
		content.pivotX = 0.0f
		content.pivotY = 0.0f
		content.scaleX = previewScale
		content.scaleY = previewScale
		val wrapped = FrameLayout(this)
		wrapped.addView(content, FrameLayout.LayoutParams(content.measuredWidth, content.measuredHeight))
		val viewWidth = (content.measuredWidth.toFloat() * previewScale).toInt()
		val viewHeight = (content.measuredHeight.toFloat() * previewScale).toInt()
		val margin = displayWidth * 0.025f
		val rawX = if (position.startsWith("r")) {
			startX + displayWidth - viewWidth.toFloat() - margin
		} else if (position == "tc" || position == "bc") {
			startX + (displayWidth - viewWidth.toFloat()) / 2.0f
		} else {
			startX + margin
		}
		val rawY = if (position == "tc" || position.endsWith("t")) {
			startY + margin
		} else {
			startY + displayHeight - viewHeight.toFloat() - margin
		}
		val params = FrameLayout.LayoutParams(viewWidth, viewHeight)
		// maxOf stops the overlay from starting left of or above the shown image when it is wider
		// or taller than the room left after the margin.
		params.leftMargin = maxOf(startX, rawX).toInt()
		params.topMargin = maxOf(startY, rawY).toInt()
		canvasHost.addView(wrapped, params)
		watermarkPreview = wrapped
	}

	/**
	 * Any exception is logged and shown as a toast. In editor mode the activity stays open so the
	 * user can tap 完成 again.
	 */
	private fun saveResult() {
		try {
			val sourceBitmap = source ?: return
			val currentTemplate = template
			val renderModel = model()
			// With no template, the untouched source bitmap is saved.
			val rendered = if (renderModel == null) {
				sourceBitmap
			} else {
				ZooWatermarkRenderer.drawWatermarkOnBitmap(this, sourceBitmap, renderModel)
			}
			val output = ZooWatermarkCameraNative.saveBitmapToTemp(this, rendered)
			val watermarkData = UTSJSONObject()
			if (currentTemplate != null) {
				// Each used field is copied into the result as a string via optString.
				val usedFields = ZooWatermarkTemplates.usedFields(currentTemplate, address, weather, Date())
				val keys = usedFields.keys()
				while (keys.hasNext()) {
					val key = keys.next()
					watermarkData.set(key, usedFields.optString(key))
				}
			}
			// The result is stashed, then marked pending, and only after that does the activity
			// finish with RESULT_OK. The snapshot's first argument records whether a watermark was
			// drawn.
			ZooWatermarkCameraNative.stashResult(
				activity = this,
				outputPath = output.absolutePath,
				outputFileName = output.name,
				width = rendered.width,
				height = rendered.height,
				fileSize = output.length(),
				templateId = currentTemplate?.id ?: "",
				watermarkData = watermarkData,
				imageUrl = null,
				sourceType = "watermarked",
				snapshot = ZooWatermarkCameraNative.CaptureSnapshot(currentTemplate != null, "", 0.0, "")
			)
			ZooWatermarkCameraNative.markPendingResult("photo", finishActivityOnReady = false, processLocalPhoto = false)
			Log.i("zoo-watermark-camera", "[editor] saved watermark=${currentTemplate?.id ?: "none"} file=${output.length()}")
			setResult(Activity.RESULT_OK)
			finish()
		} catch (error: Exception) {
			Log.e("zoo-watermark-camera", "[editor] save_failed", error)
			Toast.makeText(this, "保存失败，请复制控制台日志", Toast.LENGTH_LONG).show()
			// Without the editor there is no screen to retry from.
			if (intent.getBooleanExtra(EXTRA_AUTO_SAVE, false)) {
				setResult(RESULT_CODE_IMAGE_PROCESS_FAILED)
				finish()
			}
		}
	}

	/**
	 * Only these two extra keys are constants. The watermark settings are read with literal keys
	 * in onCreate.
	 */
	companion object {
		const val EXTRA_SOURCE_PATH = "zoo_editor_source_path"
		const val EXTRA_AUTO_SAVE = "zoo_editor_auto_save"
	}
}
