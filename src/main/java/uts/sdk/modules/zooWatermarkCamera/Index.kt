/*
 * Bridges the script API to a native watermark camera on Android, running one task at a time.
 * Options are merged with a module-wide runtime config and sent in a camera intent. The task is
 * kept in currentOptions until emitSuccess or emitFail calls the caller's callbacks. One listener,
 * bound once, routes activity results by request code. The camera can hand off to local-photo
 * picking (adapter, external picker or system picker) and then the editor, or to a location
 * picker. Most of these return by reopening the camera with overrides held in module vars. The
 * ByJs functions convert JSON-object arguments and delegate.
 */
package uts.sdk.modules.zooWatermarkCamera

import android.app.Activity
import android.content.Intent

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.indexOf
import io.dcloud.uts.plus
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toString

/**
 * Prefix used in every log tag this file builds, both in debugLog and in the direct console.log
 * and console.warn calls.
 */
val UniErrorSubject = "zoo-watermark-camera"

/**
 * Messages keyed by the public codes that normalizeWmErrorCode returns.
 */
val ZooWatermarkCameraUniErrors: Map<Number, String> = Map(
  _uA(
    _uA(9013001, "当前页面无法打开水印相机"),
    _uA(9013002, "当前已有相机任务正在执行"),
    _uA(9013003, "用户取消了拍摄"),
    _uA(9013004, "未获取到有效的拍摄结果"),
    _uA(9013005, "相机权限被拒绝"),
    _uA(9013006, "宿主未声明相机用途描述"),
    _uA(9013007, "拍摄结果落盘失败"),
    _uA(9013008, "相机初始化失败"),
    _uA(9013009, "图片处理失败")
  )
)

/**
 * Folds native and result-code names into the public codes, and several native spellings share one
 * code. For example, "COPY_FAILED" and "ERR_CREATE_TEMP_DIR" both give 9013007. Any unknown name
 * falls to 9013001, the same code as "ACTIVITY_NOT_FOUND".
 */
fun normalizeWmErrorCode(nativeCode: String): Number {
  return when (nativeCode) {
    "ACTIVITY_NOT_FOUND" -> 9013001
    "CAMERA_BUSY" -> 9013002
    "USER_CANCEL", "ERR_CANCELLED" -> 9013003
    "EMPTY_RESULT" -> 9013004
    "PERMISSION_DENIED", "ERR_PERMISSION_DENIED" -> 9013005
    "MISSING_USAGE_DESC" -> 9013006
    "SAVE_FAILED", "COPY_FAILED", "ERR_CREATE_TEMP_DIR" -> 9013007
    "CAMERA_INIT_FAILED", "ERR_CAMERA_UNAVAILABLE", "ERR_NO_PRESENTER" -> 9013008
    "IMAGE_PROCESS_FAILED", "ERR_MEDIA_PROCESS", "NATIVE_ERROR" -> 9013009
    else -> 9013001
  }
}

/**
 * Counter that makes each local-photo request id distinct: it starts at 0 and is incremented
 * before use, so the first request gets "local-photo-1".
 */
var localPhotoRequestSeq: Number = 0
/**
 * Id of the only local-photo request whose answer is accepted; starting a new request makes every
 * older id stale.
 */
var localPhotoPendingId = ""
/**
 * Callbacks for the pending request. They are cleared before one is called, so one answer settles
 * a request at most once.
 */
var localPhotoPendingSuccess: ((file: ZooLocalPhotoPickedFile) -> Unit)? = null
var localPhotoPendingFail: ((message: String) -> Unit)? = null
/**
 * Adapter set only through configureWatermarkCameraRuntime; whether it is null also decides
 * zooMediaPickerAvailable in the resolved config.
 */
var zooMediaPickerAdapter: ((mode: String, requestId: String) -> Unit)? = null
  private set

/**
 * Resolved defaults used until configureWatermarkCameraRuntime replaces them. Each configure call
 * starts from the current value, so settings a call leaves unset keep what earlier calls gave.
 */
var runtimeConfig = ZooWatermarkCameraResolvedConfig(
  debugLogEnabled = true,
  useZooMediaPicker = false,
  zooMediaPickerMode = "system",
  nativeFallback = true,
  themeColor = "#1677FF",
  showWatermark = true,
  watermarkScale = 0.8,
  watermarkOpacity = 0.7,
  watermarkPosition = "lb",
  cameraFacing = "back",
  zoomRatio = 1.0,
  flashMode = "off",
  burstMaxCount = 10,
  zooMediaPickerAvailable = false,
  locationProvider = "system",
  locationAutoRequest = false,
  locationAllowSystemFallback = true,
  locationBlockCaptureWhileLoading = true,
  locationRequireBeforeCapture = false,
  locationRequestTimeoutMs = 15000,
  locationLoadingText = "定位中..."
)

/**
 * Bounds for watermark scale and opacity, applied both in normalizeOptions and when defaults are
 * configured.
 */
val MIN_SCALE: Number = 0.5
val MAX_SCALE: Number = 2.0
val MIN_OPACITY: Number = 0.25
val MAX_OPACITY: Number = 1.0
val DEFAULT_POSITION = "lb"

/**
 * Request codes tell the listener which launched activity is answering. The RESULT_CODE_* values
 * are result codes the camera or editor return to ask for a follow-up action or to report a
 * failure.
 */
val WM_REQUEST_CODE = 28941
val RESULT_CODE_PERMISSION_DENIED = 2002
val RESULT_CODE_LOCAL_PHOTO = 2003
val RESULT_CODE_LOCATION = 2004
val RESULT_CODE_CAMERA_INIT_FAILED = 2005
val RESULT_CODE_IMAGE_PROCESS_FAILED = 2006
val NATIVE_ALBUM_REQUEST_CODE = 28942
val EDITOR_REQUEST_CODE = 28943

/**
 * Guards so the activity-result listener and the camera-closed callback are each registered once
 * for the life of this module.
 */
var didBindActivityResult = false
var didBindCameraCloseGuard = false
/**
 * Options of the running task. Non-null means a task is in progress; emitFail and emitSuccess do
 * nothing while it is null.
 */
var currentOptions: ZooWatermarkCameraOptions? = null
/**
 * Location chosen through the caller's locationPicker. On reopen it is used after the local-photo
 * values but before the options' own location.
 */
var locationAddressOverride: String? = null
var locationWeatherOverride: String? = null
/**
 * Values the camera sends back with RESULT_CODE_LOCAL_PHOTO. They take priority over the location
 * overrides whenever the camera or editor is relaunched.
 */
var localPhotoShowWatermark: Boolean? = null
var localPhotoAddress: String? = null
var localPhotoWeather: String? = null

/**
 * Treats a picker failure as a cancel if it contains "cancel" in any letter case, or contains the
 * escaped text exactly; lowercasing applies only to the first check.
 */
fun isLocalPhotoCancelMessage(message: String): Boolean {
  val lower = message.toLowerCase()
  return lower.indexOf("cancel") >= 0 || message.indexOf("\u53d6\u6d88") >= 0
}

/**
 * Starts a new local-photo request, replacing any pending callbacks without calling them, and
 * returns the id the picker must echo back.
 */
fun beginLocalPhotoRequest(
  success: (ZooLocalPhotoPickedFile) -> Unit,
  fail: (String) -> Unit
): String {
  localPhotoRequestSeq += 1
  val requestId = "local-photo-" + localPhotoRequestSeq.toString(10)
  localPhotoPendingId = requestId
  localPhotoPendingSuccess = success
  localPhotoPendingFail = fail
  return requestId
}

/**
 * Calls success only when the id matches the latest request and a callback is still pending. Both
 * callbacks are cleared first, so a duplicate or late answer is ignored.
 */
fun resolveLocalPhotoRequest(requestId: String, file: ZooLocalPhotoPickedFile) {
  val success = localPhotoPendingSuccess
  if (requestId == localPhotoPendingId && success != null) {
    localPhotoPendingSuccess = null
    localPhotoPendingFail = null
    success(file)
  }
}

/**
 * Same id-matching and clearing rule as resolveLocalPhotoRequest, but calls fail with the message.
 */
fun rejectLocalPhotoRequest(requestId: String, message: String) {
  val fail = localPhotoPendingFail
  if (requestId == localPhotoPendingId && fail != null) {
    localPhotoPendingSuccess = null
    localPhotoPendingFail = null
    fail(message)
  }
}

/**
 * Drops the callbacks but keeps localPhotoPendingId, so a later answer for that id finds no
 * callback and is ignored.
 */
fun clearPendingLocalPhotoRequest() {
  localPhotoPendingSuccess = null
  localPhotoPendingFail = null
}

/**
 * Logs only when debugLogEnabled is set in the current config; detail is left out of the log line
 * when null.
 */
fun debugLog(message: String, detail: Any? = null) {
  if (!runtimeConfig.debugLogEnabled) return
  if (detail == null) {
    console.log("[$UniErrorSubject][debug]", message)
  } else {
    console.log("[$UniErrorSubject][debug]", message, detail)
  }
}

/**
 * Returns the nearer bound when value falls outside [minimum, maximum]; e.g. clamp(12, 0.5, 8)
 * gives 8. Assumes minimum is not above maximum.
 */
fun clamp(value: Number, minimum: Number, maximum: Number): Number {
  if (value < minimum) return minimum
  if (value > maximum) return maximum
  return value
}

/**
 * Accepts only the six known position codes; anything else, including an empty string, becomes
 * DEFAULT_POSITION.
 */
fun normalizePosition(raw: String): String {
  return when (raw) {
    "tc", "rt", "lt", "rb", "lb", "bc" -> raw
    else -> DEFAULT_POSITION
  }
}

/**
 * Any value other than "video", including unknown ones, becomes "photo".
 */
fun normalizeMode(raw: String): String {
  return if (raw == "video") "video" else "photo"
}

fun pickerMode(value: String): String {
  return if (value == "custom") "custom" else "system"
}

/**
 * Accepts the same codes as normalizePosition, falling back to "lb"; used when configuring
 * defaults.
 */
fun position(value: String): String {
  return when (value) {
    "tc", "rt", "lt", "rb", "bc" -> value
    else -> "lb"
  }
}

fun facing(value: String): String {
  return if (value == "front") "front" else "back"
}

/**
 * Keeps "on", "auto" and "torch"; every other value becomes "off".
 */
fun flash(value: String): String {
  return when (value) {
    "on", "auto", "torch" -> value
    else -> "off"
  }
}

/**
 * Keeps "external" or "none"; any other value becomes "system".
 */
fun locationProvider(value: String): String {
  return if (value == "external" || value == "none") value else "system"
}

/**
 * Merges per-call options over the runtime config into the flat form the intent builders take; an
 * option wins when set, and the config fills the rest. Facing, zoom, flash, burst count,
 * showWatermark and all location behaviour come only from the config.
 */
fun normalizeOptions(options: ZooWatermarkCameraOptions): ZooNormalizedWmOptions {
  val cfg = getWatermarkCameraRuntimeConfig()
  val mode = normalizeMode(options.mode ?: "photo")
  val allowModeSwitch = options.allowModeSwitch ?: true

  var scale = cfg.watermarkScale
  var opacity = cfg.watermarkOpacity
  val watermark = options.watermark
  if (watermark != null) {
    if (watermark.scale != null) {
      scale = watermark.scale!!
    }
    if (watermark.opacity != null) {
      opacity = watermark.opacity!!
    }
  }
  // Clamps after any override, so caller values obey the same bounds: scale 3 becomes 2.0 and
  // opacity 0.1 becomes 0.25.
  if (scale < MIN_SCALE) scale = MIN_SCALE
  if (scale > MAX_SCALE) scale = MAX_SCALE
  if (opacity < MIN_OPACITY) {
    opacity = MIN_OPACITY
  } else if (opacity > MAX_OPACITY) {
    opacity = MAX_OPACITY
  }

  // Position comes from the options, else from the config, and is validated again either way.
  val normalizedPosition = normalizePosition(options.watermark?.position ?: cfg.watermarkPosition)
  val enableEdit = options.enableEdit ?: true

  val primaryColor = options.theme?.primaryColor ?: cfg.themeColor
  val surfaceColor = options.theme?.surfaceColor ?: "#FFFFFF"
  val onSurfaceColor = options.theme?.onSurfaceColor ?: "#20242A"
  val previewChromeColor = options.theme?.previewChromeColor ?: "#0F172A"
  val defaultTemplateId = options.defaultTemplateId ?: ""
  val watermarkData = options.watermarkData
  // When watermarkData is given, it is read as a JSON object, and its location and weather win
  // over options.location.
  val payload = if (watermarkData != null) UTSJSONObject(watermarkData) else null
  // The "location" key counts only when it holds a string. An object or number there falls back to
  // options.location.address, then to "".
  val locationAddress =
    payload?.getAny("location")?.let { if (UTSAndroid.`typeof`(it) == "string") it as String else null } ?: options.location?.address ?: ""
  val locationWeather = payload?.getString("weather") ?: options.location?.weather ?: ""
  val language = options.language ?: ""
  val templates = options.templates ?: UTSArray()
  // Holds watermarkData when present, else the templates array ("[]" when none). Callers pass it
  // to hostTemplatesJson only as the fallback.
  val watermarkDataJson = if (watermarkData != null) JSON.stringify(watermarkData) ?: "" else JSON.stringify(templates) ?: "[]"

  return ZooNormalizedWmOptions(
    mode = mode,
    allowModeSwitch = allowModeSwitch,
    scale = scale,
    opacity = opacity,
    position = normalizedPosition,
    enableEdit = enableEdit,
    primaryColor = primaryColor,
    surfaceColor = surfaceColor,
    onSurfaceColor = onSurfaceColor,
    previewChromeColor = previewChromeColor,
    defaultTemplateId = defaultTemplateId,
    locationAddress = locationAddress,
    locationWeather = locationWeather,
    language = language,
    templatesJson = watermarkDataJson,
    showWatermark = cfg.showWatermark,
    cameraFacing = cfg.cameraFacing,
    zoomRatio = cfg.zoomRatio,
    flashMode = cfg.flashMode,
    burstMaxCount = cfg.burstMaxCount,
    locationProvider = cfg.locationProvider,
    locationAutoRequest = cfg.locationAutoRequest,
    locationAllowSystemFallback = cfg.locationAllowSystemFallback,
    locationBlockCaptureWhileLoading = cfg.locationBlockCaptureWhileLoading,
    locationRequireBeforeCapture = cfg.locationRequireBeforeCapture,
    locationRequestTimeoutMs = cfg.locationRequestTimeoutMs,
    locationLoadingText = cfg.locationLoadingText
  )
}

/**
 * Natively serializes watermarkData first, then templates. It returns fallback only when neither
 * is set.
 */
fun hostTemplatesJson(options: ZooWatermarkCameraOptions, fallback: String): String {
  val watermarkData = options.watermarkData
  if (watermarkData != null) {
    return ZooWatermarkCameraNative.serializeWatermarkData(watermarkData)
  }
  val templates = options.templates ?: return fallback
  return ZooWatermarkCameraNative.serializeTemplates(templates)
}

/**
 * Settles the current task as failed, and does nothing when no task is running, so a second result
 * for the same task is not reported again.
 */
fun emitFail(nativeCode: String, message: String = "") {
  val opts = currentOptions ?: return
  val code = normalizeWmErrorCode(nativeCode)
  val result = ZooWatermarkCameraFailImpl(code, message)
  // 先重置状态，再触发回调
  resetCurrentTask()
  // Since the task state is already cleared, a callback that calls openWatermarkCamera again is
  // not treated as a busy task.
  opts.fail?.invoke(result)
  opts.complete?.invoke(result)
}

/**
 * Settles the task as succeeded, passing the primary item, the full file list, the capture mode
 * and the keep-original flags.
 */
fun emitSuccess(
  item: ZooWatermarkResultItem,
  files: UTSArray<ZooWatermarkResultItem>,
  captureMode: String,
  keepOriginalPhoto: Boolean,
  keepOriginalVideo: Boolean
) {
  val opts = currentOptions ?: return
  val result = ZooWatermarkCameraSuccess(item, files, captureMode, keepOriginalPhoto, keepOriginalVideo)
  // 同 emitFail：先重置状态，再触发回调
  resetCurrentTask()
  opts.success?.invoke(result)
  opts.complete?.invoke(result)
}

/**
 * Clears the task and every override gathered while it ran; the pending local-photo request is
 * left untouched.
 */
fun resetCurrentTask() {
  currentOptions = null
  locationAddressOverride = null
  locationWeatherOverride = null
  localPhotoShowWatermark = null
  localPhotoAddress = null
  localPhotoWeather = null
}

/**
 * Converts one native entry into a result item and fills defaults for missing fields: a missing
 * fileExtension becomes "jpg", resultType becomes "watermarked", and numbers become 0.
 */
fun toResultItem(obj: UTSJSONObject): ZooWatermarkResultItem {
  return ZooWatermarkResultItem(
    tempFilePath = obj.getString("tempFilePath") ?: "",
    previewUrl = obj.getString("previewUrl") ?: "",
    thumbTempFilePath = obj.getString("thumbTempFilePath") ?: "",
    fileName = obj.getString("fileName") ?: "",
    fileExtension = obj.getString("fileExtension") ?: "jpg",
    size = obj.getNumber("size") ?: 0,
    mediaType = obj.getString("mediaType") ?: "image",
    width = obj.getNumber("width") ?: 0,
    height = obj.getNumber("height") ?: 0,
    duration = obj.getNumber("duration") ?: 0,
    resultType = obj.getString("resultType") ?: "watermarked",
    usedTemplateId = obj.getString("usedTemplateId") ?: "",
    usedFields = obj.getJSON("usedFields") ?: UTSJSONObject(),
    showWatermark = obj.getBoolean("showWatermark") ?: false,
    cameraFacing = obj.getString("cameraFacing") ?: "",
    zoomRatio = obj.getNumber("zoomRatio") ?: 0,
    flashMode = obj.getString("flashMode") ?: ""
  )
}

/**
 * When the entry has an originalFile, that original is appended before the watermarked item. The
 * watermarked item is returned; e.g. an entry with originalFile adds [original, watermarked].
 */
fun expandResultEntry(entry: UTSJSONObject, into: UTSArray<ZooWatermarkResultItem>): ZooWatermarkResultItem {
  val watermarked = toResultItem(entry)
  val originalJson = entry.getJSON("originalFile")
  if (originalJson != null) {
    into.push(toResultItem(originalJson))
  }
  into.push(watermarked)
  return watermarked
}

/**
 * Reads what the native side stored after a capture or edit. It takes the burst batch when its
 * count is above zero, otherwise the single result, and clears the burst store once it has been
 * read.
 */
fun takeNativeResult() {
  val burstCount = ZooWatermarkCameraNative.takeBurstResultCount()
  if (burstCount > 0) {
    val files = UTSArray<ZooWatermarkResultItem>()
    var primary: ZooWatermarkResultItem? = null
    var captureMode = "burst"
    var keepOriginalPhoto = false
    var keepOriginalVideo = false
    var i: Number = 0
    // Null entries are skipped. Capture mode and the keep flags come from the first non-null
    // entry, whose watermarked item becomes the primary one.
    while (i < burstCount) {
      val entry = ZooWatermarkCameraNative.takeBurstResultAt(i.toDouble())
      if (entry != null) {
        if (primary == null) {
          captureMode = entry.getString("captureMode") ?: captureMode
          keepOriginalPhoto = entry.getBoolean("keepOriginalPhoto") ?: false
          keepOriginalVideo = entry.getBoolean("keepOriginalVideo") ?: false
        }
        val first = expandResultEntry(entry, files)
        if (primary == null) primary = first
      }
      i += 1
    }
    ZooWatermarkCameraNative.clearBurstResults()
    val top = primary
    // A burst whose entries were all null reports EMPTY_RESULT.
    if (top == null) {
      emitFail("EMPTY_RESULT")
      return
    }
    debugLog("burst_result_android", "files=" + files.length.toString(10))
    emitSuccess(top, files, captureMode, keepOriginalPhoto, keepOriginalVideo)
    return
  }
  // Single-shot path; takeResult returning null means nothing usable was produced.
  val json = ZooWatermarkCameraNative.takeResult()
  if (json == null) {
    emitFail("EMPTY_RESULT")
    return
  }
  val captureMode = json.getString("captureMode") ?: "photo"
  val keepOriginalPhoto = json.getBoolean("keepOriginalPhoto") ?: false
  val keepOriginalVideo = json.getBoolean("keepOriginalVideo") ?: false
  val files = UTSArray<ZooWatermarkResultItem>()
  val primary = expandResultEntry(json, files)
  emitSuccess(primary, files, captureMode, keepOriginalPhoto, keepOriginalVideo)
}

/**
 * Interprets camera results. Local-photo and location codes start a follow-up and keep the task
 * open, failure codes end it, and any other code except RESULT_OK counts as a cancel. RESULT_OK
 * collects the native result.
 */
fun handleResult(resultCode: Int, data: Intent?) {
  if (resultCode == RESULT_CODE_LOCAL_PHOTO) {
    val cfg = getWatermarkCameraRuntimeConfig()
    // Empty address or weather strings are stored as null, so a reopen falls back to the location
    // overrides or the options.
    localPhotoShowWatermark = data?.getBooleanExtra("zoo_show_watermark", cfg.showWatermark) ?: cfg.showWatermark
    val address = data?.getStringExtra("zoo_wm_address") ?: ""
    val weather = data?.getStringExtra("zoo_wm_weather") ?: ""
    localPhotoAddress = if (address.length > 0) address else null
    localPhotoWeather = if (weather.length > 0) weather else null
    requestLocalPhoto()
    return
  }
  if (resultCode == RESULT_CODE_LOCATION) {
    requestLocation()
    return
  }
  if (resultCode == RESULT_CODE_CAMERA_INIT_FAILED) {
    emitFail("CAMERA_INIT_FAILED", "相机初始化失败，请复制控制台日志")
    return
  }
  if (resultCode == RESULT_CODE_IMAGE_PROCESS_FAILED) {
    emitFail("IMAGE_PROCESS_FAILED", "拍摄结果处理失败，请复制控制台日志")
    return
  }
  if (resultCode == RESULT_CODE_PERMISSION_DENIED) {
    emitFail("PERMISSION_DENIED")
    return
  }
  if (resultCode != Activity.RESULT_OK) {
    emitFail("USER_CANCEL", "用户取消了拍摄")
    return
  }
  takeNativeResult()
}

/**
 * Returns false when no provider is registered or the provider throws. True only means the
 * provider was called, not that a location arrived.
 */
fun requestWatermarkCameraLocationFromProvider(reason: String, requestId: String, sessionId: String): Boolean {
  val provider = zooWatermarkCameraLocationProvider ?: return false
  return try {
    provider(reason, requestId, sessionId)
    true
  } catch (e: Throwable) {
    debugLog("location_provider_request_failed", e)
    false
  }
}

/**
 * Registers the native location-request callback again on every call. A failed handoff is rejected
 * at once, so the native side is not left waiting on that requestId.
 */
fun ensureLocationRequestBridge() {
  ZooWatermarkCameraNative.setLocationRequestCallback { reason, requestId, sessionId ->
    val ok = requestWatermarkCameraLocationFromProvider(reason, requestId, sessionId)
    if (!ok) {
      ZooWatermarkCameraNative.rejectLocationRequest(requestId, "宿主未注册定位 Provider")
    }
  }
}

/**
 * Relaunches the camera for the running task with the same options. Address and weather are taken
 * from the local-photo value, then the picked override, then the normalized options. Fails the
 * task if there is no task or no activity.
 */
fun reopenCamera() {
  val opts = currentOptions
  val activity = UTSAndroid.getUniActivity()
  if (opts == null || activity == null) {
    emitFail("ACTIVITY_NOT_FOUND")
    return
  }
  val normalized = normalizeOptions(opts)
  activity.startActivityForResult(
    ZooWatermarkCameraNative.buildCameraIntent(
      activity,
      normalized.scale.toDouble(),
      normalized.opacity.toDouble(),
      normalized.position,
      localPhotoAddress ?: locationAddressOverride ?: normalized.locationAddress,
      localPhotoWeather ?: locationWeatherOverride ?: normalized.locationWeather,
      normalized.primaryColor,
      normalized.language,
      normalized.surfaceColor,
      normalized.onSurfaceColor,
      normalized.previewChromeColor,
      hostTemplatesJson(opts, normalized.templatesJson),
      normalized.defaultTemplateId,
      normalized.showWatermark,
      normalized.cameraFacing,
      normalized.zoomRatio.toDouble(),
      normalized.flashMode,
      normalized.mode,
      normalized.allowModeSwitch,
      getWatermarkCameraRuntimeConfig().useZooMediaPicker,
      getWatermarkCameraRuntimeConfig().zooMediaPickerAvailable,
      normalized.burstMaxCount.toDouble(),
      normalized.locationProvider,
      normalized.locationAutoRequest,
      normalized.locationAllowSystemFallback,
      normalized.locationBlockCaptureWhileLoading,
      normalized.locationRequireBeforeCapture,
      normalized.locationRequestTimeoutMs.toDouble(),
      normalized.locationLoadingText
    ),
    WM_REQUEST_CODE
  )
}

var zooWatermarkCameraLocationProvider: ((reason: String, requestId: String, sessionId: String) -> Unit)? = null

/**
 * Opens the system document picker for one image; its answer arrives under
 * NATIVE_ALBUM_REQUEST_CODE. A launch exception fails the task.
 */
fun openNativeAlbum() {
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    emitFail("ACTIVITY_NOT_FOUND")
    return
  }
  debugLog("local_photo_channel", "android_native_open_document")
  try {
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
    intent.addCategory(Intent.CATEGORY_OPENABLE)
    intent.type = "image/*"
    activity.startActivityForResult(intent, NATIVE_ALBUM_REQUEST_CODE)
  } catch (e: Throwable) {
    emitFail("NATIVE_ERROR", "无法打开系统相册")
  }
}

/**
 * Used when the media picker is configured but no adapter is set; the native side shows a notice
 * and then opens the system picker.
 */
fun openNativeAlbumAfterZooMediaPickerWarning() {
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    emitFail("ACTIVITY_NOT_FOUND")
    return
  }
  debugLog("local_photo_channel", "zoo-media-picker-fallback:native_system_picker")
  ZooWatermarkCameraNative.showZooMediaPickerMissingDialogThenOpenNativeAlbum(activity)
}

/**
 * Picks the local-photo source in order: the configured media-picker adapter, then the caller's
 * externalPicker.localPhotoPicker, else the system picker. A picked file goes to the editor, and a
 * cancel returns to the camera.
 */
fun requestLocalPhoto() {
  val opts = currentOptions ?: return
  val cfg = getWatermarkCameraRuntimeConfig()
  val mediaPicker = zooMediaPickerAdapter
  // Decided once here, so every branch burns the watermark according to the camera's choice or the
  // config default.
  val shouldWatermark = localPhotoShowWatermark ?: cfg.showWatermark
  if (cfg.useZooMediaPicker) {
    if (mediaPicker == null) {
      openNativeAlbumAfterZooMediaPickerWarning()
      return
    }
    debugLog("local_photo_channel", "zoo-media-picker:" + cfg.zooMediaPickerMode)
    val requestId = beginLocalPhotoRequest(
      success = { item ->
        launchLocalPhotoProcessor(item.tempFilePath, shouldWatermark)
      },
      fail = { message ->
        if (isLocalPhotoCancelMessage(message)) {
          debugLog("local_photo_cancelled", "zoo-media-picker")
          reopenCamera()
        } else {
          console.warn("[$UniErrorSubject][android] zoo_media_picker_failed", message)
          openNativeAlbumAfterZooMediaPickerWarning()
        }
      }
    )
    // The request is begun before the adapter is invoked, so an adapter that answers synchronously
    // still finds its callbacks in place.
    try {
      mediaPicker.invoke(cfg.zooMediaPickerMode, requestId)
    } catch (e: Throwable) {
      // A throwing adapter counts as a non-cancel failure, so it takes the fail callback above and
      // falls through to the system picker.
      rejectLocalPhotoRequest(requestId, "local photo adapter threw")
    }
    return
  }

  val externalPicker = opts.externalPicker
  val custom = externalPicker?.localPhotoPicker
  if (custom != null) {
    debugLog("local_photo_channel", "external_adapter")
    custom.invoke(
      { item ->
        launchLocalPhotoProcessor(item.tempFilePath, shouldWatermark)
      },
      { message ->
        if (isLocalPhotoCancelMessage(message)) {
          debugLog("local_photo_cancelled", "external_adapter")
          reopenCamera()
        } else if (cfg.nativeFallback) {
          openNativeAlbum()
        } else {
          emitFail("USER_CANCEL", message)
        }
      }
    )
    return
  }

  openNativeAlbum()
}

/**
 * Launches the editor for a picked image using the same watermark settings and override order as
 * the camera. Its result comes back under EDITOR_REQUEST_CODE.
 */
fun launchLocalPhotoProcessor(sourcePath: String, shouldBurnWatermark: Boolean) {
  val opts = currentOptions
  val activity = UTSAndroid.getUniActivity()
  if (opts == null || activity == null) {
    emitFail("ACTIVITY_NOT_FOUND")
    return
  }
  val normalized = normalizeOptions(opts)
  // Logs only whether a source path was given, not the path itself.
  debugLog("local_photo_process_android", if (sourcePath.length > 0) "source=[local-file]" else "source=[empty]")
  activity.startActivityForResult(
    ZooWatermarkCameraNative.buildEditorIntent(
      activity,
      sourcePath,
      normalized.scale.toDouble(),
      normalized.opacity.toDouble(),
      normalized.position,
      localPhotoAddress ?: locationAddressOverride ?: normalized.locationAddress,
      localPhotoWeather ?: locationWeatherOverride ?: normalized.locationWeather,
      normalized.primaryColor,
      hostTemplatesJson(opts, normalized.templatesJson),
      normalized.defaultTemplateId,
      normalized.enableEdit,
      shouldBurnWatermark
    ),
    EDITOR_REQUEST_CODE
  )
}

/**
 * Handles the camera's request to change location. If editing is forbidden or no locationPicker
 * exists, the camera simply reopens. Otherwise the picked location replaces the override.
 */
fun requestLocation() {
  val opts = currentOptions ?: return
  val loc = opts.location
  if (loc?.allowUserEdit == false) {
    reopenCamera()
    return
  }
  val custom = opts.externalPicker?.locationPicker
  if (custom != null) {
    custom(
      { success ->
        locationAddressOverride = if (success.address.length > 0) success.address else success.name ?: ""
        locationWeatherOverride = success.weather
        localPhotoAddress = null
        localPhotoWeather = null
        reopenCamera()
      },
      { fail ->
        console.log("[$UniErrorSubject][android] location custom fail", fail)
        // A failed pick keeps the previous overrides and returns to the camera.
        reopenCamera()
      }
    )
    return
  }

  console.log("[$UniErrorSubject][android] location_picker missing, reopen camera")
  reopenCamera()
}

/**
 * Registers one listener for all three request codes; results that arrive while no task is running
 * are ignored.
 */
fun ensureActivityResultListener() {
  if (didBindActivityResult) return
  UTSAndroid.onAppActivityResult(fun(requestCode: Int, resultCode: Int, data: Intent?) {
    if (currentOptions == null) return
    if (requestCode == WM_REQUEST_CODE) {
      handleResult(resultCode, data)
      return
    }
    if (requestCode == NATIVE_ALBUM_REQUEST_CODE) {
      // Cancelling the system picker, or getting no URI, returns to the camera rather than ending
      // the task.
      if (resultCode != Activity.RESULT_OK || data == null || data.data == null) {
        reopenCamera()
        return
      }
      val activity = UTSAndroid.getUniActivity()
      if (activity == null) {
        emitFail("ACTIVITY_NOT_FOUND")
        return
      }
      // The native side brings the chosen content into a local file; null means that import
      // failed.
      val imported = ZooWatermarkCameraNative.importPickedImage(activity, data.data!!)
      if (imported == null) {
        emitFail("NATIVE_ERROR", "系统相册图片读取失败，请复制控制台日志")
        return
      }
      val filePath = imported.getString("tempFilePath") ?: ""
      val shouldWatermark = localPhotoShowWatermark ?: getWatermarkCameraRuntimeConfig().showWatermark
      launchLocalPhotoProcessor(filePath, shouldWatermark)
      return
    }
    if (requestCode == EDITOR_REQUEST_CODE) {
      // An editor RESULT_OK is collected the same way as a camera capture; any code other than the
      // image-failure code counts as a cancelled edit.
      if (resultCode == Activity.RESULT_OK) {
        takeNativeResult()
      } else if (resultCode == RESULT_CODE_IMAGE_PROCESS_FAILED) {
        emitFail("IMAGE_PROCESS_FAILED", "水印编辑器读取图片失败，请复制控制台日志")
      } else {
        emitFail("USER_CANCEL", "用户取消了水印编辑")
      }
    }
  })
  didBindActivityResult = true
}

/**
 * Covers the camera closing without an activity result. emitFail does nothing if the task was
 * already settled by a normal result.
 */
fun ensureCameraCloseGuard() {
  if (didBindCameraCloseGuard) return
  ZooWatermarkCameraNative.setCameraClosedWithoutResultCallback {
    debugLog("camera_closed_without_result_android", "")
    emitFail("USER_CANCEL", "用户取消了拍摄")
  }
  didBindCameraCloseGuard = true
}

/**
 * Starts a task. If a task is recorded and native UI is still active, the new call is rejected as
 * busy. If only stale state remains, the old task is failed as cancelled and the new one proceeds.
 */
fun openWatermarkCamera(options: ZooWatermarkCameraOptions) {
  console.log("[$UniErrorSubject][android] openWatermarkCamera invoked")
  if (currentOptions != null) {
    if (ZooWatermarkCameraNative.isCameraOrEditorActive()) {
      // The busy error goes straight to the new caller's callbacks, while currentOptions keeps the
      // running task.
      val busy = ZooWatermarkCameraFailImpl(normalizeWmErrorCode("CAMERA_BUSY"))
      options.fail?.invoke(busy)
      options.complete?.invoke(busy)
      return
    }
    // 原生相机/编辑器已不在活动状态但任务状态仍在：结束旧任务后继续打开
    console.warn("[$UniErrorSubject][android] stale_busy_state_recovered")
    // Dropping the pending local-photo callbacks stops a late picker answer from reaching the new
    // task.
    clearPendingLocalPhotoRequest()
    // Fails the stale task through its own callbacks, which also clears currentOptions.
    emitFail("USER_CANCEL", "用户取消了拍摄")
  }
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    // Early failures report directly because currentOptions is not yet set, so emitFail would do
    // nothing here.
    val error = ZooWatermarkCameraFailImpl(normalizeWmErrorCode("ACTIVITY_NOT_FOUND"))
    options.fail?.invoke(error)
    options.complete?.invoke(error)
    return
  }

  if (!ZooWatermarkCameraNative.hostDeclaredCameraPermission()) {
    val error = ZooWatermarkCameraFailImpl(
      normalizeWmErrorCode("PERMISSION_DENIED"),
      "宿主未在 manifest 声明 android.permission.CAMERA"
    )
    options.fail?.invoke(error)
    options.complete?.invoke(error)
    return
  }

  val normalized = normalizeOptions(options)
  ensureActivityResultListener()
  ensureLocationRequestBridge()
  ensureCameraCloseGuard()
  // Set before launching so the listener and emitFail see this task. The first launch passes only
  // the options' location, since resetCurrentTask cleared the overrides.
  currentOptions = options

  try {
    activity.startActivityForResult(
      ZooWatermarkCameraNative.buildCameraIntent(
        activity,
        normalized.scale.toDouble(),
        normalized.opacity.toDouble(),
        normalized.position,
        normalized.locationAddress,
        normalized.locationWeather,
        normalized.primaryColor,
        normalized.language,
        normalized.surfaceColor,
        normalized.onSurfaceColor,
        normalized.previewChromeColor,
        hostTemplatesJson(options, normalized.templatesJson),
        normalized.defaultTemplateId,
        normalized.showWatermark,
        normalized.cameraFacing,
        normalized.zoomRatio.toDouble(),
        normalized.flashMode,
        normalized.mode,
        normalized.allowModeSwitch,
        getWatermarkCameraRuntimeConfig().useZooMediaPicker,
        getWatermarkCameraRuntimeConfig().zooMediaPickerAvailable,
        normalized.burstMaxCount.toDouble(),
        normalized.locationProvider,
        normalized.locationAutoRequest,
        normalized.locationAllowSystemFallback,
        normalized.locationBlockCaptureWhileLoading,
        normalized.locationRequireBeforeCapture,
        normalized.locationRequestTimeoutMs.toDouble(),
        normalized.locationLoadingText
      ),
      WM_REQUEST_CODE
    )
  } catch (e: Throwable) {
    // A launch exception fails the task that was just recorded.
    emitFail("CAMERA_INIT_FAILED", "相机启动失败")
  }
}

/**
 * Each field keeps its current value unless this config sets it, and bounded fields are clamped:
 * burstMaxCount 50 becomes 30, requestTimeoutMs 1000 becomes 3000, zoomRatio 10 becomes 8. The
 * adapter is replaced on every call, even with null.
 */
fun configureWatermarkCameraRuntime(
  config: ZooWatermarkCameraRuntimeConfig,
  adapter: ((mode: String, requestId: String) -> Unit)? = null
): ZooWatermarkCameraResolvedConfig {
  zooMediaPickerAdapter = adapter
  val debugLogEnabled = config.debugLogEnabled ?: runtimeConfig.debugLogEnabled
  // When localPhoto.useZooMediaPicker is set, it overrides this top-level flag.
  var useZooMediaPicker = config.useZooMediaPicker ?: runtimeConfig.useZooMediaPicker
  var zooMediaPickerMode = runtimeConfig.zooMediaPickerMode
  var nativeFallback = runtimeConfig.nativeFallback
  val localPhoto = config.localPhoto
  if (localPhoto != null) {
    if (localPhoto.useZooMediaPicker != null) useZooMediaPicker = localPhoto.useZooMediaPicker!!
    if (localPhoto.zooMediaPickerMode != null) zooMediaPickerMode = pickerMode(localPhoto.zooMediaPickerMode!!)
    if (localPhoto.nativeFallback != null) nativeFallback = localPhoto.nativeFallback!!
  }
  var themeColor = runtimeConfig.themeColor
  var showWatermark = runtimeConfig.showWatermark
  var watermarkScale = runtimeConfig.watermarkScale
  var watermarkOpacity = runtimeConfig.watermarkOpacity
  var watermarkPosition = runtimeConfig.watermarkPosition
  var cameraFacing = runtimeConfig.cameraFacing
  var zoomRatio = runtimeConfig.zoomRatio
  var flashMode = runtimeConfig.flashMode
  var burstMaxCount = runtimeConfig.burstMaxCount
  var locationProvider = runtimeConfig.locationProvider
  var locationAutoRequest = runtimeConfig.locationAutoRequest
  var locationAllowSystemFallback = runtimeConfig.locationAllowSystemFallback
  var locationBlockCaptureWhileLoading = runtimeConfig.locationBlockCaptureWhileLoading
  var locationRequireBeforeCapture = runtimeConfig.locationRequireBeforeCapture
  var locationRequestTimeoutMs = runtimeConfig.locationRequestTimeoutMs
  var locationLoadingText = runtimeConfig.locationLoadingText
  val defaults = config.defaults
  if (defaults != null) {
    if (defaults.themeColor != null) themeColor = defaults.themeColor!!
    if (defaults.showWatermark != null) showWatermark = defaults.showWatermark!!
    if (defaults.watermarkScale != null) watermarkScale = clamp(defaults.watermarkScale!!, MIN_SCALE, MAX_SCALE)
    if (defaults.watermarkOpacity != null) watermarkOpacity = clamp(defaults.watermarkOpacity!!, MIN_OPACITY, MAX_OPACITY)
    if (defaults.watermarkPosition != null) watermarkPosition = position(defaults.watermarkPosition!!)
    if (defaults.cameraFacing != null) cameraFacing = facing(defaults.cameraFacing!!)
    if (defaults.zoomRatio != null) zoomRatio = clamp(defaults.zoomRatio!!, 0.5, 8)
    if (defaults.flashMode != null) flashMode = flash(defaults.flashMode!!)
    if (defaults.burstMaxCount != null) burstMaxCount = clamp(defaults.burstMaxCount!!, 1, 30)
  }
  val location = config.location
  if (location != null) {
    if (location.provider != null) locationProvider = locationProvider(location.provider!!)
    if (location.autoRequest != null) locationAutoRequest = location.autoRequest!!
    if (location.allowSystemFallback != null) locationAllowSystemFallback = location.allowSystemFallback!!
    if (location.blockCaptureWhileLoading != null) locationBlockCaptureWhileLoading = location.blockCaptureWhileLoading!!
    if (location.requireLocationBeforeCapture != null) locationRequireBeforeCapture = location.requireLocationBeforeCapture!!
    if (location.requestTimeoutMs != null) locationRequestTimeoutMs = clamp(location.requestTimeoutMs!!, 3000, 60000)
    // A null or empty loading text keeps the previous text.
    if (location.loadingText != null && location.loadingText != "") locationLoadingText = location.loadingText!!
  }
  // zooMediaPickerAvailable follows only this call's adapter argument, not the earlier setting.
  runtimeConfig = ZooWatermarkCameraResolvedConfig(
    debugLogEnabled = debugLogEnabled,
    useZooMediaPicker = useZooMediaPicker,
    zooMediaPickerMode = zooMediaPickerMode,
    nativeFallback = nativeFallback,
    themeColor = themeColor,
    showWatermark = showWatermark,
    watermarkScale = watermarkScale,
    watermarkOpacity = watermarkOpacity,
    watermarkPosition = watermarkPosition,
    cameraFacing = cameraFacing,
    zoomRatio = zoomRatio,
    flashMode = flashMode,
    burstMaxCount = burstMaxCount,
    zooMediaPickerAvailable = adapter != null,
    locationProvider = locationProvider,
    locationAutoRequest = locationAutoRequest,
    locationAllowSystemFallback = locationAllowSystemFallback,
    locationBlockCaptureWhileLoading = locationBlockCaptureWhileLoading,
    locationRequireBeforeCapture = locationRequireBeforeCapture,
    locationRequestTimeoutMs = locationRequestTimeoutMs,
    locationLoadingText = locationLoadingText
  )
  debugLog("runtime_config_updated", runtimeConfig)
  // Returns the config that was just stored.
  return getWatermarkCameraRuntimeConfig()
}

fun getWatermarkCameraRuntimeConfig(): ZooWatermarkCameraResolvedConfig {
  return runtimeConfig
}

fun configureWatermarkCamera(
  config: ZooWatermarkCameraRuntimeConfig,
  adapter: ((mode: String, requestId: String) -> Unit)? = null
): ZooWatermarkCameraResolvedConfig {
  return configureWatermarkCameraRuntime(config, adapter)
}

fun getWatermarkCameraConfig(): ZooWatermarkCameraResolvedConfig {
  return getWatermarkCameraRuntimeConfig()
}

/**
 * Only stores the provider; setWatermarkCameraLocationProvider also binds the native callback.
 */
fun setWatermarkCameraLocationProviderRuntime(provider: ((reason: String, requestId: String, sessionId: String) -> Unit)?) {
  zooWatermarkCameraLocationProvider = provider
}

fun resolveLocalPhotoResult(requestId: String, file: ZooLocalPhotoPickedFile) {
  resolveLocalPhotoRequest(requestId, file)
}

fun rejectLocalPhotoResult(requestId: String, message: String) {
  rejectLocalPhotoRequest(requestId, message)
}

/**
 * Binding here makes a provider set before any camera launch reachable from the native side.
 */
fun setWatermarkCameraLocationProvider(provider: ((reason: String, requestId: String, sessionId: String) -> Unit)?) {
  setWatermarkCameraLocationProviderRuntime(provider)
  ensureLocationRequestBridge()
}

/**
 * Serializes the location and answers the native request. An empty serialization returns false
 * without answering, which leaves requestId pending.
 */
fun resolveWatermarkCameraLocation(requestId: String, location: ZooWatermarkCameraLocation): Boolean {
  val payload = ZooWatermarkCameraNative.serializeWatermarkData(location)
  if (payload.length == 0) return false
  return ZooWatermarkCameraNative.resolveLocationRequest(requestId, payload)
}

fun rejectWatermarkCameraLocation(requestId: String, message: String): Boolean {
  return ZooWatermarkCameraNative.rejectLocationRequest(requestId, message)
}

/**
 * Pushes a location into a running session by sessionId instead of answering a specific request.
 */
fun updateWatermarkCameraLocation(sessionId: String, location: ZooWatermarkCameraLocation): Boolean {
  val payload = ZooWatermarkCameraNative.serializeWatermarkData(location)
  if (payload.length == 0) return false
  return ZooWatermarkCameraNative.updateLocation(sessionId, payload)
}

/**
 * Parses the native state JSON. A null parse or a thrown error gives an idle state that carries
 * only the configured showWatermark.
 */
fun getWatermarkCameraState(): ZooWatermarkCameraState {
  val cfg = getWatermarkCameraRuntimeConfig()
  return try {
    JSON.parse<ZooWatermarkCameraState>(
      ZooWatermarkCameraNative.cameraStateJson(cfg.showWatermark)
    ) ?: ZooWatermarkCameraState(false, "", "", cfg.showWatermark, "", false, "idle", false)
  } catch (e: Throwable) {
    ZooWatermarkCameraState(false, "", "", cfg.showWatermark, "", false, "idle", false)
  }
}

/**
 * Wraps each JS callback in a native function. The externalPicker wrappers are created whenever
 * externalPicker is given, and they forward to whichever source picker is set.
 */
fun openWatermarkCameraByJs(options: ZooWatermarkCameraOptionsJSONObject) {
  openWatermarkCamera(
    ZooWatermarkCameraOptions(
      mode = options.mode,
      allowModeSwitch = options.allowModeSwitch,
      watermarkData = options.watermarkData,
      templates = options.templates,
      defaultTemplateId = options.defaultTemplateId,
      location = options.location,
      watermark = options.watermark,
      enableEdit = options.enableEdit,
      theme = options.theme,
      externalPicker = options.externalPicker?.let { source ->
        ZooExternalPickerOptions(
          locationPicker = { success, fail -> source.locationPicker?.invoke(success, fail) },
          localPhotoPicker = { success, fail -> source.localPhotoPicker?.invoke(success, fail) }
        )
      },
      language = options.language,
      success = { options.success?.invoke(it) },
      fail = { options.fail?.invoke(it) },
      complete = { options.complete?.invoke(it) }
    )
  )
}

/**
 * 供 JS 调用：将 `JSONObject` 参数转为原生强类型参数后配置运行时。
 */
fun configureWatermarkCameraByJs(config: ZooWatermarkCameraRuntimeConfigJSONObject, adapter: UTSCallback? = null): ZooWatermarkCameraResolvedConfig {
  return configureWatermarkCamera(
    ZooWatermarkCameraRuntimeConfig(
      debugLogEnabled = config.debugLogEnabled,
      useZooMediaPicker = config.useZooMediaPicker,
      localPhoto = config.localPhoto,
      defaults = config.defaults,
      location = config.location
    ),
    adapter = adapter?.let { cb ->
      // 同一 JS 回调复用已缓存的原生函数
      if (cb.fnJS == null) {
        cb.fnJS = fun(mode: String, requestId: String) {
          cb.invoke(mode, requestId)
        }
      }
      cb.fnJS as (mode: String, requestId: String) -> Unit
    }
  )
}

fun getWatermarkCameraConfigByJs(): ZooWatermarkCameraResolvedConfig {
  return getWatermarkCameraConfig()
}

/**
 * Only tempFilePath is carried over from the JS file object.
 */
fun resolveLocalPhotoResultByJs(requestId: String, file: ZooLocalPhotoPickedFileJSONObject) {
  resolveLocalPhotoResult(requestId, ZooLocalPhotoPickedFile(tempFilePath = file.tempFilePath))
}

fun rejectLocalPhotoResultByJs(requestId: String, message: String) {
  rejectLocalPhotoResult(requestId, message)
}

fun setWatermarkCameraLocationProviderByJs(provider: UTSCallback?) {
  // Uses the same wrapper caching as configureWatermarkCameraByJs, so registering one JS callback
  // again reuses its native function.
  setWatermarkCameraLocationProvider(provider?.let { cb ->
    if (cb.fnJS == null) {
      cb.fnJS = fun(reason: String, requestId: String, sessionId: String) {
        cb.invoke(reason, requestId, sessionId)
      }
    }
    cb.fnJS as (reason: String, requestId: String, sessionId: String) -> Unit
  })
}

/**
 * Copies each field into the typed location before serialization;
 * updateWatermarkCameraLocationByJs does the same copy.
 */
fun resolveWatermarkCameraLocationByJs(requestId: String, location: ZooWatermarkCameraLocationJSONObject): Boolean {
  return resolveWatermarkCameraLocation(
    requestId,
    ZooWatermarkCameraLocation(
      longitude = location.longitude,
      latitude = location.latitude,
      coordinateSystem = location.coordinateSystem,
      level = location.level,
      province = location.province,
      city = location.city,
      district = location.district,
      detail = location.detail,
      addressFull = location.addressFull,
      addressArea = location.addressArea,
      township = location.township,
      street = location.street,
      streetNumber = location.streetNumber,
      placeName = location.placeName,
      placeType = location.placeType,
      placeDistance = location.placeDistance,
      source = location.source,
      gpsWgs84 = location.gpsWgs84,
      weather = location.weather
    )
  )
}

fun rejectWatermarkCameraLocationByJs(requestId: String, message: String): Boolean {
  return rejectWatermarkCameraLocation(requestId, message)
}

/**
 * Same field copy as resolveWatermarkCameraLocationByJs, but it pushes to a session instead of
 * answering a request.
 */
fun updateWatermarkCameraLocationByJs(sessionId: String, location: ZooWatermarkCameraLocationJSONObject): Boolean {
  return updateWatermarkCameraLocation(
    sessionId,
    ZooWatermarkCameraLocation(
      longitude = location.longitude,
      latitude = location.latitude,
      coordinateSystem = location.coordinateSystem,
      level = location.level,
      province = location.province,
      city = location.city,
      district = location.district,
      detail = location.detail,
      addressFull = location.addressFull,
      addressArea = location.addressArea,
      township = location.township,
      street = location.street,
      streetNumber = location.streetNumber,
      placeName = location.placeName,
      placeType = location.placeType,
      placeDistance = location.placeDistance,
      source = location.source,
      gpsWgs84 = location.gpsWgs84,
      weather = location.weather
    )
  )
}

/**
 * Delegates to getWatermarkCameraState, so the same idle fallback applies.
 */
fun getWatermarkCameraStateByJs(): ZooWatermarkCameraState {
  return getWatermarkCameraState()
}
