/*
 * Optional local-photo settings carried as a UTSObject; each field is nullable and starts as null.
 */
package uts.sdk.modules.zooWatermarkCamera

import io.dcloud.uts.UTSObject

open class ZooWatermarkCameraLocalPhotoConfig (
        public var useZooMediaPicker: Boolean? = null,
        public var zooMediaPickerMode: String? = null,
        public var nativeFallback: Boolean? = null,
) : UTSObject()
