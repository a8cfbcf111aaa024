/*
 * Holds two optional host callbacks, one for picking a location and one for picking a local photo.
 */
package uts.sdk.modules.zooWatermarkCamera

import io.dcloud.uts.UTSObject

open class ZooExternalPickerOptions(
  open var locationPicker: ((success: (ZooLocationPickerResult) -> Unit, fail: (String) -> Unit) -> Unit)? = null,
  open var localPhotoPicker: ((success: (ZooWatermarkResultItem) -> Unit, fail: (String) -> Unit) -> Unit)? = null,
) : UTSObject()
