/*
 * Carries a capture result as a UTSObject: one item in file, an array in files, the capture mode
 * and two keep-original flags defaulting to false.
 */
package uts.sdk.modules.zooWatermarkCamera

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ZooWatermarkCameraSuccess(
    @JsonNotNull open var file: ZooWatermarkResultItem,
    @JsonNotNull open var files: UTSArray<ZooWatermarkResultItem>,
    @JsonNotNull open var captureMode: String,
    @JsonNotNull open var keepOriginalPhoto: Boolean = false,
    @JsonNotNull open var keepOriginalVideo: Boolean = false,
) : UTSObject()
