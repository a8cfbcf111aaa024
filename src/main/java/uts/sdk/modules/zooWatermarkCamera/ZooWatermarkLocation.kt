/*
 * Holds address and weather text, annotated JsonNotNull, plus optional latitude, longitude and
 * allowUserEdit values.
 */
package uts.sdk.modules.zooWatermarkCamera

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ZooWatermarkLocation(
	@JsonNotNull
	var address: String,
	@JsonNotNull
	var weather: String,
	var latitude: Number? = null,
	var longitude: Number? = null,
	var allowUserEdit: Boolean? = null
) : UTSObject()
