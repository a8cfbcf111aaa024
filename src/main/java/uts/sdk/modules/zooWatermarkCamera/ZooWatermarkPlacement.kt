/*
 * Holds optional scale, opacity and position values with no defaults.
 */
package uts.sdk.modules.zooWatermarkCamera

import io.dcloud.uts.UTSObject

open class ZooWatermarkPlacement(
	var scale: Number? = null,
	var opacity: Number? = null,
	var position: String? = null
) : UTSObject()
