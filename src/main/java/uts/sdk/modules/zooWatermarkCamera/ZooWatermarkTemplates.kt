/*
 * Builds the watermark templates the camera offers and turns one template into the text that gets
 * drawn or reported. builtIns derives a fresh set of built-in templates from a theme colour, each
 * with its own fields and hue-shifted colours. mergeHostTemplates either fills those built-ins
 * with host data from a JSON object, through applyWatermarkData, which switches each template into
 * host-data mode, or replaces them with templates parsed from a JSON array. renderModel and
 * usedFieldValues then resolve every visible field to display text for a given time, address and
 * weather, and hostDataMode decides whether blank values fall back to sample text. resolveField
 * and usedFieldValues repeat the same per-type rules, so a change to one needs the same change in
 * the other.
 */
package uts.sdk.modules.zooWatermarkCamera

import android.graphics.Color
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only constants, and builtIns and mergeHostTemplates build new template and field objects
 * on each call. That is what lets applyWatermarkData mutate them in place without affecting later
 * calls.
 */
object ZooWatermarkTemplates {
	/**
	 * Seed colour used by builtIns when the theme colour passed in is 0.
	 */
	private const val DEFAULT_BLUE = 0xFF3478D4.toInt()
	/**
	 * Hue shifts in degrees, picked per template by (builtInId - 1) modulo the list size, so ids 1
	 * and 10 share an offset. Negative entries are wrapped back into 0..360 where the colours are
	 * built.
	 */
	private val HUE_OFFSETS = listOf(0f, 26f, -22f, 12f, -34f, 40f, -12f, 20f, -44f)

	/**
	 * Shorthand for a field with maxLength 100 and an empty placeholder. Unless overridden, a
	 * field starts visible but not editable, locked, removable or required.
	 */
	private fun field(key: String, label: String, valueType: String, value: String = "", visible: Boolean = true, editable: Boolean = false, locked: Boolean = false, removable: Boolean = false, required: Boolean = false, fallbackValue: String = "", jsonVisibilityLocked: Boolean = false) = WmFieldModel(key, label, valueType, value, visible, editable, locked, removable, required, 100, "", fallbackValue, jsonVisibilityLocked)

	/**
	 * Photographer, logo and avatar fields that are appended hidden to any built-in template
	 * lacking those keys, so that host values can later fill and reveal them.
	 */
	private fun optionalFields(): List<WmFieldModel> = listOf(
		field("photographer", "拍摄人", "input", visible = false, editable = true, removable = true, fallbackValue = "张三"),
		field("logoUrl", "Logo 图", "image", visible = false, removable = true),
		field("photographerAvatar", "拍摄人头像", "image", visible = false, removable = true)
	)

	/**
	 * Each entry of names becomes one template, and its builtInId feeds the id, preset, field
	 * layout and hue offset. Example: entry 4 gives id "builtin-04", preset "project-4" and
	 * display name "01 模版一".
	 */
	fun builtIns(themeColor: Int): List<WmTemplateModel> {
		// A theme colour of 0 counts as unset and falls back to the default blue.
		val seed = if (themeColor == 0) DEFAULT_BLUE else themeColor
		val hsv = FloatArray(3)
		Color.colorToHSV(seed, hsv)
		val baseHue = hsv[0]
		val names = listOf(
			4 to ("工程" to "模版一"),
			8 to ("打卡" to "模版二")
		)
		// Running 1-based position used in the display name; it is bumped inside map before its
		// first use.
		var idx = 0
		return names.map { (builtInId, typeAndLabel) ->
			idx++
			val type = typeAndLabel.first
			val label = typeAndLabel.second
			val hostProjectWatermark = label == "工程记录"
			// Maps the type text to the key used in the preset string; "time" also gets a stronger
			// body saturation below.
			val kindKey = when (type) { "工程" -> "project"; "打卡" -> "attendance"; "时间" -> "time"; else -> "inspection" }
			val preset = "$kindKey-$builtInId"
			val title = if (type == "打卡") "打卡" else label
			// The first matching branch wins, so the builtInId checks take priority over the label
			// checks.
			val fields = when {
				builtInId == 4 -> mutableListOf(
					field("photographer", "拍摄人员", "input", editable = true, fallbackValue = "张三"),
					field("addressFull", "详细地址", "location", fallbackValue = "示例省示例市示例区示例街道示例东路 97 号示例大厦-示例市示例区"),
					field("timestamp", "拍摄时间", "datetime", editable = true),
					field("logoUrl", "Logo 图", "image", removable = true)
				)
				label == "简洁时刻" -> mutableListOf(
					field("clock", "时刻", "datetime", editable = true),
					field("dateDash", "日期", "datetime"),
					field("addressArea", "地点", "location", fallbackValue = "示例路 116 号 5 号楼")
				)
				builtInId == 8 -> mutableListOf(
					field("title", "打卡标题", "input", editable = true, removable = true, fallbackValue = "打卡"),
					field("clock", "时刻", "datetime", editable = true),
					field("addressFull", "详细地址", "location", fallbackValue = "示例省示例市示例区示例街道示例·示例园区"),
					field("date", "日期", "datetime")
				)
				hostProjectWatermark -> mutableListOf(
					field("projectName", "工程名称", "input", editable = true, fallbackValue = "示例空调安装服务中心"),
					field("content", "施工内容", "input", editable = true, removable = true, fallbackValue = "分体空调安装验收"),
					field("time", "拍摄时间", "datetime", visible = true, editable = false, locked = true),
					field("weather", "天气", "weather", editable = false, locked = true),
					field("location", "地点", "location", visible = true),
					field("unit", "施工单位", "input", editable = true, fallbackValue = "施工单位：示例机电服务"),
					field("remark", "备注", "input", editable = true, removable = true, fallbackValue = "空调外机清洗完成")
				)
				else -> mutableListOf(
					field("title", if (type == "打卡") "打卡标题" else "标题", "input", editable = true, removable = true, fallbackValue = title),
					field("time", "拍摄时间", "datetime", editable = true),
					field("location", "拍摄地点", "location", editable = true),
					field("remark", "备注", "input", editable = true, removable = true, fallbackValue = if (type == "工程") "示例市空调服务现场" else "现场记录")
				)
			}
			// Templates with a fixed layout get no extra content or weather rows
			val fixedLayout = builtInId == 4 || builtInId == 8 || label == "简洁时刻"
			if (!fixedLayout && !hostProjectWatermark) {
				// Index 1 places the content row right after the title row.
				if (type == "工程" || type == "巡检") fields.add(1, field("content", if (type == "巡检") "内容" else "施工内容", "input", editable = true, removable = true, fallbackValue = "空调深度清洗"))
			}
			if (!fixedLayout && type == "时间") fields.add(2, field("weather", "天气", "weather", removable = true, fallbackValue = "晴 28℃"))
			// Adds only the optional fields whose key is still missing. For template 4 that is
			// just photographerAvatar, since photographer and logoUrl are already present.
			optionalFields().forEach { opt -> if (fields.none { it.key == opt.key }) fields.add(opt) }
			// Each built-in template shifts the theme hue by its own offset
			val step = HUE_OFFSETS[(builtInId - 1) % HUE_OFFSETS.size]
			// The offset index for id 8 is 7 % 9 = 7, giving 20, so a base hue of 350 becomes 370
			// % 360 = 10. With a negative offset the remainder can drop below zero (10 - 22 gives
			// -12), which the "+ 360f) % 360f" below turns into 348.
			val hue = (baseHue + step) % 360f
			// When built from the hue, header and title bar share it, but the title bar uses
			// higher saturation and lower value, making it a darker shade of the header.
			val headerColor = if (hostProjectWatermark) seed else Color.HSVToColor(floatArrayOf((hue + 360f) % 360f, 0.68f, 0.78f))
			val titleBarColor = if (hostProjectWatermark) seed else Color.HSVToColor(floatArrayOf((hue + 360f) % 360f, 0.75f, 0.56f))
			// The body keeps the hue at very low saturation and full value, giving a pale tint.
			val bodySat = if (kindKey == "time") 0.10f else 0.06f
			val bodyColor = if (hostProjectWatermark) 0xF2ECECEC.toInt() else Color.HSVToColor(floatArrayOf((hue + 360f) % 360f, bodySat, 1f))
			// The id format matches what watermarkIdTemplateId produces for the same number.
			WmTemplateModel("builtin-%02d".format(builtInId), "%02d %s".format(idx, label), "workorder", "工单", preset, headerColor, titleBarColor, bodyColor, if (hostProjectWatermark) 0.78f else 0.84f, 16f, fields, builtInId)
		}
	}

	/**
	 * Turns a host JSON object's positive watermarkId into the built-in id format, so
	 * {"watermarkId": 8} gives "builtin-08". Blank input, arrays, a missing or non-positive id and
	 * parse errors all give "".
	 */
	fun watermarkIdTemplateId(json: String): String {
		if (json.isBlank() || !json.trimStart().startsWith("{")) return ""
		return try {
			val id = JSONObject(json).optInt("watermarkId", -1)
			if (id > 0) "builtin-%02d".format(id) else ""
		} catch (_: Exception) { "" }
	}

	/**
	 * Returns the built-ins for blank input, filled built-ins for a JSON object, or the templates
	 * parsed from a JSON array, falling back to plain built-ins when the array yields none.
	 */
	fun mergeHostTemplates(json: String, themeColor: Int): List<WmTemplateModel> {
		val custom = mutableListOf<WmTemplateModel>()
		if (json.isBlank()) return builtIns(themeColor)
		// Any exception is swallowed, so malformed JSON ends in the built-in fallback below rather
		// than an error.
		try {
			val trimmed = json.trimStart()
			// An object holds data for the built-ins rather than templates, and its own
			// themeColor, if it parses, replaces the caller's.
			if (trimmed.startsWith("{")) {
				val obj = JSONObject(json)
				val hostThemeColor = obj.optString("themeColor")
				val all = builtIns(parseColor(hostThemeColor, themeColor))
				applyWatermarkData(all, obj)
				return all
			}
			val array = JSONArray(json)
			if (array.length() == 0) return builtIns(themeColor)
			for (i in 0 until array.length()) {
				val obj = array.optJSONObject(i) ?: continue
				val t = parseTemplate(obj, themeColor) ?: continue
				// Array entries without an id are skipped, and accepted ones are forced into the
				// config group whatever their JSON says.
				custom.add(t.copy(group = "config", category = "配置"))
			}
		} catch (_: Exception) {}
		return if (custom.isEmpty()) builtIns(themeColor) else custom
	}

	/**
	 * Copies host values onto the templates' fields by key and sets time and location editability
	 * from allowEditTime and allowEditLocation, which are false when absent. It mutates the given
	 * templates and marks each one as being in host-data mode.
	 */
	private fun applyWatermarkData(templates: List<WmTemplateModel>, obj: JSONObject) {
		val allowTime = obj.optBoolean("allowEditTime", false)
		val allowLocation = obj.optBoolean("allowEditLocation", false)
		val values = mutableMapOf<String, String>()
		// The title text feeds both the plain title field and the projectName field, whichever the
		// template has.
		val title = obj.optString("title")
		if (title.isNotBlank()) {
			values["title"] = title
			values["projectName"] = title
		}
		obj.optString("content").takeIf { it.isNotBlank() }?.let { values["content"] = it }
		obj.optString("weather").takeIf { it.isNotBlank() }?.let { values["weather"] = it }
		// The parsed location yields a full address, used for both the addressFull and location
		// keys, and an area string that falls back to addressArea when the administrative area is
		// blank.
		val loc = WmLocationParts.parse(obj.opt("location"))
		val full = loc.displayAddress(true, true, true, true)
		val area = loc.administrativeArea(true, true, true).ifBlank { loc.addressArea }
		loc.gpsWgs84.takeIf { it.isNotBlank() }?.let { values["gpsWgs84"] = it }
		full.takeIf { it.isNotBlank() }?.let { values["addressFull"] = it }
		area.takeIf { it.isNotBlank() }?.let { values["addressArea"] = it }
		full.takeIf { it.isNotBlank() }?.let { values["location"] = it }
		obj.optString("unitName").takeIf { it.isNotBlank() }?.let { values["unit"] = it }
		obj.optString("photographer").takeIf { it.isNotBlank() }?.let { values["photographer"] = it }
		obj.optString("remark").takeIf { it.isNotBlank() }?.let { values["remark"] = it }
		obj.optString("logoUrl").takeIf { it.isNotBlank() }?.let { values["logoUrl"] = it }
		obj.optString("photographerAvatar").takeIf { it.isNotBlank() }?.let { values["photographerAvatar"] = it }
		// Non-blank entries of the custom object are written last, so a custom key such as
		// "remark" overrides the standard value for that key.
		val custom = obj.optJSONObject("custom")
		val customKeys = mutableListOf<String>()
		if (custom != null) {
			val keys = custom.keys()
			while (keys.hasNext()) {
				val key = keys.next()
				val v = custom.optString(key)
				// customKeys records only non-blank entries, and these drive the extra fields
				// added below.
				if (v.isNotBlank()) { values[key] = v; customKeys.add(key) }
			}
		}
		templates.forEach { template ->
			template.hostDataMode = true
			// A matched value reveals a hidden field unless its visibility is locked. Datetime and
			// location fields are then shown regardless, get their visibility locked, and are
			// editable exactly when the matching allow flag is true.
			template.fields.forEach { field ->
				values[field.key]?.let { field.value = it; if (!field.visible && !field.jsonVisibilityLocked) field.visible = true }
				if (field.valueType == "datetime") {
					field.visible = true
					field.editable = allowTime
					field.locked = !allowTime
					field.jsonVisibilityLocked = true
				}
				if (field.valueType == "location") {
					field.visible = true
					field.editable = allowLocation
					field.locked = !allowLocation
					field.jsonVisibilityLocked = true
				}
			}
			// Custom keys with no existing field become new editable, removable input rows
			// labelled with the key itself.
			customKeys.forEach { key ->
				if (template.fields.none { it.key == key }) {
					template.fields.add(field(key, key, "input", value = values[key] ?: "", editable = true, removable = true))
				}
			}
		}
	}

	/**
	 * Returns null when id is blank. Every other setting has a default, so a bare {"id": "x"}
	 * gives a template with the default name and no fields.
	 */
	private fun parseTemplate(obj: JSONObject, defaultThemeColor: Int): WmTemplateModel? {
		val id = obj.optString("id")
		if (id.isBlank()) return null
		val style = obj.optJSONObject("style") ?: JSONObject()
		val themeColor = parseColor(style.optString("themeColor"), defaultThemeColor)
		// The title bar falls back to the already resolved theme colour, which itself falls back
		// to the caller's default.
		val titleBarColor = parseColor(style.optString("titleBarColor"), themeColor)
		val bodyColor = parseColor(style.optString("bodyColor"), 0xF2ECECEC.toInt())
		val fields = mutableListOf<WmFieldModel>()
		val arr = obj.optJSONArray("fields") ?: JSONArray()
		for (i in 0 until arr.length()) {
			val f = arr.optJSONObject(i) ?: continue
			// Fields default to valueType "static", and only "input" fields are editable unless
			// the JSON says otherwise.
			val valueType = f.optString("valueType", "static")
			val defaultEditable = valueType == "input"
			// A missing key becomes "field-<index>", and maxLength is raised to at least 1, so 0
			// or negative values become 1.
			fields.add(WmFieldModel(f.optString("key", "field-$i"), f.optString("label"), valueType, f.optString("value"), f.optBoolean("visible", true), f.optBoolean("editable", defaultEditable), f.optBoolean("locked", false), f.optBoolean("removable", false), f.optBoolean("required", false), f.optInt("maxLength", 100).coerceAtLeast(1), f.optString("placeholder")))
		}
		// Opacity is clamped to 0.25..1 and corner to 0..40, so an opacity of 0.1 renders at 0.25.
		// Parsed templates carry builtInId 0.
		return WmTemplateModel(id, obj.optString("name", "未命名水印"), obj.optString("group", "config"), obj.optString("category", "配置"), obj.optString("preset", "custom"), themeColor, titleBarColor, bodyColor, style.optDouble("opacity", 0.78).toFloat().coerceIn(0.25f, 1f), style.optDouble("corner", 16.0).toFloat().coerceIn(0f, 40f), fields, 0)
	}

	/**
	 * Blank or unparsable colour text gives the fallback instead of an exception.
	 */
	private fun parseColor(value: String, fallback: Int): Int {
		if (value.isBlank()) return fallback
		return try { Color.parseColor(value) } catch (_: Exception) { fallback }
	}

	/**
	 * Formats now once in each style, picks out the title, unit and image fields, and resolves the
	 * remaining visible fields into rows in template order. Weekday names follow the default
	 * locale, position ratios are clamped to 0..1, and opacityOverride, when given, replaces the
	 * template opacity.
	 */
	fun renderModel(template: WmTemplateModel, address: String, weather: String, scale: Float, position: String, xRatio: Float, yRatio: Float, opacityOverride: Float? = null, now: Date = Date(), strictLocation: Boolean = false): WmRenderModel {
		val dt = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault()).format(now)
		val dateWeek = SimpleDateFormat("yyyy.MM.dd EEEE", Locale.getDefault()).format(now)
		val dateDashWeek = SimpleDateFormat("yyyy-MM-dd EEEE", Locale.getDefault()).format(now)
		val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(now)
		val clock = SimpleDateFormat("HH:mm", Locale.getDefault()).format(now)
		val visible = template.fields.filter { it.visible }
		// The first visible field keyed projectName, title or brand, in field order, becomes the
		// heading; when there is none, the template name is used.
		val title = visible.firstOrNull { it.key == "projectName" || it.key == "title" || it.key == "brand" }
		val org = visible.firstOrNull { it.key == "unit" }
		val logoField = visible.firstOrNull { it.key == "logoUrl" }
		val photographerAvatarField = visible.firstOrNull { it.key == "photographerAvatar" }
		// Title, unit and image fields are rendered separately, not as rows
		val main = visible.filter { it !== title && it !== org && it.key != "logoUrl" && it.key != "photographerAvatar" }
		return WmRenderModel(
			template.id,
			template.preset,
			title?.let { resolveField(template, dateWeek, dateDashWeek, timestamp, clock, dt, address, strictLocation, weather, it) } ?: template.name,
			main.map { WmRow(it.key, it.label, resolveField(template, dateWeek, dateDashWeek, timestamp, clock, dt, address, strictLocation, weather, it)) },
			org?.let { resolveField(template, dateWeek, dateDashWeek, timestamp, clock, dt, address, strictLocation, weather, it) } ?: "",
			logoField?.value ?: "",
			photographerAvatarField?.value ?: "",
			template.themeColor,
			template.titleBarColor,
			template.bodyColor,
			opacityOverride ?: template.opacity,
			template.corner,
			scale,
			position,
			xRatio.coerceIn(0f, 1f),
			yRatio.coerceIn(0f, 1f)
		)
	}

	/**
	 * Datetime fields show their stored value when one is set, otherwise now in the format chosen
	 * by key. A non-blank weather argument wins over anything on the field. Outside host mode,
	 * blank location, weather and other values fall back to the field's sample text, while in host
	 * mode they stay blank.
	 */
	private fun resolveField(template: WmTemplateModel, dateWeek: String, dateDashWeek: String, timestamp: String, clock: String, dt: String, address: String, strictLocation: Boolean, weather: String, field: WmFieldModel): String = when (field.valueType) {
		"datetime" -> if (field.value.isNotBlank()) field.value else when (field.key) {
			"date" -> dateWeek
			"timestamp" -> timestamp
			"clock" -> clock
			"dateDash" -> dateDashWeek
			else -> dt
		}
		"location" -> resolveLocationField(field, address, if (template.hostDataMode) field.value else field.fallbackValue, template.hostDataMode, strictLocation)
		"weather" -> weather.ifBlank { (if (template.hostDataMode) "" else field.fallbackValue).ifBlank { if (template.hostDataMode) "" else "晴 28℃" } }
		else -> field.value.ifBlank { if (template.hostDataMode) "" else field.fallbackValue }
	}

	/**
	 * Resolves every visible field, including the title, unit and image fields that renderModel
	 * keeps out of the rows, using the same per-type rules as resolveField.
	 */
	internal fun usedFieldValues(template: WmTemplateModel, address: String, weather: String, now: Date = Date(), strictLocation: Boolean = false): Map<String, String> {
		val out = linkedMapOf<String, String>()
		val dt = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault()).format(now)
		val dateWeek = SimpleDateFormat("yyyy.MM.dd EEEE", Locale.getDefault()).format(now)
		// Keys are recorded in field order, and a repeated key keeps its first position but takes
		// the later field's value.
		for (field in template.fields.filter { it.visible }) {
			val resolved = when (field.valueType) {
				"datetime" -> if (field.value.isNotBlank()) field.value else when (field.key) {
					"date" -> dateWeek
					"timestamp" -> SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(now)
					"clock" -> SimpleDateFormat("HH:mm", Locale.getDefault()).format(now)
					"dateDash" -> SimpleDateFormat("yyyy-MM-dd EEEE", Locale.getDefault()).format(now)
					else -> dt
				}
				"location" -> resolveLocationField(field, address, if (template.hostDataMode) field.value else field.fallbackValue, template.hostDataMode, strictLocation)
				"weather" -> weather.ifBlank { (if (template.hostDataMode) "" else field.fallbackValue).ifBlank { if (template.hostDataMode) "" else "晴 28℃" } }
				else -> field.value.ifBlank { if (template.hostDataMode) "" else field.fallbackValue }
			}
			out[field.key] = resolved
		}
		return out
	}

	/**
	 * Same values as usedFieldValues, copied into a JSONObject.
	 */
	fun usedFields(template: WmTemplateModel, address: String, weather: String, now: Date = Date(), strictLocation: Boolean = false): JSONObject {
		val out = JSONObject()
		usedFieldValues(template, address, weather, now, strictLocation).forEach { (k, v) -> out.put(k, v) }
		return out
	}

	/**
	 * As passed by both callers, defaultValue is the field's own value in host mode and its sample
	 * text otherwise.
	 */
	private fun resolveLocationField(field: WmFieldModel, address: String, defaultValue: String, hostDataMode: Boolean, strictLocation: Boolean): String {
		// GPS and area fields use their own value instead of the current address
		val preferJson = field.key == "gpsWgs84" || field.key == "addressArea"
		// Strict mode never substitutes: gpsWgs84 and addressArea give their stored value and
		// other location fields give the address, even when blank.
		if (strictLocation) {
			if (preferJson) return field.value
			return address
		}
		// Outside strict mode, gpsWgs84 and addressArea fall back to defaultValue when their value
		// is blank.
		if (preferJson) return field.value.ifBlank { defaultValue }
		// Not strict and no address: use the fallback (in host mode, the field's own host value).
		// Outside host mode, placeholder text fills in when that is blank too.
		if (address.isBlank()) return defaultValue.ifBlank { if (hostDataMode) "" else "示例市·示例区" }
		return address
	}
}
