/*
 * Groups optional runtime settings: two top-level flags plus nested local-photo, defaults and
 * location sections, all nullable and null unless given.
 */
package uts.sdk.modules.zooWatermarkCamera

import io.dcloud.uts.UTSObject

open class ZooWatermarkCameraRuntimeConfig(
    open var debugLogEnabled: Boolean? = null,
    open var useZooMediaPicker: Boolean? = null,
    open var localPhoto: ZooWatermarkCameraLocalPhotoConfig? = null,
    open var defaults: ZooWatermarkCameraDefaultsConfig? = null,
    open var location: ZooWatermarkCameraLocationConfig? = null,
) : UTSObject()
