/*
 * Holds the settled camera configuration. Each of its 21 properties is non-nullable in Kotlin and
 * marked @JsonNotNull, covering logging, media picker, theme, watermark, camera, burst and
 * location settings.
 */
package uts.sdk.modules.zooWatermarkCamera

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * The nine Boolean parameters default to false. The twelve String and Number parameters have no
 * default, so every construction must pass them.
 */
open class ZooWatermarkCameraResolvedConfig(
    @JsonNotNull
    open var debugLogEnabled: Boolean = false,
    @JsonNotNull
    open var useZooMediaPicker: Boolean = false,
    @JsonNotNull
    open var zooMediaPickerMode: String,
    @JsonNotNull
    open var nativeFallback: Boolean = false,
    @JsonNotNull
    open var themeColor: String,
    @JsonNotNull
    open var showWatermark: Boolean = false,
    @JsonNotNull
    open var watermarkScale: Number,
    @JsonNotNull
    open var watermarkOpacity: Number,
    @JsonNotNull
    open var watermarkPosition: String,
    @JsonNotNull
    open var cameraFacing: String,
    @JsonNotNull
    open var zoomRatio: Number,
    @JsonNotNull
    open var flashMode: String,
    @JsonNotNull
    open var burstMaxCount: Number,
    @JsonNotNull
    open var zooMediaPickerAvailable: Boolean = false,
    @JsonNotNull
    open var locationProvider: String,
    @JsonNotNull
    open var locationAutoRequest: Boolean = false,
    @JsonNotNull
    open var locationAllowSystemFallback: Boolean = false,
    @JsonNotNull
    open var locationBlockCaptureWhileLoading: Boolean = false,
    @JsonNotNull
    open var locationRequireBeforeCapture: Boolean = false,
    @JsonNotNull
    open var locationRequestTimeoutMs: Number,
    @JsonNotNull
    open var locationLoadingText: String,
) : UTSObject()
