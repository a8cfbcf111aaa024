/*
 * Optional camera defaults carried as a UTSObject. Every field is nullable and starts as null, so
 * an option left unset can be told apart from a false, zero or empty value.
 */
package uts.sdk.modules.zooWatermarkCamera

import io.dcloud.uts.UTSObject

open class ZooWatermarkCameraDefaultsConfig (
        public var themeColor: String? = null,
        public var showWatermark: Boolean? = null,
        public var watermarkScale: Number? = null,
        public var watermarkOpacity: Number? = null,
        public var watermarkPosition: String? = null,
        public var cameraFacing: String? = null,
        public var zoomRatio: Number? = null,
        public var flashMode: String? = null,
        public var burstMaxCount: Number? = null,
) : UTSObject()
