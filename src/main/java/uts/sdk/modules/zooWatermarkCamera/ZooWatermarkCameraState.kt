/*
 * Carries a snapshot of the watermark camera's status as a UTSObject, with every field marked
 * JsonNotNull.
 */
package uts.sdk.modules.zooWatermarkCamera

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * The four String fields have no default, so every construction must supply them, while the
 * Booleans start false.
 */
open class ZooWatermarkCameraState(
    @JsonNotNull open var isOpen: Boolean = false,
    @JsonNotNull open var sessionId: String,
    @JsonNotNull open var captureMode: String,
    @JsonNotNull open var showWatermark: Boolean = false,
    @JsonNotNull open var selectedTemplateId: String,
    @JsonNotNull open var requiresLocation: Boolean = false,
    @JsonNotNull open var locationStatus: String,
    @JsonNotNull open var canCapture: Boolean = false,
) : UTSObject()
