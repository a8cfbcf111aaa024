package uts.sdk.modules.zooWatermarkCamera

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * What the external location picker hands back; name stands in when address is empty.
 */
open class ZooLocationPickerResult(
	@JsonNotNull
	var address: String,
	var name: String? = null,
	var weather: String? = null
) : UTSObject()
