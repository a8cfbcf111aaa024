/*
 * Carries the same option names as ZooWatermarkCameraOptions, but on a UTSJSONObject subclass
 * whose properties all start as null and are assigned after construction.
 */
package uts.sdk.modules.zooWatermarkCamera

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ZooWatermarkCameraOptionsJSONObject : UTSJSONObject() {
    open var mode: String? = null

    open var allowModeSwitch: Boolean? = null

    open var watermarkData: Any? = null

    open var defaultTemplateId: String? = null

    open var enableEdit: Boolean? = null

    open var language: String? = null

    open var location: ZooWatermarkLocation? = null

    open var watermark: ZooWatermarkPlacement? = null

    open var theme: ZooWatermarkCameraTheme? = null

    open var templates: UTSArray<Any>? = null

    /**
     * Nested picker options use the JSONObject variant here. The three callbacks below are untyped
     * UTSCallback values rather than typed lambdas.
     */
    open var externalPicker: ZooExternalPickerOptionsJSONObject? = null

    open var success: UTSCallback? = null

    open var fail: UTSCallback? = null

    open var complete: UTSCallback? = null
}
