/*
 * JSON object holding two optional callbacks, both null until assigned.
 */
package uts.sdk.modules.zooWatermarkCamera

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ZooExternalPickerOptionsJSONObject : UTSJSONObject() {
    var localPhotoPicker: UTSCallback? = null
    var locationPicker: UTSCallback? = null
}
