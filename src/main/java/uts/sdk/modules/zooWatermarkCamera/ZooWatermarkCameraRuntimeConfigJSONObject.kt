/*
 * Mirrors the runtime config fields on a UTSJSONObject subclass, with nested sections typed as the
 * same config classes, each property null until assigned.
 */
package uts.sdk.modules.zooWatermarkCamera

import io.dcloud.uts.UTSJSONObject

open class ZooWatermarkCameraRuntimeConfigJSONObject : UTSJSONObject() {
    open var debugLogEnabled: Boolean? = null

    open var useZooMediaPicker: Boolean? = null

    open var localPhoto: ZooWatermarkCameraLocalPhotoConfig? = null

    open var defaults: ZooWatermarkCameraDefaultsConfig? = null

    open var location: ZooWatermarkCameraLocationConfig? = null
}
