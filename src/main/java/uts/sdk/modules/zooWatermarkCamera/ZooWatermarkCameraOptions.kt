/*
 * Describes the options for one watermark camera call as open properties that all default to null,
 * so a caller can set any subset. The result callbacks are typed: success receives a
 * ZooWatermarkCameraSuccess, fail receives a ZooWatermarkCameraFail, and complete takes Any?.
 */
package uts.sdk.modules.zooWatermarkCamera

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ZooWatermarkCameraOptions(
    open var mode: String? = null,
    open var allowModeSwitch: Boolean? = null,
    open var watermarkData: Any? = null,
    open var templates: UTSArray<Any>? = null,
    open var defaultTemplateId: String? = null,
    open var location: ZooWatermarkLocation? = null,
    open var watermark: ZooWatermarkPlacement? = null,
    open var enableEdit: Boolean? = null,
    open var theme: ZooWatermarkCameraTheme? = null,
    open var externalPicker: ZooExternalPickerOptions? = null,
    open var language: String? = null,
    open var success: ((ZooWatermarkCameraSuccess) -> Unit)? = null,
    open var fail: ((ZooWatermarkCameraFail) -> Unit)? = null,
    open var complete: ((Any?) -> Unit)? = null,
) : UTSObject()
