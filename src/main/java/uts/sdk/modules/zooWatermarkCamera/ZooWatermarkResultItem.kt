/*
 * Describes one captured result: file and thumbnail paths, name, extension and size, media type,
 * dimensions and duration, the template and fields used, and camera facing, zoom and flash
 * settings. Fields marked JsonNotNull must be set, while previewUrl and usedFields may be null and
 * showWatermark defaults to false.
 */
package uts.sdk.modules.zooWatermarkCamera

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class ZooWatermarkResultItem(
	@JsonNotNull
	var tempFilePath: String,
	var previewUrl: String? = null,
	@JsonNotNull
	var thumbTempFilePath: String,
	@JsonNotNull
	var fileName: String,
	@JsonNotNull
	var fileExtension: String,
	@JsonNotNull
	var size: Number,
	@JsonNotNull
	var mediaType: String,
	@JsonNotNull
	var width: Number,
	@JsonNotNull
	var height: Number,
	@JsonNotNull
	var duration: Number,
	@JsonNotNull
	var resultType: String,
	@JsonNotNull
	var usedTemplateId: String,
	var usedFields: UTSJSONObject? = null,
	@JsonNotNull
	var showWatermark: Boolean = false,
	@JsonNotNull
	var cameraFacing: String,
	@JsonNotNull
	var zoomRatio: Number,
	@JsonNotNull
	var flashMode: String
) : UTSObject()
